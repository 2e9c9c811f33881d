/* Stand-in for the outside toolkit: creates Log instances backed by java.util.logging. */
package iaik.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write to java.util.logging.
 */
public final class LogFactory {

  private LogFactory() {
  }

  /** Returns the logger for a name; never throws. */
  public static Log getLog(String name) {
    return new JulLog(Logger.getLogger(name == null ? "" : name));
  }

  // ---------------------------------------------------------------------------

  /** java.util.logging adapter. */
  private static final class JulLog implements Log {

    private final Logger logger_;

    JulLog(Logger logger) {
      logger_ = logger;
    }

    private void log(Level level, TransactionId tid, Object msg, Throwable t) {
      if (logger_.isLoggable(level)) {
        String text = (tid != null ? "[" + tid + "] " : "") + msg;
        StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s
            .filter(f -> !f.getClassName().equals(JulLog.class.getName())).findFirst()).orElse(null);
        logger_.logp(level, caller == null ? null : caller.getClassName(),
            caller == null ? null : caller.getMethodName(), text, t);
      }
    }

    public void debug(TransactionId tid, Object msg, Throwable t) {
      log(Level.FINE, tid, msg, t);
    }

    public void info(TransactionId tid, Object msg, Throwable t) {
      log(Level.INFO, tid, msg, t);
    }

    public void warn(TransactionId tid, Object msg, Throwable t) {
      log(Level.WARNING, tid, msg, t);
    }

    public void error(TransactionId tid, Object msg, Throwable t) {
      log(Level.SEVERE, tid, msg, t);
    }

    public void fatal(TransactionId tid, Object msg, Throwable t) {
      log(Level.SEVERE, tid, msg, t);
    }

    public boolean isDebugEnabled() {
      return logger_.isLoggable(Level.FINE);
    }
  }
}
