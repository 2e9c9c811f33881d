/*
 * Processes the SubjectAltName extension (2.5.29.17) for path validation, RFC 5280 6.1.3 (b)(c):
 * it checks the subject name, e-mail addresses in it and every subject alternative name against
 * the permitted and excluded subtrees; it runs also when the certificate has no such extension.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

/**
 * This class processes the SubjectAltName extension.
 *
 * @see ValidationStatus
 */
class SubjectAltNameHandler extends ExtensionHandler {

  /** The attribute type emailAddress (PKCS #9) of the subject name. */
  private static final ObjectID EMAIL_ADDRESS = ObjectID.getObjectID("1.2.840.113549.1.9.1");

  /**
   * Constructs a SubjectAltNameHandler object.
   */
  protected SubjectAltNameHandler() {
    // nothing to do
  }

  /**
   * Processes a SubjectAltName extension.
   *
   * @param currentStatus the validation status to be read and set
   * @param cert the certificate being validated
   * @param extension the extension, or null if the certificate lacks it
   * @param tid the transaction ID to be used for logging
   * @return true if the certificate passes, false otherwise
   * @throws ValidationException if an error has occured during execution
   */
  public boolean handleExtension(ValidationStatus currentStatus, X509Certificate cert,
      V3Extension extension, TransactionId tid) throws ValidationException {
    PermittedSubtrees permitted = currentStatus.getPermittedSubtrees();
    ExcludedSubtrees excluded = currentStatus.getExcludedSubtrees();
    if (permitted == null || excluded == null) {
      return true;
    }
    Name subject = (Name) cert.getSubjectDN();
    if (!subject.isEmpty() && (!permitted.contains(subject) || excluded.contains(subject))) {
      log_.info(tid, "Subject name " + subject + " violates the name constraints", null);
      return false;
    }
    String[] mails = subject.getAttributeValues(EMAIL_ADDRESS);
    for (int i = 0; i < mails.length; i++) {
      if (!permitted.contains(GeneralName.rfc822Name, mails[i])
          || excluded.contains(GeneralName.rfc822Name, mails[i])) {
        log_.info(tid, "E-mail address " + mails[i] + " violates the name constraints", null);
        return false;
      }
    }
    if (extension != null) {
      GeneralName[] names = ((SubjectAltName) extension).getGeneralNames().getNames();
      for (int i = 0; i < names.length; i++) {
        if (NameTrees.isTracked(names[i].getType())
            && (!permitted.contains(names[i]) || excluded.contains(names[i]))) {
          log_.info(tid, "Alternative name " + names[i] + " violates the name constraints", null);
          return false;
        }
      }
    }
    return true;
  }
}
