/*
 * Adapts one mutable settings object to the certificate store, revocation, archive and validation
 * configuration interfaces, returning itself from each accessor so that every setter is seen
 * through all of them. The certificate store parameters are required at construction and are the
 * only setting without a default. Archiving is exposed only after setArchive has supplied both a
 * type and parameters. Revocation sources to archive are kept as type/source pairs, and
 * alternative distribution points are looked up by the RFC 2253 form of a certificate's issuer
 * name. The timeout and chaining mode start from fixed defaults until overwritten.
 */
package iaik.pki;

import iaik.asn1.structures.Name;
import iaik.pki.pathvalidation.ChainingModes;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveParameter;
import iaik.utils.RFC2253NameParserException;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Default {@link PKIConfiguration} implementation.
 *
 */
public class DefaultPKIConfiguration implements PKIConfiguration,
    CertStoreConfiguration, RevocationConfiguration, ArchiveConfiguration,
    ValidationConfiguration
{
  
  // ---------------------------------------------------------------------------
  //
  // Attributes
  //
  // ---------------------------------------------------------------------------
  
  /**
   * List of sources that provide revocation info which must be archived.
   */
  protected Set /* RevocationData */ revocationSources_ = new HashSet ();
  
  /**
   * Certstore parameters provided via the class' constructor.
   */
  protected CertStoreParameters[] certStoreParameters_ = null;
  
  /**
   * Alternative distribution point info, keyed by RFC 2253 issuer name.
   */
  protected Hashtable /* String, Set */ 
      alternativeDistributionPoints_ = null;
  
  /**
   * If set to true all received revocation info is archived.
   */
  protected boolean doArchiveAll_ = false;
  
  /**
   * Default chaining mode.
   */
  protected String chainingMode_ = "pkix";
  
  /**
   * Name of the revocation info archive type.
   */
  protected String archiveType_ = null;
  
  /**
   * Archive parameters.
   */
  protected ArchiveParameter archiveParameters_ = null;
  
  /**
   * Default connection timeout.
   */
  protected int timeout_ = 120000;
  
  // ---------------------------------------------------------------------------
  //
  // Methods
  //
  // ---------------------------------------------------------------------------
  
  public DefaultPKIConfiguration (final CertStoreParameters[] parameters) {
    // The parameters are the one setting PKIFactory.configure cannot do without, so null is
    // refused here. The array is stored as given, so later changes to its elements show through
    // getParameters.
    if (parameters == null) {
      throw new NullPointerException ("CertstoreParameters must not be null.");
    }
    certStoreParameters_ = parameters;
  }
  
  // ---------------------------------------------------------------------------
  public CertStoreConfiguration getCertStoreConfiguration () {
    // All facade accessors return this object, so a setter called through one interface is visible
    // through the others.
    return this;
  }
  
  // ---------------------------------------------------------------------------
  public RevocationConfiguration getRevocationConfiguration () {
    return this;
  }
  
  // ---------------------------------------------------------------------------
  public ArchiveConfiguration getArchiveConfiguration () {
    // This returns this only when both archive fields are set. setArchive rejects nulls and
    // assigns both together, so a single successful setArchive call switches this from null to
    // this; before that call PKIFactory skips archive setup.
    return ((archiveParameters_ != null) && (archiveType_ != null)) ? this
        : null;
  }
  
  // ---------------------------------------------------------------------------
  public ValidationConfiguration getValidationConfiguration () {
    return this;
  }
  
  // ---------------------------------------------------------------------------
  public CertStoreParameters[] getParameters () {
    return certStoreParameters_;
  }
  
  // ---------------------------------------------------------------------------
  public void setCertStoreParameters (final CertStoreParameters[] parameters) {
    if (parameters == null) {
      throw new NullPointerException ("Certstore parameters must not be null.");
    }
    certStoreParameters_ = parameters;
  }
  
  // ---------------------------------------------------------------------------
  public Set getAlternativeDistributionPoints (
      final X509Certificate cert, final X509Certificate crlIssuer,
      final Date date) {
    // Null means setAlternativeDistributionPoints was never called. After it is called with null
    // the table is empty, and the lookup below returns null as well.
    if (alternativeDistributionPoints_ == null) {
      return null;
    }
    
    Set dpPoints = null;
    try {
      // The issuer is rendered as an RFC 2253 string so that it can match the table keys, which
      // must be written in that same form.
      final String certIssuer = ((Name) cert.getIssuerDN ()).getRFC2253String ();
      dpPoints = (Set) alternativeDistributionPoints_.get (certIssuer);
    }
    catch (RFC2253NameParserException e) {
      // Unparsable issuer name: no alternative distribution points.
    }

    // This is null both when the issuer has no entry and when its name could not be parsed.
    return dpPoints;
  }
  
  // ---------------------------------------------------------------------------
  public void setAlternativeDistributionPoints (final Hashtable dps) {
    // Null becomes an empty table rather than staying null. A non-null table is kept as the live
    // object, not copied.
    alternativeDistributionPoints_ = (dps == null) ? new Hashtable () : dps;
  }
  
  // ---------------------------------------------------------------------------
  public boolean archiveRevocationInfo (final String type,
      final String source) {
    // Both parts are checked before the lookup key is built, so a null never reaches
    // RevocationData.
    if (type == null) {
      throw new NullPointerException ("Type must not be null.");
    }
    if (source == null) {
      throw new NullPointerException ("URI must not be null.");
    }
    // When doArchiveAll_ is set, every type/source pair is archived without consulting the set.
    // Otherwise only pairs registered through setArchiveRevocationInfo qualify, matched by how
    // RevocationData compares instances.
    return (doArchiveAll_) ? true : revocationSources_.contains (new RevocationData (
        type, source));
  }
  
  // ---------------------------------------------------------------------------
  public void setDoArchiveAll (final boolean doArchiveAll) {
    doArchiveAll_ = doArchiveAll;
  }
  
  // ---------------------------------------------------------------------------
  public void setArchiveRevocationInfo (final String type, final String source) {
    final RevocationData revocationData = new RevocationData (type, source);
    // Registering the same pair again leaves the set unchanged, as far as RevocationData equality
    // treats them as equal.
    revocationSources_.add (revocationData);
  }
  
  // ---------------------------------------------------------------------------
  public int getTimeout () {
    return timeout_;
  }
  
  // ---------------------------------------------------------------------------
  public void setTimeout (final int timeout) {
    // No range check is made here. PKIFactory.configure throws a PKIException when it reads a
    // negative value.
    timeout_ = timeout;
  }
  
  // ---------------------------------------------------------------------------
  public String getType () {
    return archiveType_;
  }
  
  // ---------------------------------------------------------------------------
  public ArchiveParameter getArchiveParameters () {
    return archiveParameters_;
  }
  
  // ---------------------------------------------------------------------------
  public void setArchive (final String type, final ArchiveParameter parameters) {
    if (type == null) {
      throw new NullPointerException ("Archiv type must not be null.");
    }
    if (parameters == null) {
      throw new NullPointerException ("Archiv parameters must not be null.");
    }
    // Both fields are assigned only after both checks pass, so a rejected call leaves the previous
    // archive settings intact.
    archiveType_ = type;
    archiveParameters_ = parameters;
  }
  
  // ---------------------------------------------------------------------------
  public String getChainingMode (final X509Certificate cert) {
    // Every certificate gets the same mode, "pkix" unless setChainingMode changed it.
    return chainingMode_;
  }
  
  // ---------------------------------------------------------------------------
  public void setChainingMode (final String chainingMode) {
    if (chainingMode == null) {
      throw new NullPointerException ("Chaining mode must not be null.");
    }
    
    // Only strings listed in ChainingModes.ALL are accepted. On rejection the previously stored
    // mode stays in force.
    if (!ChainingModes.ALL.contains (chainingMode)) {
      throw new IllegalArgumentException ("Unknown chaining mode.");
    }
    
    chainingMode_ = chainingMode;
  }
  
  // ---------------------------------------------------------------------------
  public AlgorithmParameterSpec getPublicKeyParamsAsSpec (
      final X509Certificate certificate) {
    return null;
  }
  
  // ---------------------------------------------------------------------------
  public X509Certificate getPublicKeyParamsAsCert (
      final X509Certificate certificate) {
    return null;
  }
}
