package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.PKIModuleImpl;
import iaik.pki.PKIResult;
import iaik.pki.revocation.RevocationTrustProfile;
import iaik.pki.revocation.TrustResult;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Default implementation of <code>iaik.pki.revocation.RevocationTrustProfile</code>.
 *
 */
public class RevocationTrustProfileImpl implements RevocationTrustProfile
{

  protected static Log log_ = LogFactory.getLog( "pki" );


  protected static final X509Certificate[] EMPTY_SUPPLEMENT = new X509Certificate[0];


  /**
   * KeyUsage for acceptable CRL signer certificates.
   */
  protected static final boolean[] CRL_KEY_USAGE = {
    false, false, false, false, false, false, true, false, false  };


  /**
   * A signer equal to this CertInfo's certificate is trusted directly with publicKey_.
   */
  protected CertInfo        issuer_;
  protected PublicKey       publicKey_;
  protected PKIModule       pki_;


  /**
   * Creates new RevocationTrustProfileImpl.
   *
   * @param issuerCert CertInfo of the CRL issuer.
   * @param publicKey Public key to verify the CRL signature with.
   * @param pki PKIModule to do detailed validation checks.
   */
  public RevocationTrustProfileImpl( CertInfo issuerCert, PublicKey publicKey, PKIModule pki )
  {
    if (issuerCert == null)
      throw new NullPointerException( "issuer mustn't be null" );
    if(publicKey == null)
      throw new NullPointerException( "public key mustn't be null" );
    if (pki == null)
      throw new NullPointerException( "pki module mustn't be null" );

    pki_ = pki;
    issuer_ = issuerCert;
    publicKey_ = publicKey;
  }


  /**
   * Checks whether the certificate of the CRL issuer is acceptable.
   *
   * @param cert CRL signer certificate.
   * @param tid Transaction id for logging.
   * @return true when acceptable.
   */
  protected boolean checkCRLCertificate( X509Certificate cert, TransactionId tid )
  {
    // Only a missing extension and the cRLSign bit decide; other usage bits are ignored.
    boolean[] keyUsage =  cert.getKeyUsage();

    if (keyUsage == null)
    { // no key usage included

      // Without a KeyUsage extension, acceptance depends only on getVersion() returning 0.
      if (cert.getVersion() == 0)
        return true; // V1 cert, really no key usage checks possible

      // no keyUsage extension for V3 cert
      return false;
    }
    else
    { // key usage included

      // index 6 is the cRLSign bit
      if (!keyUsage[ 6 ])
        // certificate may not be used for CRL signing
        return false;

      // CRL issuer ok ...
      return true;
    }
  }


  /**
   * Checks whether the certificate of the OCSP responder is acceptable. The
   * certificate has to carry the ocsp signing extended key usage.
   *
   * @param ocspResponder OCSP signer certificate.
   * @param tid Transaction id for logging.
   * @return true when acceptable.
   */
  protected boolean checkOCSPCertificate( X509Certificate ocspResponder, TransactionId tid )
  {
    try
    {
      ExtendedKeyUsage eku = (ExtendedKeyUsage)
        ocspResponder.getExtension( ExtendedKeyUsage.oid );

      if (eku == null)
      {
        log_.warn( tid, "Extended key usage extension not included in OCSP signer certificate.", null );
        return false;
      }

      ObjectID[] oids = eku.getKeyPurposeIDs();

      if (oids == null)
      {
        log_.warn( tid, "OCSP signer certificate does not have the ocsp signing extended key usage set.", null );
        return false;
      }

      for (int i = 0; i < oids.length; i++)
      {
        if (oids[i].equals( ExtendedKeyUsage.ocspSigning ))
        {
          log_.debug( tid, "OCSP signing extended key usage included in OCSP signer certificate.", null );
          // ocsp signer ok
          return true;
        }
      }
      log_.warn( tid, "OCSP signer certificate does not have the ocsp signing extended key usage set.", null );
      return false;

    }
    catch (X509ExtensionInitException ex)
    {
      log_.warn( tid, "Cannot get the extended key usage extension from ocsp signer certificate.", null );
      return false;
    }
  }


