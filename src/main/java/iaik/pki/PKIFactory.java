/*
 * Acts as a process-wide factory for PKI modules. configure must run successfully before
 * getPKIModule is called, and each call to configure rebuilds shared state in a fixed order:
 * certificate stores, then the cert info store, then the optional archive, then the revocation
 * source store using that archive and the timeout, then the status checker, and finally the
 * validation factory. Only a completed configure sets configured_. Every module created afterwards
 * shares the cert info store, the validation factory and the static timeout from the most recent
 * configure call.
 */
package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathconstruction.PathConstructionFactory;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveFactory;

/**
 * The PKIFactory class is the main entry point for the PKI module. It
 * configures the module and creates PKIModule instances.
 *
 */
public class PKIFactory {
  
  // ---------------------------------------------------------------------------
  //
  // Attributes
  //
  // ---------------------------------------------------------------------------
  
  /**
   * Default log.
   */
  protected static Log log_ = LogFactory.getLog ("pki");
  
  /**
   * Default connection timeout.
   */
  protected static int timeout_ = 120000;
  
  /**
   * Reference to the certInfoStore_ of the certstore module.
   */
  protected CertInfoStore certInfoStore_;
  
  /**
   * Reference to the validation factory, which is used to create the
   * ValidationModules.
   */
  protected ValidationFactory validationFactory_;
  
  /**
   * Whether the pki module already has been configured.
   */
  protected boolean configured_ = false;
  
  // ---------------------------------------------------------------------------
  //
  // Methods
  //
  // ---------------------------------------------------------------------------
  
  /**
   * Constructor.
   */
  protected PKIFactory () {}
  
  // ---------------------------------------------------------------------------
  //
  // Methods
  //
  // ---------------------------------------------------------------------------
  
  /**
   * Returns a PKIModule which can be used for validation of certificates and
   * related services.
   * 
   * @param profile
   *          The configuration is used to configure the returned module.
   * @return The configured PKIModule.
   * @throws PKIException
   *           If the PKI module has not been configured yet.
   */
  public synchronized PKIModule getPKIModule (final PKIProfile profile)
      throws PKIException {
    // A missing profile is treated as a programming error and raises NullPointerException, not
    // PKIException.
    if (profile == null) {
      throw new NullPointerException ("PKI profile must not be null.");
    }

    // The error id is the runtime class name followed by ":1", so a subclass reports its own name.
    if (!configured_) {
      throw new PKIException ("PKI module not yet configured.", null,
          new StringBuffer (this.getClass ().getName ()).append (":1")
              .toString ());
    }
    
    // Each call creates a new module, but the store and validation factory injected below are the
    // shared ones from configure.
    final PKIModule pkiModule = new PKIModuleImpl (profile);

    // Set the store.
    pkiModule.setDefaultCertInfoStore (certInfoStore_);
    // Set the path constructor.
    final CertPathConstructor pcm = PathConstructionFactory.getCertPathConstructor ();
    // The static timeout comes from the most recent configure call, or 120000 if configure has not
    // run.
    pcm.setTimeout (timeout_);
    pkiModule.setPathConstructor (pcm);
    // Set the validation factory.
    pkiModule.setValidationFactory (validationFactory_);
    
    return pkiModule;
  }
  
  // ---------------------------------------------------------------------------
  
  /**
   * Singleton.
   */
  protected static PKIFactory instance_ = null;
  
  /**
   * Returns an instance of this class.
   *
   * @return the single instance of this class.
   */
    public static PKIFactory getInstance () {
      // The instance is created lazily. The second null check inside the lock stops two threads
      // that both saw null from each creating an instance.
      if (instance_ == null) {
        synchronized (PKIFactory.class) {
	      if (instance_ == null) {
            instance_ = new PKIFactory ();
	      }
        }
      }
      return instance_;
    }
  
  // ---------------------------------------------------------------------------
  
