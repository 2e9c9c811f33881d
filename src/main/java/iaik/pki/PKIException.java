/*
 * Reports PKI failures with an optional identifier placed in front of the message, and can carry a
 * wrapped cause. The extra stack-trace printers write this exception's trace followed by the
 * wrapped one, with a separator line between them.
 */
package iaik.pki;

import iaik.pki.utils.Constants;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Indicates a fundamental error regarding validation of certificates.
 * 
 */
public class PKIException extends Exception {

  // ---------------------------------------------------------------------------
  
  /**
   * Constant used when wrapping other exceptions.
   */
  public static final String WRAP_STRING = new StringBuffer (
      Constants.LINE_SEPARATOR).append ("---- Wrapping the following ----")
      .append (Constants.LINE_SEPARATOR).toString ();

  /**
   * Constant used when reporting info IDs.
   */
  public static final String ID = "ID: ";

  // ---------------------------------------------------------------------------
  
  /**
   * Wrapped exception.
   */
  protected Throwable wrappedThrowable_ = null;

  /**
   * Unique ID for later reference.
   */
  protected String id_;

  // ---------------------------------------------------------------------------
  
  /**
   * Construct.
   */
  private PKIException () {
    // Don't allow default constructor to be used.
  }

  /**
   * Constructor.
   * 
   * @param reason The reason of the error.
   * @param wrapped The wrapped throwable, may be null.
   * @param id The unique ID of the error.
   */
  public PKIException (final String reason, final Throwable wrapped,
      final String id) {
    // The message must be built by a static helper because it has to be computed before super is
    // called.
    super (getMessage (reason, id));
    wrappedThrowable_ = wrapped;
    id_ = id;
  }

  protected static String getMessage (final String reason, final String id) {    
    // With id "X:1" and reason "r" the message becomes "ID: X:1 : r". With a null id the reason is
    // used unchanged.
    if (id != null) {
      final StringBuffer sb = new StringBuffer (ID);
      sb.append (id);
      sb.append (" : ");
      sb.append (reason);
      return sb.toString ();
    }
    else {
      return reason;
    }
  }

  /**
   * Prints the stacktrace of this and the wrapped exception to System.err.
   */
  public void printStackTrace () {
    // The cast selects the PrintStream overload, which then substitutes System.err for null.
    printStackTrace ((PrintStream) null);
  }

  /**
   * Prints the stacktrace of this and the wrapped exception to the passed
   * PrintStream.
   * 
   * @param ps The stream to print to; System.err if null.
   */
  public void printStackTrace (PrintStream ps) {
    if (ps == null) {
      ps = System.err;
    }
    // The writer is created with auto-flush so that println output reaches the stream without an
    // explicit flush.
    final PrintWriter pw = new PrintWriter (ps, true);
    printStackTrace (pw);
  }

  /**
   * Prints the stacktrace of this and the wrapped exception to the passed
   * PrintWriter.
   * 
   * @param pw The writer to print to.
   */
  public void printStackTrace (final PrintWriter pw) {
    // Locking on the writer keeps this trace, the separator and the wrapped trace together when
    // other threads lock the same writer.
    synchronized (pw) {
      super.printStackTrace (pw);
      if (wrappedThrowable_ != null) {
        pw.println (WRAP_STRING);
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