  /**
   * Validates the crl signer certificate provided.
   *
   * @param crlIssuer CRL issuer's certificate.
   * @param date Date for which this request is to be checked.
   * @param supplementalStatusInformation Additional (received) revocation information.
   * @param tid Transaction id for logging.
   * @return TrustResult for this trust assumption.
   */
  public TrustResult isIssuerTrustedToIssueCRL( X509Certificate crlIssuer, Date date,
                                                SupplementalRevocationSources supplementalStatusInformation,
                                                TransactionId tid )
  {
    if (crlIssuer == null )
      throw new NullPointerException( "issuer certificate must not be null" );

    // True when the CRL signer equals the configured issuer's certificate.
    boolean directCRL = false;

    X509Certificate issuerCert;

    try
    {
      issuerCert = issuer_.getCertificate( tid );

      if (crlIssuer.equals( issuerCert ))
        directCRL = true;
    }
    catch (CertInfoStoreException ex)
    {
      // A store failure only leaves directCRL false, so the signer still gets full path validation
      // instead of being rejected.
      log_.warn( tid, "Can't get issuer cert", ex );
    }

    boolean crlSign = false;

    // Certificates whose getVersion() is below 2 skip the KeyUsage check and count as allowed to
    // sign CRLs.
    if (crlIssuer.getVersion() < 2)
    {
      log_.warn( tid, "V1 CRL issuer certificate, don't perform key usage check", null );
      crlSign = true;
    }
    else
    {
      crlSign = checkCRLCertificate( crlIssuer, tid );
    }


    // The configured issuer with cRLSign is trusted with the configured public key, without
    // validating its path.
    if (directCRL && crlSign)
    {
      return new TrustResultImpl( true, publicKey_ );
    }
    else
    {
      try
      {
        // Requires pki_ to be a PKIModuleImpl; any other PKIModule fails here with
        // ClassCastException. Validation uses the caller's date and supplemental sources.
        PKIResult result = ((PKIModuleImpl) pki_).internalValidateCertificate( date, crlIssuer, supplementalStatusInformation, null, tid );

        ValidationResult vr = result.getValidationResult();

        Collection revocationInfos = vr.getRevocationInfoList();

        TrustResultImpl trustResult = null;

        // Revocation infos gathered for the signer are handed back even on rejection.
        if (!result.isCertificateValid())
        {
          trustResult = new TrustResultImpl( false, null );
          trustResult.setRevocationInfoList( revocationInfos );
          return trustResult;
        }

        // A valid result is taken to be a ValidationResultValid.
        ValidationResultValid vrv = (ValidationResultValid) vr;

        if (crlSign)
        {
          trustResult = new TrustResultImpl( true, vrv.getPublicKey() );
          trustResult.setRevocationInfoList( revocationInfos );
          return trustResult;
        }
        else
        {
          List pathForIssuer = vrv.getCertificateChain();

          // A one-element chain means the signer is itself a trust anchor, so it is accepted
          // without cRLSign. Revocation infos are not attached on this path.
          if (pathForIssuer.size() == 1)
          {
            log_.debug( tid, "crlSign bit not set - accepting anyway, because crl signer certificate is a trust anchor", null );
            return new TrustResultImpl( true, vrv.getPublicKey() );
          }
          else
          {
            log_.info( tid, "CRL signer not trusted to sign crls (crlSign bit not set)", null );
            trustResult = new TrustResultImpl( false, null );
            trustResult.setRevocationInfoList( revocationInfos );
            return trustResult;
          }
        }
      }
      catch (PKIException pkix)
      {
        // Validation errors yield an untrusted result instead of propagating.
        log_.info( tid, "Cannot validate crl signer", pkix );
        return new TrustResultImpl( false, null );
      }
    }

  }


  /**
   * Delta CRL issuers are not checked by this implementation; always returns
   * <code>null</code>.
   *
   * @param deltaCrlIssuer Delta CRL issuer's certificate.
   * @param date Date for which this request is to be checked.
   * @param supplementalStatusInformation Additional (received) revocation information.
   * @param tid Transaction id for logging.
   * @return <code>null</code>.
   */
  public TrustResult isIssuerTrustedToIssueDeltaCRL( X509Certificate deltaCrlIssuer, Date date,
                                                     SupplementalRevocationSources supplementalStatusInformation,
                                                     TransactionId tid )
  {
    // Callers must treat null as no decision for delta CRL issuers.
    return null;
  }


