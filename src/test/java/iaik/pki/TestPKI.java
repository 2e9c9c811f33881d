/*
 * Test helper: makes keys, certificates, CRLs and OCSP responses with Bouncy Castle, and runs the
 * HTTP, OCSP and LDAP peers of the tests on loopback inside the test JVM.
 */
package iaik.pki;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Makes the test PKI and its peers.
 */
public class TestPKI {

  /** One hour in milliseconds. */
  public static final long HOUR = 3600L * 1000;

  /** One day in milliseconds. */
  public static final long DAY = 24 * HOUR;

  private static final AtomicLong serial_ = new AtomicLong(System.currentTimeMillis());

  // ---------------------------------------------------------------------------

  /** A new EC P-256 key pair. */
  public static KeyPair keyPair() {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(new ECGenParameterSpec("secp256r1"));
      return g.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static ContentSigner signer(PrivateKey key) throws Exception {
    return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
  }

  /** Starts a certificate for the given subject; valid from a day ago for a year. */
  public static CertBuilder cert(String subject) {
    return new CertBuilder(subject);
  }

  /**
   * Builds one certificate. Without issue() it is self-signed.
   */
  public static class CertBuilder {
    final X500Name subject_;
    KeyPair keys_ = keyPair();
    X500Name issuer_;
    PrivateKey issuerKey_;
    PublicKey issuerPublicKey_;
    Date notBefore_ = new Date(System.currentTimeMillis() - DAY);
    Date notAfter_ = new Date(System.currentTimeMillis() + 365 * DAY);
    final List extensions_ = new ArrayList();
    final List aia_ = new ArrayList();

    CertBuilder(String subject) {
      subject_ = new X500Name(subject);
    }

    /** Uses this key pair instead of a new one. */
    public CertBuilder keys(KeyPair keys) { keys_ = keys; return this; }

    /** The key pair of the certificate. */
    public KeyPair keys() { return keys_; }

    /** Signed by the given issuer. */
    public CertBuilder issuer(java.security.cert.X509Certificate issuer, PrivateKey issuerKey) {
      issuer_ = X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
      issuerKey_ = issuerKey;
      issuerPublicKey_ = issuer.getPublicKey();
      return this;
    }

    /** The validity period. */
    public CertBuilder validity(Date notBefore, Date notAfter) {
      notBefore_ = notBefore; notAfter_ = notAfter; return this;
    }

    /** A CA: basicConstraints cA (critical), pathLen if not negative, keyCertSign and cRLSign. */
    public CertBuilder ca(int pathLen) {
      extension(Extension.basicConstraints, true, pathLen < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLen));
      return keyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign);
    }

    /** A critical key usage extension (bits as in org.bouncycastle.asn1.x509.KeyUsage). */
    public CertBuilder keyUsage(int bits) {
      return extension(Extension.keyUsage, true, new KeyUsage(bits));
    }

