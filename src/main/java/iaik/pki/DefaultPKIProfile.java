/*
 * Holds one mutable set of validation and revocation-checking choices, serving as both the
 * revocation profile and the validation profile by returning itself, while the trust store profile
 * is a separate object that must never be null. Most members are plain flags with fixed defaults.
 * The maximum revocation age has two sources: one global value, and a table keyed by distribution
 * point. A flag decides which of the two getMaxRevocationAge reports. Null passed to the
 * set-valued and array-valued setters is replaced by an empty value, so the matching getters never
 * return null for those.
 */
package iaik.pki;

import iaik.asn1.structures.AlgorithmID;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

/**
 * Default {@link PKIProfile} implementation.
 *
 */
public class DefaultPKIProfile implements PKIProfile, RevocationProfile,
    ValidationProfile
{
  
  // ---------------------------------------------------------------------------
  //
  // Attributes
  //
  // ---------------------------------------------------------------------------
  
  /**
   * Shall the global maximum revocation age be used instead of the age
   * configured for a distribution point?
   */
  protected boolean globalMaxRevocationAge_ = true;
  
  /**
   * Maximum age of revocation info for distribution point.
   */
  protected Hashtable /* URIString, Long */ maxRevocationAges_ = new Hashtable ();
  
  /**
   * Shall new certificates be added to the trust store automatically?
   */
  protected boolean autoAddCertificates_ = false;
  
  /**
   * Shall the authority info access extension be used?
   */
  protected boolean useAuthorityInfoAccess_ = true;
  
  /**
   * Default maximum revocation age.
   */
  protected long maxRevocationAge_ = 0L;
  
  /**
   * Default service order for certificate status checking.
   */
  protected String[] preferredServiceOrder_ = new String[] {
      "crl", "ocsp" };
  
  /**
   * Default hash algorithm to request OCSP request.
   */
  protected String ocspRequestHashAlgorithm_ = "SHA";
  
  /**
   * Initial policy set that is given to the certificate processing framework.
   */
  protected Set /* String */ initialPolicySet_ = Collections.EMPTY_SET;
  
  /**
   * Default initial policy mapping inhibit value.
   */
  protected boolean initialPolicyMappingInhibit_ = false;
  
  /**
   * Default initial explicit policy value.
   */
  protected boolean initialExplicitPolicy_ = false;
  
  /**
   * Default initial any policy inhibit value.
   */
  protected boolean initialAnyPolicyInhibit_ = false;
  
  /**
   * Default name constraints processing flag.
   */
  protected boolean nameConstraintsProcessing_ = false;
  
  /**
   * Default policy processing flag.
   */
  protected boolean policyProcessing_ = false;
  
  /**
   * Default revocation checking flag.
   */
  protected boolean revocationChecking_ = true;
  
  /**
   * Trust store profile to use.
   */
  protected TrustStoreProfile trustStoreProfile_ = null;
  
  // ---------------------------------------------------------------------------
  //
  // Methods
  //
  // ---------------------------------------------------------------------------
  
  public DefaultPKIProfile (final TrustStoreProfile trustStoreProfile) {
    // The trust store profile has no default, so it is required here. setTrustStoreProfile applies
    // the same check, which means getTrustStoreProfile never returns null.
    if (trustStoreProfile == null) {
      throw new NullPointerException ("Profile must not be null.");
    }
    trustStoreProfile_ = trustStoreProfile;
  }
  
  // ---------------------------------------------------------------------------
  public boolean autoAddCertificates () {
    return autoAddCertificates_;
  }
  
  // ---------------------------------------------------------------------------
  public void setAutoAddCertificates (final boolean value) {
    autoAddCertificates_ = value;
  }
  
  // ---------------------------------------------------------------------------
  public boolean useAuthorityInfoAccess () {
    return useAuthorityInfoAccess_;
  }
  
  // ---------------------------------------------------------------------------
  public void setUseAuthorityInfoAccess (final boolean value) {
    useAuthorityInfoAccess_ = value;
  }
  
  // ---------------------------------------------------------------------------
  public ValidationProfile getValidationProfile () {
    // The validation and revocation profiles are this same object, so changes made through either
    // are shared.
    return this;
  }
  
  // ---------------------------------------------------------------------------
  public TrustStoreProfile getTrustStoreProfile () {
    return trustStoreProfile_;
  }
  
  // ---------------------------------------------------------------------------
  public RevocationProfile getRevocationProfile () {
    return this;
  }
  
  // ---------------------------------------------------------------------------
  public long getMaxRevocationAge (final String distributionPoint) {
    // The per-distribution-point value is looked up even when the global flag makes it irrelevant.
    // Hashtable throws NullPointerException on a null key, so distributionPoint must not be null.
    final Long dpAge = (Long) maxRevocationAges_.get (distributionPoint);
    long dpMaxAge = 0L;
    if (dpAge != null) {
      dpMaxAge = dpAge.longValue ();
    }
    // With the global flag true, which is the default, the table is ignored. Example: after
    // setMaxRevocationAge("A", 5000) the call for "A" returns the global value 0. With the flag
    // false, "A" gives 5000 and an unregistered "B" gives 0.
    return (globalMaxRevocationAge_) ? maxRevocationAge_ : dpMaxAge;
  }
  
  // ---------------------------------------------------------------------------
  public void setMaxRevocationAge (final long maxRevocationAge) {
    // This only changes the global value, which is reported only while useGlobalMaxRevocationAge
    // is true.
    maxRevocationAge_ = maxRevocationAge;
  }

  // ---------------------------------------------------------------------------
  public void setMaxRevocationAge (final String distributionPoint,
      final long maxRevocationAge) {
    // The entry takes effect only once setGlobalMaxRevocationAge(false) is called. A repeated key
    // replaces the earlier age, and a null key throws NullPointerException from Hashtable.
    maxRevocationAges_.put (distributionPoint, new Long (maxRevocationAge));
  }
  
  // ---------------------------------------------------------------------------
  public boolean useGlobalMaxRevocationAge () {
    return globalMaxRevocationAge_;
  }
  
  // ---------------------------------------------------------------------------
  public void setGlobalMaxRevocationAge (final boolean value) {
    globalMaxRevocationAge_ = value;
  }
  
  // ---------------------------------------------------------------------------
  public String[] getPreferredServiceOrder (
      final X509Certificate certificate) {
    // The stored array itself is returned, "crl" before "ocsp" by default, so a caller that
    // modifies it changes this profile.
    return preferredServiceOrder_;
  }
  
  // ---------------------------------------------------------------------------
  public void setPreferredServiceOrder (final String[] preferredServiceOrder) {
    // Null is stored as an empty array, so callers can iterate without a null check.
    preferredServiceOrder_ = (preferredServiceOrder == null) ? new String[0]
        : preferredServiceOrder;
  }

  // ---------------------------------------------------------------------------
  public String getOCSPRequestHashAlgorithm () {
    return ocspRequestHashAlgorithm_;
  }
  
  // ---------------------------------------------------------------------------
  public void setOCSPRequestHashAlgorithm (final AlgorithmID hashAlgorithm)
      throws NoSuchAlgorithmException {
    if (hashAlgorithm == null) {
      throw new NullPointerException ("Algorithm must not be null.");
    }
    // The field is assigned only after getImplementationName returns. If that call throws, the
    // previous algorithm name, "SHA" by default, remains.
    ocspRequestHashAlgorithm_ = hashAlgorithm.getImplementationName ();
  }
  
  // ---------------------------------------------------------------------------
  public Set /* String */ getInitialPolicySet () {
    return initialPolicySet_;
  }
  
  // ---------------------------------------------------------------------------
  public void setInitialPolicySet (
      final Set /* String */ initialPolicySet) {
    // Null becomes the shared empty set, which cannot be modified.
    initialPolicySet_ = (initialPolicySet == null) ? Collections.EMPTY_SET
        : initialPolicySet;
  }
  
  // ---------------------------------------------------------------------------
  public boolean getInitialPolicyMappingInhibit () {
    return initialPolicyMappingInhibit_;
  }
  
  // ---------------------------------------------------------------------------
  public void setInitialPolicyMappingInhibit (
      final boolean initialPolicyMappingInhibit) {
    initialPolicyMappingInhibit_ = initialPolicyMappingInhibit;
  }
  
  // ---------------------------------------------------------------------------
  public boolean getInitialExplicitPolicy () {
    return initialExplicitPolicy_;
  }
  
  // ---------------------------------------------------------------------------
  public void setInitialExplicitPolicy (final boolean initialExplicitPolicy) {
    initialExplicitPolicy_ = initialExplicitPolicy;
  }
  
  // ---------------------------------------------------------------------------
  public boolean getInitialAnyPolicyInhibit () {
    return initialAnyPolicyInhibit_;
  }
  
  // ---------------------------------------------------------------------------
  public void setInitialAnyPolicyInhibit (final boolean initialAnyPolicyInhibit) {
    initialAnyPolicyInhibit_ = initialAnyPolicyInhibit;
  }
  
  // ---------------------------------------------------------------------------
  public boolean getNameConstraintsProcessing () {
    return nameConstraintsProcessing_;
  }
  
  // ---------------------------------------------------------------------------
  public void setNameConstraintsProcessing (final boolean nameConstraintsProcessing) {
    nameConstraintsProcessing_ = nameConstraintsProcessing;
  }
  
  // ---------------------------------------------------------------------------
  public boolean getPolicyProcessing () {
    return policyProcessing_;
  }
  
  // ---------------------------------------------------------------------------
  public void setPolicyProcessing (final boolean policyProcessing) {
    policyProcessing_ = policyProcessing;
  }
  
  // ---------------------------------------------------------------------------
  public boolean getRevocationChecking () {
    return revocationChecking_;
  }
  
  // ---------------------------------------------------------------------------
  public void setRevocationChecking (final boolean revocationChecking) {
    revocationChecking_ = revocationChecking;
  }
  
  // ---------------------------------------------------------------------------
  public void setTrustStoreProfile (final TrustStoreProfile trustStoreProfile) {
    // The same rule as the constructor, keeping the trust store profile non-null for the object's
    // whole life.
    if (trustStoreProfile == null) {
      throw new NullPointerException ("Profile must not be null.");
    }
    trustStoreProfile_ = trustStoreProfile;
  }
}
