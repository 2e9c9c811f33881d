/*
 * Tests of path validation (RFC 5280, section 6.1) through PKIFactory and a PKIModule, on chains
 * made with TestPKI under a root in a memory trust store: validity, signature, basic constraints,
 * path length, key usage, name constraints, policies, chaining modes and unknown critical
 * extensions; and the parameter inheritance of KeyHandler.
 */
package iaik.pki.pathvalidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIFactory;
import iaik.pki.PKIResult;
import iaik.pki.TestPKI;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertPolicyId;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Before;
import org.junit.Test;

public class PathValidationTest {

  /**
   * ANY is the anyPolicy identifier of RFC 5280. P1 and P2 are two distinct policies that the
   * policy tests require, reject or map.
   */
  private static final String ANY = "2.5.29.32.0", P1 = "1.2.3.1", P2 = "1.2.3.2";

  /**
   * Bumped in setUp. Together with the clock it keeps id_ distinct between tests run within the
   * same millisecond.
   */
  private static int count_;

  private String id_;
  private KeyPair rootKeys_;
  private X509Certificate root_;

  @Before
  public void setUp() {
    // id_ has the form "pv-<millis>-<count>". It appears in the root subject and in the cert store
    // and trust store ids of profile().
    id_ = "pv-" + System.currentTimeMillis() + "-" + (++count_);
    // The root is valid from 1000 TestPKI.DAY before now to 1000 after, so it stays valid against
    // every validity window the tests below set.
    TestPKI.CertBuilder r = TestPKI.cert("O=Test,CN=Root " + id_).ca(-1)
        .validity(new Date(System.currentTimeMillis() - 1000 * TestPKI.DAY),
            new Date(System.currentTimeMillis() + 1000 * TestPKI.DAY));
    root_ = r.build();
    // The builder's key pair is kept so that child() can sign certificates with the root's private
    // key.
    rootKeys_ = r.keys();
  }

