/*
 * Plain holder of a PKIResult: it wraps the validation result of the chain that decided the
 * outcome, and the certificate counts as valid exactly when that result has the status VALID.
 */
package iaik.pki;

import iaik.pki.pathvalidation.ValidationResult;

/**
 * Default {@link PKIResult} implementation.
 */
public class PKIResultImpl implements PKIResult {

  // ---------------------------------------------------------------------------

  /**
   * The wrapped validation result.
   */
  protected ValidationResult validationResult_;

  // ---------------------------------------------------------------------------

  /**
   * Constructor.
   *
   * @param validationResult the result of the path validation; must not be null
   */
  public PKIResultImpl (final ValidationResult validationResult) {
    if (validationResult == null) {
      throw new NullPointerException ("Validation result must not be null.");
    }
    validationResult_ = validationResult;
  }

  // ---------------------------------------------------------------------------

  /**
   * @see PKIResult#isCertificateValid()
   */
  public boolean isCertificateValid () {
    return ValidationResult.VALID.equals (validationResult_.getStatus ());
  }

  /**
   * @see PKIResult#getValidationResult()
   */
  public ValidationResult getValidationResult () {
    return validationResult_;
  }

  /**
   * Returns the validity and the validation result as text.
   *
   * @return a readable form of this result
   */
  public String toString () {
    return new StringBuffer ("certificate valid: ").append (isCertificateValid ())
        .append (", ").append (validationResult_).toString ();
  }
}