  /**
   * Validates the ocsp responder certificate provided and decides whether
   * this OCSP signer is trusted to sign the response.
   *
   * @param ocspResponder OCSP signer's certificate.
   * @param date Date for which this request is to be checked.
   * @param supplementalStatusInformation Additional (received) revocation information.
   * @param tid Transaction id for logging.
   * @return TrustResult for this trust assumption.
   */
  public TrustResult isIssuerTrustedOCSPResponder( X509Certificate ocspResponder, Date date,
                                                   SupplementalRevocationSources supplementalStatusInformation,
                                                   TransactionId tid )
  {
    if (ocspResponder == null)
      throw new NullPointerException( "OCSP responder must not be null" );

    X509Certificate issuerCert = null;

    try
    {
      issuerCert = issuer_.getCertificate( tid );
      // A responder identical to the configured issuer is trusted with publicKey_, without the
      // extended key usage check or path validation.
      if (ocspResponder.equals( issuerCert ))
        return new TrustResultImpl( true, this.publicKey_ );
    }
    catch (CertInfoStoreException ex)
    {
      // Unlike the CRL case, a store failure here rejects the responder outright.
      log_.warn( tid, "Can't get issuer cert", ex );
      return new TrustResultImpl( false, null );
    }

    try
    {

      // Evaluated before validation but only consulted when the chain is longer than one.
      boolean ocspSign = checkOCSPCertificate( ocspResponder, tid );

      PKIResult result = ((PKIModuleImpl) pki_).internalValidateCertificate( date, ocspResponder, supplementalStatusInformation, null, tid );

      ValidationResult vr = result.getValidationResult();

      Collection revocationInfos = vr.getRevocationInfoList();

      TrustResultImpl trustResult = null;

      if (!result.isCertificateValid())
      {
        trustResult = new TrustResultImpl( false, null );
        trustResult.setRevocationInfoList( revocationInfos );
        return trustResult;
      }

      ValidationResultValid vrv = (ValidationResultValid) vr;

      List pathForIssuer = vrv.getCertificateChain();

      // Index 0 of the chain is taken as the responder itself, so index 1 is its direct issuer. A
      // delegated responder is accepted only if that issuer equals the configured issuer and it
      // carries the OCSP signing usage. Example: chain [responder, CA, root] passes only when CA
      // equals the configured issuer.
      if (pathForIssuer.size() > 1)
      {
        X509Certificate superCA = (X509Certificate) pathForIssuer.get( 1 );

        if (superCA.equals( issuerCert ) && ocspSign)
        {
          trustResult = new TrustResultImpl( true, vrv.getPublicKey() );
          trustResult.setRevocationInfoList( revocationInfos );
          return trustResult;
        }
        else
        {
          if (!ocspSign)
            log_.info( tid, "OCSP signer not trusted to sign ocsp responses (ocsp signing extended key usage not set)", null );
          else
            log_.info( tid, "OCSP signer not directly signed by the cert issuer", null );
          trustResult = new TrustResultImpl( false, null );
          trustResult.setRevocationInfoList( revocationInfos );
          return trustResult;
        }
      }
      else
      {
        // One-element chain: the responder is itself a trust anchor and is accepted even without
        // the OCSP signing usage.
        log_.info( tid, "OCSP issuer directly trusted", null );
        return new TrustResultImpl( true, vrv.getPublicKey() );
      }

    }
    catch (PKIException pkix)
    {
      log_.info( tid, "Cannot validate ocsp responder", pkix );
      return new TrustResultImpl( false, null );
    }
  }


