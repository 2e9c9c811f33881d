/*
 * Base of the certificate extension handlers of path validation and their dispatcher. Each
 * handler processes one extension for the certificate being validated, reading and changing the
 * ValidationStatus; it is called also when the certificate lacks the extension (extension null).
 * The static handleExtension looks the handler up by OID in a table of one instance per handler:
 * 2.5.29.17 SubjectAltNameHandler, 2.5.29.32 CertificatePoliciesHandler, 2.5.29.33
 * PolicyMappingsHandler, 2.5.29.36 PolicyConstraintsHandler, 2.5.29.54 InhibitAnyPolicyHandler,
 * 2.5.29.30 NameConstraintsHandler, 2.5.29.19 BasicConstraintsHandler, 2.5.29.15
 * KeyUsageHandler. An extension without a handler is accepted if it is not critical; an
 * extension with a handler that cannot be decoded makes the path invalid.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the extension handlers and the dispatcher by OID.
 */
abstract class ExtensionHandler {

  /** Log channel, used by the handlers. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The handlers by dotted OID (after log_: the handlers' class initialisation needs it). */
  private static final Map handlers_ = new HashMap();

  static {
    handlers_.put(SubjectAltName.oid.getID(), new SubjectAltNameHandler());
    handlers_.put(CertificatePolicies.oid.getID(), new CertificatePoliciesHandler());
    handlers_.put(PolicyMappings.oid.getID(), new PolicyMappingsHandler());
    handlers_.put(PolicyConstraints.oid.getID(), new PolicyConstraintsHandler());
    handlers_.put(InhibitAnyPolicy.oid.getID(), new InhibitAnyPolicyHandler());
    handlers_.put(NameConstraints.oid.getID(), new NameConstraintsHandler());
    handlers_.put(BasicConstraints.oid.getID(), new BasicConstraintsHandler());
    handlers_.put(KeyUsage.oid.getID(), new KeyUsageHandler());
  }

  /**
   * Processes one extension of the certificate being validated.
   *
   * @param currentStatus the state of the validation
   * @param cert the certificate being validated
   * @param extension the extension, or null if the certificate lacks it
   * @param tid the transaction id for logging
   * @return true if the certificate passes, false if it makes the path invalid
   * @throws ValidationException on an error while processing
   */
  public abstract boolean handleExtension(ValidationStatus currentStatus, X509Certificate cert,
      V3Extension extension, TransactionId tid) throws ValidationException;

  /**
   * Processes the extension with the given OID by the handler registered for it.
   *
   * @param oid the OID of the extension, dotted
   * @param currentStatus the state of the validation
   * @param cert the certificate being validated
   * @param tid the transaction id for logging
   * @return true if the certificate passes; for an OID without handler, true unless the
   *         certificate marks the extension critical
   * @throws ValidationException on an error while processing
   */
  static boolean handleExtension(String oid, ValidationStatus currentStatus, X509Certificate cert,
      TransactionId tid) throws ValidationException {
    ExtensionHandler handler = (ExtensionHandler) handlers_.get(oid);
    if (handler == null) {
      Set critical = cert.getCriticalExtensionOIDs();
      if (critical != null && critical.contains(oid)) {
        log_.info(tid, "Unknown critical extension " + oid, null);
        return false;
      }
      return true;
    }
    V3Extension extension;
    try {
      extension = cert.getExtension(ObjectID.getObjectID(oid));
    } catch (X509ExtensionInitException e) {
      log_.info(tid, "Cannot parse extension " + oid, e);
      return false;
    }
    return handler.handleExtension(currentStatus, cert, extension, tid);
  }
}
