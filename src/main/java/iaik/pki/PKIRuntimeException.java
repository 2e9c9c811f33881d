/*
 * Unchecked twin of PKIException, thrown where no checked exception is declared. The message is
 * built as in PKIException ("ID: id : reason"), and the wrapped cause is printed after this
 * exception's own stack trace.
 */
package iaik.pki;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Indicates a fundamental error that cannot be reported through a checked exception.
 */
public class PKIRuntimeException extends RuntimeException {

  // ---------------------------------------------------------------------------

  /**
   * Wrapped exception.
   */
  protected Throwable wrappedThrowable_;

  /**
   * Unique ID for later reference.
   */
  protected String id_;

  // ---------------------------------------------------------------------------

  /**
   * Constructor.
   *
   * @param reason The reason of the error.
   * @param wrapped The wrapped throwable, may be null.
   * @param id The unique ID of the error.
   */
  public PKIRuntimeException (final String reason, final Throwable wrapped,
      final String id) {
    super (PKIException.getMessage (reason, id));
    wrappedThrowable_ = wrapped;
    id_ = id;
  }

  /**
   * Prints the stacktrace of this and the wrapped exception to the passed
   * PrintStream.
   *
   * @param ps The stream to print to.
   */
  public void printStackTrace (final PrintStream ps) {
    printStackTrace (new PrintWriter (ps, true));
  }

  /**
   * Prints the stacktrace of this and the wrapped exception to the passed
   * PrintWriter.
   *
   * @param pw The writer to print to.
   */
  public void printStackTrace (final PrintWriter pw) {
    synchronized (pw) {
      super.printStackTrace (pw);
      if (wrappedThrowable_ != null) {
        pw.println (PKIException.WRAP_STRING);
        wrappedThrowable_.printStackTrace (pw);
      }
    }
  }

  /**
   * Returns this exception's unique ID.
   *
   * @return Unique ID.
   */
  public String getUniqueId () {
    return id_;
  }
}