  /**
   * Configures the PKI module with the passed configuration.
   * 
   * @param config
   *          The new configuration of the PKI module.
   * @param tid
   *          The transaction ID for this call.
   * @throws PKIException
   *           If the configuration is illegal.
   */
  public synchronized void configure (final PKIConfiguration config,
      final TransactionId tid) throws PKIException {
    log_.debug (tid, "Configuring pki module.", null);

    // The config and each required sub-configuration are checked in turn. A missing one is logged
    // and raises NullPointerException before anything that depends on it is built.
    if (config == null) {
      log_.error (tid, "Configuration must not be null.", null);
      throw new NullPointerException ("Config must not be null.");
    }
    
    final CertStoreConfiguration csCfg = config.getCertStoreConfiguration ();
    if (csCfg == null) {
      log_.error (tid, "Certstore configuration must not be null.", null);
      throw new NullPointerException ("Certstore configuration must not be null.");
    }
    final CertStoreParameters[] params = csCfg.getParameters ();
    if (params == null) {
      log_.error (tid, "Certstore parameters must not be null.", null);
      throw new NullPointerException ("Certstore parameters must not be null.");
    }
    
    // Set up the certstore(s).
    log_.debug (tid, "Setting up the certstore(s).", null);
    // An empty parameter array is accepted with only a warning, producing a cert info store with
    // no certificate stores.
    if (params.length == 0) {
      log_.warn (tid, "No certstores specified.", null);
    }
    final CertStore[] cs = new CertStore[params.length];
    for (int i = 0; i < cs.length; i++) {
      // Stores are created in parameter order, and that order is the order in which they are
      // passed to CertInfoStoreFactory.
      cs[i] = CertStoreFactory.getInstance (params[i], tid);
    }
    // Set up the cert info store(s).
    log_.debug (tid, "Setting up the cert info store(s).", null);
    // This replaces the shared store before later steps run, so a failure further down leaves the
    // new store in place while configured_ keeps its earlier value.
    certInfoStore_ = CertInfoStoreFactory.getInstance (cs);

    // Set up the archive.
    log_.debug (tid, "Setting up the archive.", null);
    final ArchiveConfiguration aCfg = config.getArchiveConfiguration ();
    Archive archive = null;
    // Archiving is optional. When getArchiveConfiguration returns null, archive stays null and is
    // passed on as null to the revocation configuration.
    if (aCfg != null) {
      ArchiveFactory.getInstance ().configure (aCfg, tid);
      archive = ArchiveFactory.getInstance ().getArchive ();
    }
    
    // Set up the revocation info object factory.
    log_.debug (tid, "Setting up the revocation source store.", null);
    final RevocationConfiguration rCfg = config.getRevocationConfiguration ();
    if (rCfg == null) {
      log_.error (tid, "Revocation configuration must not be null.", null);
      throw new NullPointerException ("Revocation configuration must not be null.");
    }
    
    // Read connection timeout attribute.
    final int timeout = config.getTimeout ();
    // The value read from the configuration is checked here because PKIConfiguration itself does
    // not constrain it. The error id ends in ":2".
    if (timeout < 0) {
      throw new PKIException (
          "Read timeout specified within PKI configuration must not be negative.",
          null, new StringBuffer (this.getClass ().getName ()).append (":2")
              .toString ());
    }
    timeout_ = timeout;

    // Do configuration of revocation source store.
    RevocationFactory.getInstance (tid).configure (rCfg, archive, timeout_, tid);

    // Set up the certificate status checking module.
    log_.debug (tid, "Setting up certificate status checking module.", null);
    // The revocation source store is only read after the configure call above, which received this
    // configuration, the archive and the timeout.
    final RevocationSourceStore rss = RevocationFactory.getInstance (tid).getRevocationSourceStore ();
    CertificateStatusCheckerFactory.getInstance ().configure (rCfg, rss);

    // Set up the certificate path validation module.
    log_.debug (tid, "Setting up certificate path validation module.", null);
    final ValidationConfiguration vCfg = config.getValidationConfiguration ();
    if (vCfg == null) {
      log_.error (tid, "Validation configuration must not be null.", null);
      throw new NullPointerException ("Validation configuration must not be null.");
    }
    // The validation factory is configured with the status checker factory configured just above,
    // so the two steps must stay in this order.
    validationFactory_ = ValidationFactory.getInstance();
    validationFactory_.configure (vCfg,
        CertificateStatusCheckerFactory.getInstance (), tid);
    
    log_.info (tid, "PKI module successfully configured.", null);
    // This flag is set only after every step above has returned. An exception anywhere earlier
    // leaves it unchanged.
    configured_ = true;
  }
  
  // ---------------------------------------------------------------------------
  
  /**
   * Returns the current CertInfoStore.
   * 
   * @return The CertInfoStore.
   * @throws PKIException
   *           If the PKI module has not been configured yet.
   */
  public synchronized CertInfoStore getCertInfoStore () throws PKIException {
    // Readiness is judged by the store field, which configure assigns part-way through, rather
    // than by configured_. The error id ends in ":3".
    if (certInfoStore_ == null) {
      throw new PKIException (
          "PKI Module not yet configured.", null,
          new StringBuffer (this.getClass ().getName ()).append (":3")
              .toString ());
    }
    return certInfoStore_;
  }
  
  // ---------------------------------------------------------------------------
  
  /**
   * Returns true if the PKI module has been configured yet.
   * 
   * @return true if the PKI module has been given a configuration.
   */
  public boolean isAlreadyConfigured () {
    return configured_;
  }
  
  // ---------------------------------------------------------------------------
}
