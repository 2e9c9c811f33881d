package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.PolicyConstraints;

/**
 * This class processes the PolicyConstraints extension.
 *
 * @see ValidationStatus
 */
class PolicyConstraintsHandler extends ExtensionHandler {

    /**
     * Constructs an PolicyConstraintsHandler object.
     */
    protected PolicyConstraintsHandler() {
        // nothing to do
    }

    /**
     * Processes an PolicyConstraints extension.
     * <p>
     * This method updates some variable depending on the requireExplicitPolicy
     * and inhibitPolicyMapping fields of the PolicyConstraints extension.
     *
     * @param currentStatus the validation status to be set
     * @param cert the certificate being validated
     * @param extension the extension to be processed
     * @param tid the transaction ID to be used for logging
     * @return always true if this method completes without exceptions (return false is not used) since errors cause an ValidationException
     * @throws iaik.pki.pathvalidation.ValidationException if an error has occured during execution
     * @see iaik.pki.pathvalidation.ValidationStatus
     */
    public boolean handleExtension(ValidationStatus currentStatus, X509Certificate cert, V3Extension extension, TransactionId tid)
            throws ValidationException {
        if (extension == null) {
            return true;
        }

        log_.debug(tid, "Processing PolicyConstraints extension", null);

        PolicyConstraints constraintsExtension = (PolicyConstraints) extension;
        int requireExplicit = constraintsExtension.getRequireExplicitPolicy();
        int inhibitMapping = constraintsExtension.getInhibitPolicyMapping();
        if (log_.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("requireExplicitPolicy (validator) = ");
            sb.append(currentStatus.getRequireExplicitPolicy());
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitPolicyMapping (validator)  = ");
            sb.append(currentStatus.getInhibitPolicyMapping());
            sb.append(Constants.LINE_SEPARATOR);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("requireExplicitPolicy (PolicyConstraints extension)  = ");
            sb.append(requireExplicit);
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitPolicyMapping (PolicyConstraints extension) = ");
            sb.append(inhibitMapping);
            log_.debug(tid, sb.toString(), null);
        }

        // A negative value means the field is absent; a present value only ever lowers the
        // counter, so the most restrictive value in the path wins.
        if (requireExplicit >= 0) {
            // explicit policy may be required
            if (requireExplicit < currentStatus.getRequireExplicitPolicy()) {
                currentStatus.setRequireExplicitPolicy(requireExplicit);
            }
        }

        // Same rule as above for inhibitPolicyMapping: negative is ignored, and only smaller
        // values replace the current one.
        if (inhibitMapping >= 0) {
            // policy mapping inhibition indicator
            if (inhibitMapping < currentStatus.getInhibitPolicyMapping()) {
                currentStatus.setInhibitPolicyMapping(inhibitMapping);
            }
        }

        if (log_.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Updated variables:");
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("requireExplicitPolicy (validator) = ");
            sb.append(currentStatus.getRequireExplicitPolicy());
            sb.append(Constants.LINE_SEPARATOR);
            sb.append("inhibitPolicyMapping (validator)  = ");
            sb.append(currentStatus.getInhibitPolicyMapping());
            log_.debug(tid, sb.toString(), null);
            log_.debug(tid, "Finnished processing of PolicyConstraints extension", null);
        }

        return true;
    }

}
