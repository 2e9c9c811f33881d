package iaik.pki.store.observer;

/**  
 * This is the observer part of the observer pattern.
 * Any implementing class is able to register at an {@link iaik.pki.store.observer.Observable}
 * for notification.
 */
public interface Observer
{
  /**
   * Notification method, called by an 
   * {@link iaik.pki.store.observer.Observable}
   * @param notifyMessage the message to be notified.
   */
  public void notify( NotificationData notifyMessage );
}