    /** A CRL distribution point with one URI. */
    public CertBuilder crlDP(String uri) {
      DistributionPoint dp = new DistributionPoint(new DistributionPointName(
          new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uri))), null, null);
      return extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { dp }));
    }

    /** An AIA entry caIssuers with this URI. */
    public CertBuilder caIssuers(String uri) {
      aia_.add(new AccessDescription(X509ObjectIdentifiers.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, uri)));
      return this;
    }

    /** An AIA entry ocsp with this URI. */
    public CertBuilder ocsp(String uri) {
      aia_.add(new AccessDescription(X509ObjectIdentifiers.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, uri)));
      return this;
    }

    /** Any extension. */
    public CertBuilder extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
      extensions_.add(new Object[] { oid, Boolean.valueOf(critical), value });
      return this;
    }

    /** Builds the certificate and parses it with the toolkit's X509Certificate. */
    public X509Certificate build() {
      try {
        boolean self = issuer_ == null;
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(self ? subject_ : issuer_,
            BigInteger.valueOf(serial_.incrementAndGet()), notBefore_, notAfter_, subject_,
            org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(keys_.getPublic().getEncoded()));
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(keys_.getPublic()));
        b.addExtension(Extension.authorityKeyIdentifier, false,
            u.createAuthorityKeyIdentifier(self ? keys_.getPublic() : issuerPublicKey_));
        for (int i = 0; i < extensions_.size(); i++) {
          Object[] e = (Object[]) extensions_.get(i);
          b.addExtension((ASN1ObjectIdentifier) e[0], ((Boolean) e[1]).booleanValue(), (ASN1Encodable) e[2]);
        }
        if (!aia_.isEmpty()) {
          b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
              (AccessDescription[]) aia_.toArray(new AccessDescription[0])));
        }
        X509CertificateHolder h = b.build(signer(self ? keys_.getPrivate() : issuerKey_));
        return new X509Certificate(h.getEncoded());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  // ---------------------------------------------------------------------------

  /**
   * A DER CRL of the issuer, this update an hour ago, next update in a day, revoking the given
   * certificates with reason keyCompromise.
   */
  public static byte[] crl(java.security.cert.X509Certificate issuer, PrivateKey key,
      java.security.cert.X509Certificate[] revoked) {
    try {
      Date now = new Date();
      X509v2CRLBuilder b = new X509v2CRLBuilder(
          X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), new Date(now.getTime() - HOUR));
      b.setNextUpdate(new Date(now.getTime() + DAY));
      for (int i = 0; i < revoked.length; i++) {
        b.addCRLEntry(revoked[i].getSerialNumber(), new Date(now.getTime() - 2 * HOUR),
            org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
      }
      b.addExtension(Extension.authorityKeyIdentifier, false,
          new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.getPublicKey()));
      b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.ASN1Integer(1));
      return b.build(signer(key)).getEncoded();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A DER OCSP response of the signer (byName, its certificate included) to the DER request: good
   * for every asked certificate except those whose serial number is in revoked.
   */
  public static byte[] ocspResponse(byte[] request, java.security.cert.X509Certificate signerCert,
      PrivateKey signerKey, BigInteger[] revoked) {
    try {
      OCSPReq req = new OCSPReq(request);
      BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(
          X500Name.getInstance(signerCert.getSubjectX500Principal().getEncoded())));
      Date now = new Date();
      Req[] list = req.getRequestList();
      for (int i = 0; i < list.length; i++) {
        CertificateStatus status = CertificateStatus.GOOD;
        for (int j = 0; j < revoked.length; j++) {
          if (revoked[j].equals(list[i].getCertID().getSerialNumber())) {
            status = new org.bouncycastle.cert.ocsp.RevokedStatus(new Date(now.getTime() - HOUR),
                org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
          }
        }
        b.addResponse(list[i].getCertID(), status, new Date(now.getTime() - 60000), new Date(now.getTime() + DAY), null);
      }
      Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
      if (nonce != null) {
        b.setResponseExtensions(new Extensions(nonce));
      }
      X509CertificateHolder[] chain = { new X509CertificateHolder(signerCert.getEncoded()) };
      return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(signer(signerKey), chain, now)).getEncoded();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------------------

  /** Writes the bytes to a file. */
  public static File write(File file, byte[] data) throws IOException {
    file.getParentFile().mkdirs();
    OutputStream os = new FileOutputStream(file);
    try { os.write(data); } finally { os.close(); }
    return file;
  }

  /**
   * An HTTP server on 127.0.0.1 that serves fixed content by path, and answers OCSP requests
   * posted to /ocsp when an OCSP signer is set.
   */
  public static class HttpPeer {
    /** The server. */
    public final HttpServer server_;
    /** Path to content; a path not in it gets 404. */
    public final Map content_ = new HashMap();
    /** The OCSP signer's certificate, key and revoked serial numbers. */
    public volatile java.security.cert.X509Certificate ocspCert_;
    volatile PrivateKey ocspKey_;
    volatile BigInteger[] revoked_ = new BigInteger[0];
    /** The number of requests answered. */
    public final AtomicLong requests_ = new AtomicLong();

    /** Starts the server. */
    public HttpPeer() throws IOException {
      server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server_.createContext("/", ex -> {
        requests_.incrementAndGet();
        byte[] body;
        InputStream in = ex.getRequestBody();
        byte[] request = in.readAllBytes();
        if ("POST".equals(ex.getRequestMethod()) && ocspCert_ != null) {
          body = ocspResponse(request, ocspCert_, ocspKey_, revoked_);
        } else {
          body = (byte[]) content_.get(ex.getRequestURI().getPath());
        }
        if (body == null) {
          ex.sendResponseHeaders(404, -1);
        } else {
          ex.sendResponseHeaders(200, body.length);
          ex.getResponseBody().write(body);
        }
        ex.close();
      });
      server_.start();
    }

    /** The URL of a path on this server. */
    public String url(String path) {
      return "http://127.0.0.1:" + server_.getAddress().getPort() + path;
    }

    /** Answers OCSP requests as this signer; the serial numbers in revoked are revoked. */
    public void ocsp(java.security.cert.X509Certificate cert, PrivateKey key, BigInteger[] revoked) {
      ocspKey_ = key; revoked_ = revoked; ocspCert_ = cert;
    }

    /** Stops the server. */
    public void stop() {
      server_.stop(0);
    }
  }

  /**
   * An in-memory LDAP server on 127.0.0.1 without schema checking.
   */
  public static InMemoryDirectoryServer ldap(String baseDN) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", 0));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.startListening();
    return server;
  }

  /**
   * Adds an entry whose attributes are every RDN of its DN and the given binary attribute (such as
   * "userCertificate;binary"), creating the parents of the entry as needed.
   */
  public static void ldapAdd(InMemoryDirectoryServer server, String dn, String attribute, byte[] value)
      throws Exception {
    com.unboundid.ldap.sdk.DN parsed = new com.unboundid.ldap.sdk.DN(dn);
    com.unboundid.ldap.sdk.DN parent = parsed.getParent();
    if (parent != null && !parent.isNullDN() && server.getEntry(parent.toString()) == null) {
      ldapAdd(server, parent.toString(), null, null);
    }
    Entry entry = new Entry(parsed);
    entry.addAttribute("objectClass", "top");
    com.unboundid.ldap.sdk.RDN[] rdns = parsed.getRDNs();
    for (int i = 0; i < rdns.length; i++) {
      for (int j = 0; j < rdns[i].getAttributeNames().length; j++) {
        entry.addAttribute(rdns[i].getAttributeNames()[j], rdns[i].getAttributeValues()[j]);
      }
    }
    if (attribute != null) {
      entry.addAttribute(new Attribute(attribute, value));
    }
    if (server.getEntry(dn) != null) {
      server.delete(dn);
    }
    server.add(entry);
  }
}
