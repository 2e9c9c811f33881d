package iaik.pki.store.observer;

/**  
 * This is an empty interface for all containers of data to be notified
 * to observers. Data containers should implement this interface in
 * order to be usable with the {@link Observable} for notifying observers.
 */
public interface NotificationData
{/* Intentionally empty*/}
