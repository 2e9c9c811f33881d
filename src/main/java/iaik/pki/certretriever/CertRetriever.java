package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * This interface defines a generic method to retrieve the corresponding CA certificate for a certificate. The method used to
 * retrieve the certificate is not defined.
 *
 */

public interface CertRetriever {
    /**
     * Returns the CA certificate if it can be found, or null.
     *
     *
     * @param cert The certificate, which CA certificate should be found.
     * @param tid  TransactionId
     *
     * @return The CA certificate if found, else null.
     */
    public X509Certificate getCertificate(X509Certificate cert, TransactionId tid);

    /**
     * Sets the timeout for downloading certificates in milliseconds.
     *
     * @param timeout Timeout in milliseconds.
     * @throws IllegalArgumentException if the timout value is negative.
     */
    public void setTimeout(int timeout);
}
