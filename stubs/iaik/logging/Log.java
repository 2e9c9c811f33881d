/* Stand-in for the outside toolkit: logging interface, implemented on java.util.logging by LogFactory. */
package iaik.logging;

/**
 * A logger; tid and t may be null, msg may be any object (its toString is logged).
 */
public interface Log {

  /** Logs at debug level (FINE). */
  void debug(TransactionId tid, Object msg, Throwable t);

  /** Logs at info level (INFO). */
  void info(TransactionId tid, Object msg, Throwable t);

  /** Logs at warn level (WARNING). */
  void warn(TransactionId tid, Object msg, Throwable t);

  /** Logs at error level (SEVERE). */
  void error(TransactionId tid, Object msg, Throwable t);

  /** Logs at fatal level (SEVERE). */
  void fatal(TransactionId tid, Object msg, Throwable t);

  /** True if debug messages are logged. */
  boolean isDebugEnabled();
}
