/*
 * Hands PKIModuleImpl a fresh validator for every chain. PKIFactory.configure configures the
 * single factory on every configuration with the validation configuration and the (configured)
 * certificate status checker factory; each validator is a new ValidatorImpl for the profile,
 * configured with that configuration and given a new status checker.
 */
package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.revocation.StatusCheckingException;

/**
 * Factory of {@link Validator} instances.
 */
public class ValidationFactory {

  /** Log channel. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The single instance. */
  protected static ValidationFactory instance_ = new ValidationFactory();

  /** The configuration of the validators. */
  protected ValidationConfiguration configuration_;

  /** The factory of the validators' status checkers. */
  protected CertificateStatusCheckerFactory statusCheckerFactory_;

  /**
   * Protected constructor, for singleton reasons.
   */
  protected ValidationFactory() {
  }

  /**
   * Returns the single instance.
   *
   * @return the factory
   */
  public static ValidationFactory getInstance() {
    return instance_;
  }

  /**
   * Configures the factory; may be called again, each call replacing the earlier settings for
   * the validators created afterwards.
   *
   * @param configuration the validation configuration; must not be null
   * @param statusCheckerFactory the configured status checker factory; must not be null
   * @param tid the transaction id for logging
   * @throws ValidationException if the factory cannot be configured
   */
  public synchronized void configure(ValidationConfiguration configuration,
      CertificateStatusCheckerFactory statusCheckerFactory, TransactionId tid)
      throws ValidationException {
    if (configuration == null) {
      throw new NullPointerException("Validation configuration must not be null.");
    }
    if (statusCheckerFactory == null) {
      throw new NullPointerException("Status checker factory must not be null.");
    }
    configuration_ = configuration;
    statusCheckerFactory_ = statusCheckerFactory;
    log_.debug(tid, "Validation factory configured.", null);
  }

  /**
   * Returns a new validator for one chain: configured, with its own status checker.
   *
   * @param profile the validation profile; must not be null
   * @param tid the transaction id for logging
   * @return the new validator
   * @throws ValidationException if the factory is not configured or no status checker can be
   *           created
   */
  public synchronized Validator getValidator(ValidationProfile profile, TransactionId tid)
      throws ValidationException {
    if (configuration_ == null) {
      throw new ValidationException("Validation factory not yet configured.", null,
          getClass().getName() + ":1");
    }
    ValidatorImpl validator = new ValidatorImpl(profile);
    validator.configure(configuration_, tid);
    try {
      validator.setCertificateStatusChecker(statusCheckerFactory_.getCertificateStatusChecker());
    } catch (StatusCheckingException e) {
      throw new ValidationException("Cannot create certificate status checker.", e,
          getClass().getName() + ":2");
    }
    return validator;
  }
}