  /**
   * Returns appropiate certificates matching the (received) revocation info
   * (CRL or OCSP response).
   *
   * @param issuerDN The Subject DN of the revocation information signer.
   * @param authorityKeyId The Authority Key Identifier (optional) included in the (CRL)
   *                       revocation info.
   * @param issuingDate Used for cert expiration check.
   * @param tid Transaction id for logging.
   * @return Issuer certificate candidates.
   */
  public X509Certificate[] getIssuerCertificate( Name issuerDN, AuthorityKeyIdentifier authorityKeyId, Date issuingDate,  TransactionId tid )
  {
    try
    {
      // The configured issuer is tried first; stored candidates are searched only if it is
      // rejected or unavailable.
      X509Certificate cert = issuer_.getCertificate( tid );
      if (authorityKeyId != null)
      {
        // With an authority key identifier, the candidate must match it and be within its validity
        // period at issuingDate.
        if (checkAuthorityKeyIdentifier( authorityKeyId, cert, issuingDate, tid ) && isCertificateValid( cert, issuingDate, tid ))
          return new X509Certificate[] { cert };
      }
      else
      {
        log_.debug( tid, "No authority key identifier included in crl.", null );
        if (cert != null)
        {
          try
          {
            // Without an identifier, subject and issuer names are compared as RFC 2253 strings. A
            // name that cannot be rendered falls through to the search.
            if (((Name) cert.getSubjectDN()).getRFC2253String().equals( issuerDN.getRFC2253String() ))
            {
              if (isCertificateValid( cert, issuingDate, tid ))
                return new X509Certificate[] { cert };
            }
          }
          catch (RFC2253NameParserException e)
          {
            // name not comparable; fall through to the candidate search
          }
        }
      }
    }
    catch (CertInfoStoreException ex)
    {
      log_.warn( tid, "Error accessing CertInfoStore.", null );
    }

    log_.debug( tid, "Certificate issuer not accepted for crl signing, searching issuer candidates ... ", null );

    // check *all* certs with matching subject dn
    Set issuers = new HashSet();

    CertInfoStore cis = this.issuer_.getCertInfoStore();

    // Every stored certificate with the given subject DN is tried, and the set drops duplicates by
    // equals. Without an identifier only validity at issuingDate is checked, since the name match
    // comes from the store lookup.
    CertInfo[] candidates = cis.getCertInfoBySubjectDN( issuerDN, true, tid );

    for (int i = 0; i < candidates.length; i++)
    {
      boolean checked = false;

      try
      {
        X509Certificate cert = candidates[i].getCertificate( tid );

        if (authorityKeyId != null)
        {
          if (checkAuthorityKeyIdentifier( authorityKeyId, cert, issuingDate, tid ) && isCertificateValid( cert, issuingDate, tid ))
          {
            issuers.add( cert );
          }
        }
        else
        {
          if (isCertificateValid( cert, issuingDate, tid ))
          {
            issuers.add( cert );
          }
        }
      }
      catch (Exception ex)
      {
        // A failing candidate is logged and skipped so the rest are still tried.
        log_.warn( tid, "Cannot get revocation information issuer", null );
      }
    }

    // Never null; an empty array means no acceptable issuer was found.
    X509Certificate[] result = new X509Certificate[issuers.size()];

    return (X509Certificate[]) issuers.toArray( result );
  }


  /**
   * Tests certificate expiration of the "hypothetical" CRL issuer.
   *
   * @param cert Certificate to test.
   * @param issuingDate The DateValidFrom of the used CRL.
   * @param tid Transaction id for logging.
   * @return true if certificate is valid.
   */
  protected boolean isCertificateValid( X509Certificate cert, Date issuingDate, TransactionId tid )
  {
    boolean valid = true;

    // check valid interval of cert
    try
    {
      // Validity is checked at the CRL's issuing date, not the current time, so a signer whose
      // certificate expired after the CRL was issued still matches.
      cert.checkValidity( issuingDate );
    }
    catch (CertificateNotYetValidException ex)
    {
      valid = false;
      log_.debug( tid, "Certificate issuer cert not yet valid for CRL signing.", null );
    }
    catch (CertificateExpiredException ex)
    {
      log_.debug( tid, "Certificate issuer cert expired for CRL signing.", null );
      valid = false;
    }

    return valid;
  }


