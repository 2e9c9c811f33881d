/*
 * Supplies per-URL maximum revocation age, preferred service order, and OCSP hash algorithm.
 */
package iaik.pki.revocation;

import java.security.cert.X509Certificate;

public interface RevocationProfile {

  long getMaxRevocationAge(String url);

  String[] getPreferredServiceOrder(X509Certificate certificate);

  String getOCSPRequestHashAlgorithm();
}
