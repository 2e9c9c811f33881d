package iaik.pki.config;

import iaik.pki.PKIException;

/**
 * An Exception wrapping other Exceptions that may occurr during parsing configuration files.
 */
public class ParserException extends PKIException {
  

  /**
   * Create a ParserException with a reason message for a possible wrapped exception.
   *
   * @param reason a short reason why this exception was caused
   * @param wrapped an optional exception that is wrapped by this exception
   * @param uniqueIdentifier a unique identifier for this exception throughout the PKI subsystem (optional, may be null)
   */
  public ParserException(String reason, Throwable wrapped, String uniqueIdentifier) {
    // The plain loaders pass codes such as "PlainConfigFactory:0" here. The revocation-type check
    // passes null for both the wrapped exception and the identifier.
    super(reason, wrapped, uniqueIdentifier);
  }

}
