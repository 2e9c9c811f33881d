package iaik.pki.store.observer;

/**  
 * Implementor of this interface allows other classes (Observers) to register.  
 */
public interface Observable
{
	/**
	 * Registers an {@link Observer}. Once an {@link Observer} is
	 * registered it may be notified by this Observable class.
	 * @param observer the {@link Observer} to be registered.
	 */
  public void addObserver( Observer observer );
  
  /**
   * Does the opposite of {@link #addObserver}
   * @param observer the {@link Observer} to remove.
   * @return true if the observer could be removed,
   * false if the observer couldn't be removed, e.g.
   * because it wasn't registered, yet.
   */
  public boolean removeObserver( Observer observer );
  
  /**
   * Notifies all registered <code>Observer</code>s by
   * calling their implementation of the 
   * <code>Observer.notify</code> methode.
   * @param notifyMessage the message to be notified to
   * all observers.  
   */
  public void notify( NotificationData notifyMessage );

}
