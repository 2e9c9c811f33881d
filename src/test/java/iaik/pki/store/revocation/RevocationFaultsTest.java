/*
 * Fault branches of revocation checking: unusable OCSP answers and failed fetches end in a
 * RevocationStoreException (and an Unknown status), a user-given CRL with a maximum age does
 * not break the cache's freshness check, and a cached CRL that leaves the cache while a thread waits
 * for its refresh is fetched.
 */
package iaik.pki.store.revocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIModule;
import iaik.pki.TestPKI;
import iaik.pki.revocation.RevocationFixture;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.revocation.RevocationStatusUnknown;
import iaik.pki.store.cache.Cache;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.junit.Rule;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Faults of OCSP answers, fetches and cached sources.
 */
public class RevocationFaultsTest {

  @Rule
  public final RevocationFixture f_ = new RevocationFixture();

  @Test
  public void unsuccessfulOCSPAnswerGivesUnknown() throws Exception {
    byte[] tryLater = new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded();
    try {
      new OCSPRevocationSourceImpl("pki:dummy").readFrom(new ByteArrayInputStream(tryLater), null);
      fail("tryLater accepted");
    } catch (RevocationStoreException e) {
      assertEquals(OCSPRevocationSourceImpl.class.getName() + ":1", e.getUniqueId());
    }
    // the responder answers tryLater (no OCSP signer set: the POST gets the content of /ocsp)
    f_.peer_.content_.put("/ocsp", tryLater);
    X509Certificate cert = f_.cert("Later", null, f_.peer_.url("/ocsp"));
    RevocationStatus status = RevocationFixture.validate(
        f_.module(f_.config(), new String[] { "ocsp" }), cert).getRevocationStatus();
    assertEquals("ServiceUnavailable", ((RevocationStatusUnknown) status).getUnknownReason());
  }

  @Test
  public void failedFetchesAreStoreErrors() throws Exception {
    RevocationFactory factory = RevocationFactory.getInstance(null);
    // OCSP responder answering 404
    try {
      new OCSPRetriever().update(factory.createRevocationSource(f_.peer_.url("/none"), "ocsp"),
          Collections.singleton(f_.ocspRequest(f_.ca_)), null);
      fail("no error");
    } catch (RevocationStoreException e) {
      assertEquals(OCSPRetriever.class.getName() + ":3", e.getUniqueId());
    }
    // a CRL peer that accepts the connection but never answers: timeout
    ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    try {
      CRLRetriever retriever = new CRLRetriever();
      retriever.setTimeout(300);
      retriever.update(factory.createRevocationSource("http://127.0.0.1:"
          + silent.getLocalPort() + "/ca.crl", "crl"), null, null);
      fail("no timeout");
    } catch (RevocationStoreException e) {
      assertEquals(CRLRetriever.class.getName() + ":5", e.getUniqueId());
    } finally {
      silent.close();
    }
    // an LDAP entry without the CRL attribute
    InMemoryDirectoryServer ldap = TestPKI.ldap("c=AT");
    try {
      TestPKI.ldapAdd(ldap, "cn=Test CA,o=Test,c=AT", null, null);
      new CRLRetriever().update(factory.createRevocationSource("ldap://127.0.0.1:"
          + ldap.getListenPort() + "/cn=Test%20CA,o=Test,c=AT?certificateRevocationList;binary",
          "crl"), null, null);
      fail("no error");
    } catch (RevocationStoreException e) {
      assertEquals(CRLRetriever.class.getName() + ":4", e.getUniqueId());
    } finally {
      ldap.shutDown(true);
    }
  }

  @Test
  public void userCRLWithMaxAgeIsRefreshed() throws Exception {
    // a user CRL has no download time; with a maximum age it counts from its thisUpdate (an hour
    // ago), so it is stale and the distribution point's CRL is downloaded
    String dp = f_.peer_.url("/ca.crl");
    X509Certificate cert = f_.cert("Aged", dp, null);
    f_.peer_.content_.put("/ca.crl", f_.crl(new X509Certificate[] { cert }));
    X509CRL[] crls = { new X509CRL(new ByteArrayInputStream(f_.crl(new X509Certificate[0]))) };
    DefaultPKIProfile profile = f_.profile(new String[] { "crl" });
    profile.setMaxRevocationAge(60000);
    assertEquals("Invalid", RevocationFixture.status(f_.module(f_.config(), profile), cert, crls,
        null, true));
    assertEquals(1, f_.peer_.requests_.get());
  }

  @Test
  public void downloadedCRLExpiresByMaxAge() throws Exception {
    // in loose mode a cached CRL is stale once the maximum age has passed since its download
    String dp = f_.peer_.url("/ca.crl");
    X509Certificate cert = f_.cert("Aging", dp, null);
    f_.peer_.content_.put("/ca.crl", f_.crl(new X509Certificate[0]));
    DefaultPKIProfile profile = f_.profile(new String[] { "crl" });
    profile.setMaxRevocationAge(AbstractRevocationSourceStore.TOLERANCE + 500);
    PKIModule module = f_.module(f_.config(), profile);
    assertEquals("Valid", RevocationFixture.status(module, cert));
    Thread.sleep(1000);
    assertEquals("Valid", RevocationFixture.status(module, cert));
    assertEquals(2, f_.peer_.requests_.get());
  }

  @Test
  public void entryGoneWhileWaitingIsFetched() throws Exception {
    // thread 0 refreshes a stale cached CRL (a maximum age of a minute, thisUpdate an hour ago);
    // thread 1 waits for it; meanwhile the entry leaves the cache and the refresh finds nothing:
    // thread 1 fetches the CRL itself
    final String uri = f_.peer_.url("/ca.crl");
    final X509Certificate cert = f_.cert("Cached", uri, null);
    final Map map = Collections.synchronizedMap(new HashMap());
    final CountDownLatch inRefresh = new CountDownLatch(1), release = new CountDownLatch(1);
    final CRLRevocationSourceImpl crl = new CRLRevocationSourceImpl(uri);
    crl.readFrom(new ByteArrayInputStream(f_.crl(new X509Certificate[0])), null);
    map.put(uri, crl);
    final RevocationSourceStoreCache store = new RevocationSourceStoreCache(
        new RevocationSourceStoreImpl() {
          public RevocationSource getRevocationSource(String u, String type, Date date, long age,
              X509Certificate c, RevocationSource s, boolean only, Collection info,
              TransactionId tid) {
            if (inRefresh.getCount() == 0) {
              return crl;
            }
            inRefresh.countDown();
            try {
              release.await();
            } catch (InterruptedException e) {
              throw new IllegalStateException(e);
            }
            return null;
          }
        }, new Cache() {
          public Object getFromCache(Object key) { return map.get(key); }
          public void addToCache(Object key, Object value) { map.put(key, value); }
        }, null);
    final Object[] got = new Object[2];
    Thread[] threads = new Thread[2];
    for (int i = 0; i < 2; i++) {
      final int n = i;
      threads[i] = new Thread() {
        public void run() {
          try {
            got[n] = store.getRevocationSource(uri, "crl", new Date(), 60000, cert, null, false,
                null, null);
          } catch (Throwable t) {
            got[n] = t;
          }
        }
      };
    }
    threads[0].start();
    inRefresh.await();
    threads[1].start();
    while (threads[1].getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    map.clear();
    release.countDown();
    threads[0].join();
    threads[1].join();
    assertNull(got[0]);
    assertSame(crl, got[1]);
  }
}