  /**
   * Checks the Authority Key Identifier included in the (CRL) revocation info against the issuer
   * certificate candidate.
   *
   * @param authorityKeyId The Authority Key Identifier extension included in the (CRL) revocation info.
   * @param issuerCertificate Candidate for the revocation info issuer.
   * @param issuingDate The DateValidFrom of the used CRL.
   * @param tid Transaction id for logging.
   * @return true if the match check was successful
   */
  protected boolean checkAuthorityKeyIdentifier( AuthorityKeyIdentifier authorityKeyId,
                                                 X509Certificate issuerCertificate,
                                                 Date issuingDate,
                                                 TransactionId tid )
  {
    if (authorityKeyId == null)
    {
      log_.debug( tid, "No AuthorityKeyIdentifier included in crl.", null );
      return false;
    }

    log_.debug( tid, "Checking AuthorityKeyIdentifier of crl.", null );
    byte[] keyIdentifier = authorityKeyId.getKeyIdentifier();
    // When a key identifier is present, the result rests only on the subject key identifier;
    // issuer name and serial are not consulted even if present.
    if (keyIdentifier != null)
    {
      try
      {
        SubjectKeyIdentifier ski = (SubjectKeyIdentifier)
                                      issuerCertificate.getExtension( SubjectKeyIdentifier.oid );
        if (ski != null)
        {
          if (Arrays.equals( authorityKeyId.getKeyIdentifier(), ski.get() ))
          {
            log_.debug( tid, "SubjectKeyIdentifier of crl issuer candidate matches AuthorityKeyIdentifier of crl. ", null );
            return true;
          }
          else
          {
            log_.debug( tid, "SubjectKeyIdentifier of crl issuer candidate does not match AuthorityKeyIdentifier of crl.", null );
            return false;
          }
        }
        else
        {
          log_.debug( tid, "No SubjectKeyIdentifier included in crl issuer candidate.", null );
          return false;
        }
      }
      catch (X509ExtensionInitException ex)
      {
        log_.debug( tid, "Cannot get SubjectKeyIdentifier of crl issuer candidate.", ex );
        return false;
      }
    }

    //keyIdentifier==null: check by issuer,serial number pair
    GeneralNames authorityCertIssuer = authorityKeyId.getAuthorityCertIssuer();
    if (authorityCertIssuer == null)
    {
      log_.debug( tid, "Neither KeyIdentifier nor AuthorityCertIssuer included in crl AuthorityKeyIdentifier extension.", null );
      return false;
    }

    GeneralName[] generalNames = authorityCertIssuer.getNames( GeneralName.directoryName );
    // Exactly one directoryName is required; none or several both reject.
    if (generalNames.length != 1)
    {
      log_.debug( tid, "More than one Directory Name included in AuthorityCertIssuer of crl AuthorityKeyIdentifier extension.", null );
      return false;
    }
    try
    {
      GeneralName generalName = generalNames[0];
      Name name = (Name) generalName.getName();
      if (!name.getRFC2253String().equals( ((Name) issuerCertificate.getSubjectDN()).getRFC2253String() ))
      {
        log_.debug( tid, "AuthorityCertIssuer in CRL's AuthorityKeyIdentifier does not match SubjectDN of crl issuer candidate.", null );
        return false;
      }

      // Name and serial number must both match the candidate.
      BigInteger serialNumber = authorityKeyId.getAuthorityCertSerialNumber();
      if (serialNumber.equals( issuerCertificate.getSerialNumber() ))
      {
        log_.debug( tid, "AuthorityCertIssuer and AuthorityCertSerialNumber in AuthorityKeyIdentifier of crl match SubjectDN and serial number of crl issuer candidate", null );
        return true;
      }
      else
      {
        log_.debug( tid, "AuthorityCertSerialNumber in AuthorityKeyIdentifier of crl does not match serial number of crl issuer candidate", null );
        return false;
      }
    }
    catch (ClassCastException e)
    {
      // Raised when the directoryName entry does not hold a Name.
      log_.debug( tid, "AuthorityCertIssuer in AuthorityKeyIdentifier of crl extension is not a Directory Name.", null );
      return false;
    }
    catch (RFC2253NameParserException ex)
    {
      log_.debug( tid, "Could not compare AuthorityCertIssuer in AuthorityKeyIdentifier extension of crl with SubjectDN of CRL issuer candidate", null );
      return false;
    }
  }
}