  /** Configures the factory (chaining mode) and returns a profile trusting root_. */
  private DefaultPKIProfile profile(String chainingMode) throws Exception {
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters("cs-" + id_, false, "memory") });
    // The chaining mode is set on the configuration before configure. The tests use "pkix" and
    // "chain".
    config.setChainingMode(chainingMode);
    // Each profile() call reconfigures the factory singleton, so the mode of the latest call holds
    // for the next validate. chainingModesOnExpiredCa depends on this order.
    PKIFactory.getInstance().configure(config, null);
    DefaultTrustStoreProfile ts = new DefaultTrustStoreProfile("ts-" + id_, "memory", null);
    // Puts root_ into the memory trust store that the returned profile names, making it the anchor
    // of every chain.
    TrustStoreFactory.getInstance(ts, null).addCertificate(root_, null);
    DefaultPKIProfile profile = new DefaultPKIProfile(ts);
    // With revocation checking and AIA off, only path rules decide the result. Policy and name
    // constraints processing are switched on because the policy and name tests need them.
    profile.setRevocationChecking(false);
    profile.setUseAuthorityInfoAccess(false);
    profile.setPolicyProcessing(true);
    profile.setNameConstraintsProcessing(true);
    return profile;
  }

  private PKIResult validate(DefaultPKIProfile profile, TestPKI.CertBuilder ee,
      X509Certificate[] cas) throws Exception {
    // The end entity is built at this point, so each call signs a new certificate from the
    // builder. A null cas is used when the root issues the end entity directly.
    return PKIFactory.getInstance().getPKIModule(profile).validateCertificate(new Date(),
        ee.build(), cas, null, null);
  }

  /** Asserts an invalid result with the reason and the index of the failing certificate. */
  private static void assertInvalid(PKIResult result, String reason, int index) {
    // result.toString() serves as the assertion message, so a failure shows the whole result.
    assertFalse(result.toString(), result.isCertificateValid());
    assertEquals(result.toString(), reason, result.getValidationResult().getFailedReason());
    // As these tests use it, index 0 is the end entity and 1 is the certificate that issued it.
    assertEquals(result.toString(), index, result.getValidationResult().getIndex());
  }

  private TestPKI.CertBuilder child(String subject, X509Certificate issuer, KeyPair issuerKeys) {
    // The new certificate is issued under issuer and signed with the private key of issuerKeys.
    return TestPKI.cert(subject).issuer(issuer, issuerKeys.getPrivate());
  }

  private static ASN1Encodable policies(String[] oids) {
    // One PolicyInformation per OID, with no qualifiers. For example, {P1} gives a single policy
    // 1.2.3.1.
    PolicyInformation[] infos = new PolicyInformation[oids.length];
    for (int i = 0; i < oids.length; i++) {
      infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(oids[i]));
    }
    return new CertificatePolicies(infos);
  }

  // ---------------------------------------------------------------------------

  @Test
  public void validChainOfThree() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    TestPKI.CertBuilder ca = child("O=Test,CN=CA", root_, rootKeys_).ca(-1);
    X509Certificate caCert = ca.build();
    PKIResult result = validate(profile, child("O=Test,CN=EE", caCert, ca.keys()),
        new X509Certificate[] { caCert });
    assertTrue(result.toString(), result.isCertificateValid());
    ValidationResultValid valid = (ValidationResultValid) result.getValidationResult();
    // The chain has three certificates: the root from the trust store, the CA and the end entity.
    assertEquals(3, valid.getCertificateChain().size());
    assertEquals("pkix", valid.getChainingMode());
  }

  @Test
  public void expiredNotYetValidAndBrokenSignature() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    long now = System.currentTimeMillis();
    // Expired: the validity window ended one TestPKI.DAY before now. The next builder starts one
    // DAY after now, which makes it not yet valid; both fail at index 0.
    TestPKI.CertBuilder ee = child("O=Test,CN=EE", root_, rootKeys_)
        .validity(new Date(now - 10 * TestPKI.DAY), new Date(now - TestPKI.DAY));
    assertInvalid(validate(profile, ee, null), ValidationResult.CERTIFICATE_EXPIRED, 0);
    ee = child("O=Test,CN=EE", root_, rootKeys_)
        .validity(new Date(now + TestPKI.DAY), new Date(now + 10 * TestPKI.DAY));
    assertInvalid(validate(profile, ee, null), ValidationResult.CERTIFICATE_NOT_YET_VALID, 0);
    // names and key identifiers point to the root, the signature is made with another key
    ee = TestPKI.cert("O=Test,CN=EE").issuer(root_, TestPKI.keyPair().getPrivate());
    // A wrong signing key is reported as CHAINING, not as a separate signature reason.
    assertInvalid(validate(profile, ee, null), ValidationResult.CHAINING, 0);
  }

  @Test
  public void intermediateWithoutCaTooLongPathOrWithoutKeyCertSign() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    // cA false
    TestPKI.CertBuilder ca = child("O=Test,CN=CA", root_, rootKeys_)
        .extension(Extension.basicConstraints, true, new BasicConstraints(false))
        .keyUsage(KeyUsage.keyCertSign);
    X509Certificate caCert = ca.build();
    assertInvalid(validate(profile, child("O=Test,CN=EE", caCert, ca.keys()),
        new X509Certificate[] { caCert }), ValidationResult.EXTENSIONS, 1);
    // no basic constraints at all
    ca = child("O=Test,CN=CA", root_, rootKeys_).keyUsage(KeyUsage.keyCertSign);
    caCert = ca.build();
    assertInvalid(validate(profile, child("O=Test,CN=EE", caCert, ca.keys()),
        new X509Certificate[] { caCert }), ValidationResult.EXTENSIONS, 1);
    // pathLenConstraint 0 on the first CA, a second CA below it
    TestPKI.CertBuilder ca1 = child("O=Test,CN=CA1", root_, rootKeys_).ca(0);
    X509Certificate ca1Cert = ca1.build();
    TestPKI.CertBuilder ca2 = child("O=Test,CN=CA2", ca1Cert, ca1.keys()).ca(-1);
    X509Certificate ca2Cert = ca2.build();
    assertInvalid(validate(profile, child("O=Test,CN=EE", ca2Cert, ca2.keys()),
        new X509Certificate[] { ca2Cert, ca1Cert }), ValidationResult.EXTENSIONS, 1);
    // cA true, key usage without keyCertSign
    ca = child("O=Test,CN=CA", root_, rootKeys_)
        .extension(Extension.basicConstraints, true, new BasicConstraints(true))
        .keyUsage(KeyUsage.digitalSignature | KeyUsage.cRLSign);
    caCert = ca.build();
    assertInvalid(validate(profile, child("O=Test,CN=EE", caCert, ca.keys()),
        new X509Certificate[] { caCert }), ValidationResult.EXTENSIONS, 1);
  }

  @Test
  public void nameConstraintsPermittedAndExcluded() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    GeneralSubtree[] permitted = {
        new GeneralSubtree(new GeneralName(new X500Name("C=AT,O=Good"))),
        new GeneralSubtree(new GeneralName(GeneralName.dNSName, "good.com")),
        new GeneralSubtree(new GeneralName(GeneralName.rfc822Name, "good.com")),
        new GeneralSubtree(new GeneralName(GeneralName.uniformResourceIdentifier, ".good.com")),
        new GeneralSubtree(new GeneralName(GeneralName.iPAddress, "10.0.0.0/255.0.0.0")),
        new GeneralSubtree(new GeneralName(GeneralName.iPAddress, "2001:db8::/32")) };
    GeneralSubtree[] excluded = {
        new GeneralSubtree(new GeneralName(new X500Name("C=AT,O=Good,OU=Bad"))),
        new GeneralSubtree(new GeneralName(GeneralName.dNSName, "bad.good.com")),
        new GeneralSubtree(new GeneralName(GeneralName.rfc822Name, "x@good.com")),
        new GeneralSubtree(new GeneralName(GeneralName.uniformResourceIdentifier, "bad.good.com")),
        new GeneralSubtree(new GeneralName(GeneralName.iPAddress, "10.9.0.0/255.255.0.0")) };
    // These constraints apply to the certificates below this CA, here the end entities.
    TestPKI.CertBuilder ca = child("C=AT,O=Good,CN=CA", root_, rootKeys_).ca(-1)
        .extension(Extension.nameConstraints, true, new NameConstraints(permitted, excluded));
    X509Certificate caCert = ca.build();
    X509Certificate[] cas = { caCert };

    GeneralName[] good = { new GeneralName(GeneralName.dNSName, "www.good.com"),
        new GeneralName(GeneralName.rfc822Name, "a@good.com"),
        new GeneralName(GeneralName.uniformResourceIdentifier, "http://www.good.com:80/x"),
        new GeneralName(GeneralName.iPAddress, "10.1.2.3"),
        new GeneralName(GeneralName.iPAddress, "2001:db8::1") };
    // The subject's E= attribute is checked against the rfc822 subtrees as well, as the bad
    // subjects below show.
    TestPKI.CertBuilder ee = child("C=AT,O=Good,OU=Ok,CN=EE,E=a@good.com", caCert, ca.keys())
        .extension(Extension.subjectAlternativeName, false, new GeneralNames(good));
    PKIResult result = validate(profile, ee, cas);
    assertTrue(result.toString(), result.isCertificateValid());

    String[] badSubjects = { "C=AT,O=Other,CN=EE", "C=AT,O=Good,OU=Bad,CN=EE",
        "C=AT,O=Good,CN=EE,E=a@evil.com", "C=AT,O=Good,CN=EE,E=x@good.com" };
    for (int i = 0; i < badSubjects.length; i++) {
      assertInvalid(validate(profile, child(badSubjects[i], caCert, ca.keys()), cas),
          ValidationResult.EXTENSIONS, 0);
    }
    GeneralName[] bad = { new GeneralName(GeneralName.dNSName, "evil.com"),
        new GeneralName(GeneralName.dNSName, "x.bad.good.com"),
        new GeneralName(GeneralName.rfc822Name, "a@evil.com"),
        new GeneralName(GeneralName.rfc822Name, "X@good.com"),
        new GeneralName(GeneralName.uniformResourceIdentifier, "http://evil.com/x"),
        new GeneralName(GeneralName.uniformResourceIdentifier, "https://bad.good.com/"),
        new GeneralName(GeneralName.iPAddress, "192.168.1.1"),
        new GeneralName(GeneralName.iPAddress, "10.9.1.1"),
        new GeneralName(GeneralName.iPAddress, "2001:db9::1") };
    for (int i = 0; i < bad.length; i++) {
      ee = child("C=AT,O=Good,CN=EE", caCert, ca.keys())
          .extension(Extension.subjectAlternativeName, false, new GeneralNames(bad[i]));
      assertInvalid(validate(profile, ee, cas), ValidationResult.EXTENSIONS, 0);
    }
  }

  /** A critical name constraints extension permitting the given names. */
  private static NameConstraints permitted(GeneralName[] names) {
    // One subtree per name, with no excluded subtrees; criticality is chosen by each caller.
    GeneralSubtree[] subtrees = new GeneralSubtree[names.length];
    for (int i = 0; i < names.length; i++) {
      subtrees[i] = new GeneralSubtree(names[i]);
    }
    return new NameConstraints(subtrees, null);
  }

  private static GeneralName dn(String name) {
    return new GeneralName(new X500Name(name));
  }

  private static GeneralName mail(String name) {
    return new GeneralName(GeneralName.rfc822Name, name);
  }

  private static GeneralName uri(String name) {
    return new GeneralName(GeneralName.uniformResourceIdentifier, name);
  }

  private static GeneralName ip(String name) {
    return new GeneralName(GeneralName.iPAddress, name);
  }

  @Test
  public void nameConstraintsOfTwoCAsIntersect() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    // the permitted names of CA1 and CA2, then end entity subjects or alternative names that the
    // intersection permits and that it does not
    Object[][] cases = {
        { new GeneralName[] { mail("good.com") },
          new GeneralName[] { mail("a@good.com"), mail("b@evil.com") },
          new Object[] { mail("a@good.com") },
          new Object[] { mail("b@good.com"), mail("b@evil.com") } },
        { new GeneralName[] { uri("a.com"), uri("b.com") }, new GeneralName[] { uri("a.com") },
          new Object[] { uri("http://a.com/x") }, new Object[] { uri("http://b.com/x") } },
        { new GeneralName[] { uri(".a.com") }, new GeneralName[] { uri("x.a.com") },
          new Object[] { uri("http://x.a.com/") }, new Object[] { uri("http://y.a.com/") } },
        { new GeneralName[] { uri("x.a.com") }, new GeneralName[] { uri(".a.com") },
          new Object[] { uri("http://x.a.com/") }, new Object[] { uri("http://y.a.com/") } },
        { new GeneralName[] { ip("10.0.0.0/255.0.0.0"), ip("192.168.0.0/255.255.0.0") },
          new GeneralName[] { ip("10.0.0.0/255.0.0.0") },
          new Object[] { ip("10.1.1.1") }, new Object[] { ip("192.168.1.1") } },
        { new GeneralName[] { dn("C=AT,O=A") },
          new GeneralName[] { dn("C=AT,O=A,OU=X"), dn("C=AT,O=A,OU=Y") },
          new String[] { "C=AT,O=A,OU=X,CN=EE" }, new String[] { "C=AT,O=Evil,CN=EE", "C=AT,O=A,CN=EE" } },
        { new GeneralName[] { dn("C=AT,O=A,OU=X") }, new GeneralName[] { dn("C=AT,O=A") },
          new String[] { "C=AT,O=A,OU=X,CN=EE" }, new String[] { "C=AT,O=A,OU=Y,CN=EE" } },
        { new GeneralName[] { dn("C=AT,O=A") }, new GeneralName[] { dn("C=AT,O=A") },
          new String[] { "C=AT,O=A,CN=EE" }, new String[] { "C=AT,O=B,CN=EE" } } };
    for (int c = 0; c < cases.length; c++) {
      TestPKI.CertBuilder ca1 = child("C=AT,O=A,OU=X,CN=CA1", root_, rootKeys_).ca(-1)
          .extension(Extension.nameConstraints, true, permitted((GeneralName[]) cases[c][0]));
      X509Certificate ca1Cert = ca1.build();
      TestPKI.CertBuilder ca2 = child("C=AT,O=A,OU=X,CN=CA2", ca1Cert, ca1.keys()).ca(-1)
          .extension(Extension.nameConstraints, true, permitted((GeneralName[]) cases[c][1]));
      X509Certificate ca2Cert = ca2.build();
      X509Certificate[] cas = { ca2Cert, ca1Cert };
      // Entries at v=2 must validate and entries at v=3 must not, which is the expected value v ==
      // 2.
      for (int v = 2; v <= 3; v++) {
        Object[] names = (Object[]) cases[c][v];
        for (int i = 0; i < names.length; i++) {
          // String entries become the subject. GeneralName entries become the subjectAltName under
          // a subject that every DN case permits.
          TestPKI.CertBuilder ee = names[i] instanceof String
              ? child((String) names[i], ca2Cert, ca2.keys())
              : child("C=AT,O=A,OU=X,CN=EE", ca2Cert, ca2.keys()).extension(
                  Extension.subjectAlternativeName, false, new GeneralNames((GeneralName) names[i]));
          // The message carries the case number and the name, identifying which entry failed.
          assertEquals(c + ": " + names[i], v == 2, validate(profile, ee, cas).isCertificateValid());
        }
      }
    }
  }

  @Test
  public void selfIssuedIntermediateExemptFromNameConstraints() throws Exception {
    // RFC 5280, 6.1.3 (b): the name of a self-issued intermediate (a key rollover) is not checked
    TestPKI.CertBuilder ca = child("C=AT,O=A,CN=CA", root_, rootKeys_).ca(-1)
        .extension(Extension.nameConstraints, true, permitted(new GeneralName[] { mail("good.com") }));
    X509Certificate caCert = ca.build();
    TestPKI.CertBuilder rollover = child("C=AT,O=A,CN=CA", caCert, ca.keys()).ca(-1)
        .extension(Extension.subjectAlternativeName, false, new GeneralNames(mail("ca@evil.com")));
    X509Certificate rolloverCert = rollover.build();
    TestPKI.CertBuilder ee = child("C=AT,O=A,CN=EE", rolloverCert, rollover.keys())
        .extension(Extension.subjectAlternativeName, false, new GeneralNames(mail("a@good.com")));
    PKIResult result = validate(profile("pkix"), ee, new X509Certificate[] { rolloverCert, caCert });
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void explicitPolicyAndMapping() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    // An explicit policy is required, and only P1 is acceptable initially.
    profile.setInitialExplicitPolicy(true);
    profile.setInitialPolicySet(new HashSet(Collections.singleton(P1)));
    TestPKI.CertBuilder ca = child("O=Test,CN=CA", root_, rootKeys_).ca(-1)
        .extension(Extension.certificatePolicies, false, policies(new String[] { P1 }));
    X509Certificate caCert = ca.build();
    X509Certificate[] cas = { caCert };
    TestPKI.CertBuilder ee = child("O=Test,CN=EE", caCert, ca.keys())
        .extension(Extension.certificatePolicies, false, policies(new String[] { P1 }));
    assertTrue(validate(profile, ee, cas).isCertificateValid());
    ee = child("O=Test,CN=EE", caCert, ca.keys())
        .extension(Extension.certificatePolicies, false, policies(new String[] { P2 }));
    // P2 is not in the initial set, so the end entity fails at index 0.
    assertInvalid(validate(profile, ee, cas), ValidationResult.EXTENSIONS, 0);
    ee = child("O=Test,CN=EE", caCert, ca.keys());
    // An end entity without certificatePolicies leaves no valid policy, which fails once an
    // explicit policy is required.
    assertInvalid(validate(profile, ee, cas), ValidationResult.EXTENSIONS, 0);

    // the CA maps P1 to P2: the end entity's P2 stands for the initial P1
    ca = child("O=Test,CN=CA", root_, rootKeys_).ca(-1)
        .extension(Extension.certificatePolicies, false, policies(new String[] { P1 }))
        .extension(Extension.policyMappings, true, new PolicyMappings(
            new CertPolicyId[] { CertPolicyId.getInstance(new ASN1ObjectIdentifier(P1)) },
            new CertPolicyId[] { CertPolicyId.getInstance(new ASN1ObjectIdentifier(P2)) }));
    caCert = ca.build();
    ee = child("O=Test,CN=EE", caCert, ca.keys())
        .extension(Extension.certificatePolicies, false, policies(new String[] { P2 }));
    PKIResult result = validate(profile, ee, new X509Certificate[] { caCert });
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void inhibitAnyPolicy() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    profile.setInitialExplicitPolicy(true);
    // Pass 0: anyPolicy in both certificates satisfies the explicit policy. Pass 1:
    // inhibitAnyPolicy 0 on the CA stops the end entity's anyPolicy from counting, so validation
    // must fail.
    for (int inhibit = 0; inhibit < 2; inhibit++) {
      TestPKI.CertBuilder ca = child("O=Test,CN=CA", root_, rootKeys_).ca(-1)
          .extension(Extension.certificatePolicies, false, policies(new String[] { ANY }));
      if (inhibit == 1) {
        // The result is not kept, so pass 1 relies on extension() adding to ca itself.
        ca.extension(Extension.inhibitAnyPolicy, true, new ASN1Integer(0));
      }
      X509Certificate caCert = ca.build();
      TestPKI.CertBuilder ee = child("O=Test,CN=EE", caCert, ca.keys())
          .extension(Extension.certificatePolicies, false, policies(new String[] { ANY }));
      PKIResult result = validate(profile, ee, new X509Certificate[] { caCert });
      assertEquals(result.toString(), inhibit == 0, result.isCertificateValid());
    }
  }

  @Test
  public void chainingModesOnExpiredCa() throws Exception {
    long now = System.currentTimeMillis();
    TestPKI.CertBuilder ca = child("O=Test,CN=CA", root_, rootKeys_).ca(-1)
        .validity(new Date(now - 300 * TestPKI.DAY), new Date(now - 100 * TestPKI.DAY));
    X509Certificate caCert = ca.build();
    TestPKI.CertBuilder ee = child("O=Test,CN=EE", caCert, ca.keys())
        .validity(new Date(now - 200 * TestPKI.DAY), new Date(now + 100 * TestPKI.DAY));
    X509Certificate[] cas = { caCert };
    // "pkix" checks the CA against the current time and fails at index 1. "chain" accepts the
    // chain and reports that mode in its result.
    assertInvalid(validate(profile("pkix"), ee, cas), ValidationResult.CERTIFICATE_EXPIRED, 1);
    PKIResult result = validate(profile("chain"), ee, cas);
    assertTrue(result.toString(), result.isCertificateValid());
    assertEquals("chain", result.getValidationResult().getChainingMode());
  }

  @Test
  public void unknownCriticalExtension() throws Exception {
    DefaultPKIProfile profile = profile("pkix");
    // Marked non-critical on the CA, the extension leaves the chain valid. The same extension
    // marked critical on the end entity makes it fail at index 0 with EXTENSIONS.
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.3.4.5");
    TestPKI.CertBuilder ca = child("O=Test,CN=CA", root_, rootKeys_).ca(-1)
        .extension(oid, false, DERNull.INSTANCE);
    X509Certificate caCert = ca.build();
    X509Certificate[] cas = { caCert };
    assertTrue(validate(profile, child("O=Test,CN=EE", caCert, ca.keys()), cas)
        .isCertificateValid());
    TestPKI.CertBuilder ee = child("O=Test,CN=EE", caCert, ca.keys())
        .extension(oid, true, DERNull.INSTANCE);
    assertInvalid(validate(profile, ee, cas), ValidationResult.EXTENSIONS, 0);
  }

  @Test
  public void dsaKeyInheritsParameters() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(1024);
    DSAPublicKey issuerKey = (DSAPublicKey) g.generateKeyPair().getPublic();
    DSAPublicKey full = (DSAPublicKey) g.generateKeyPair().getPublic();
    // bare holds only full's Y under the DSA identifier with no parameters, so its domain
    // parameters must come from elsewhere.
    PublicKey bare = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(
        new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa),
            new ASN1Integer(full.getY())).getEncoded()));
    // getKey fills bare's missing parameters from issuerKey: Y stays full's, while P and G come
    // from the issuer.
    DSAPublicKey inherited = (DSAPublicKey) KeyHandler.getKey(bare, issuerKey, null);
    assertEquals(full.getY(), inherited.getY());
    assertEquals(issuerKey.getParams().getP(), inherited.getParams().getP());
    assertEquals(issuerKey.getParams().getG(), inherited.getParams().getG());
    // a key with its own parameters, or nothing of the same algorithm to inherit from
    assertSame(full, KeyHandler.getKey(full, issuerKey, null));
    assertSame(bare, KeyHandler.getKey(bare, TestPKI.keyPair().getPublic(), null));
  }
}
