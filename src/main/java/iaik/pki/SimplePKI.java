package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.config.ConfigTypes;
import iaik.pki.config.ConfigurationFactory;
import iaik.pki.config.ParserException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *
 * A simplified PKI interface for certificate validation which should be sufficient for basic validations.
 */

public class SimplePKI {

    protected PKIProfile profile_ = null;

    /**
     * Static, so every instance and the static validation calls share the last configuration set
     * by any constructor or setter.
     */
    protected static PKIConfiguration configuration_ = null;

    /**
     * Instance validations hold the read lock, the static calls the write lock while they swap the
     * factory configuration, so an instance never validates with the static calls' configuration.
     */
    private static final ReentrantReadWriteLock swap_ = new ReentrantReadWriteLock();

    protected TransactionId tid_ = null;

    /**
     * Create the SimplePKI object with an empty CertStore configuration.
     *
     * @param tid TransactionId for the SimplePKI
     */
    public SimplePKI(TransactionId tid) throws PKIException {
	tid_ = tid;
	// The configuration has no cert stores, so validation depends on a profile set later through
	// setProfile.
	configuration_ = new DefaultPKIConfiguration(new CertStoreParameters[] {});
	Configurator.init(configuration_, new DefaultLoggerConfig(), tid_);
    }

    /**
     * Configure the PKI from a configuration file of the given type.
     *
     *
     * @param configFile file containing the configuration
     */
    public SimplePKI(TransactionId tid, File configFile, String type) throws PKIException {
        tid_ = tid;
	FileInputStream is = null;
	try {
	    // Any failure, including a missing file or a parse error, is wrapped with code "PKI:0".
	    is = new FileInputStream(configFile);
	    configuration_ = ConfigurationFactory.getPKIConfiguration(tid_, type, is);
	    Configurator.init(configuration_, new DefaultLoggerConfig(), tid_);
	} catch (Exception e) {
	    throw new PKIException(e.getMessage(), e, "PKI:0");
	} finally {
	    close(is);
	}
    }

    /**
     * Null is checked only after tid_ is assigned, so a rejected call still leaves tid_ set on the
     * partly built object.
     */
    public SimplePKI(TransactionId tid, PKIConfiguration configuration) throws PKIException {
        tid_ = tid;
	if (configuration == null) {
	    throw new NullPointerException("Configuration must not be null.");
	}
	configuration_ = configuration;
	Configurator.init(configuration_, new DefaultLoggerConfig(), tid_);
    }

    /**
     * Unlike the constructors, this reconfigures the existing factory rather than calling
     * Configurator.init. Exceptions other than ParserException and FileNotFoundException pass
     * through unwrapped.
     */
    public void setConfiguration(File configFile, String type) throws PKIException {

	FileInputStream is = null;
	try {
	    // The static configuration_ is replaced before configure runs, so a failing configure
	    // still leaves the new value in place for later static calls.
	    is = new FileInputStream(configFile);
	    configuration_ = ConfigurationFactory.getPKIConfiguration(tid_, type, is);
	    PKIFactory.getInstance().configure(configuration_, tid_);
	} catch (ParserException e) {
	    throw new PKIException("Error while loading configuration file.", e, "PKI:1");
	} catch (FileNotFoundException fnfe) {
	    throw new PKIException("Error while loading configuration file.", fnfe, "PKI:2");
	} finally {
	    close(is);
	}
    }

    public void setConfiguration(PKIConfiguration configuration) throws PKIException {
	if (configuration == null) {
	    throw new NullPointerException("Configuration must not be null.");
	}
	configuration_ = configuration;
	PKIFactory.getInstance().configure(configuration_, tid_);
    }

    /**
     * Set and initialize the PKIProfile which defines the behavior of the PKI.
     *
     *
     * @param profile PKIProfile
     */
    public void setProfile(PKIProfile profile) {
	if (profile == null) {
	    throw new NullPointerException("Profile must not be null.");
	}
	profile_ = profile;
    }

    /**
     * Set and initialize the PKIProfile which defines the behavior of the PKI.
     *
     *
     * @param profileFile file containing the PKIProfile
     */
    public void setProfile(File profileFile, String type) throws PKIException {
	FileInputStream is = null;
	try {
	    is = new FileInputStream(profileFile);
	    profile_ = ConfigurationFactory.getPKIProfile(tid_, type, is);
	} catch (ParserException e) {
	    throw new PKIException("Error while loading profile file.", e, "PKI:3");
	} catch (FileNotFoundException fnfe) {
	    throw new PKIException("Error while loading profile file.", fnfe, "PKI:4");
	} finally {
	    close(is);
	}
    }

    /**
     * Closes a configuration or profile stream, if it was opened; a failing close loses nothing
     * that was read.
     */
    private static void close(FileInputStream is) {
	if (is != null) {
	    try {
		is.close();
	    } catch (IOException e) {
		// the content has already been read
	    }
	}
    }

    /**
     * Start the validation routine.
     *
     * @param date The notBefore and notAfter the dates are checked for this point in time.
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     * @param eeCertUsage If the cert is an ee-cert the usage can be given in this parameter. If you don't want to check for an
     * ee-cert usage pass null.
     *
     * @return The PKIResult object indicates if the check was successful and gives the possiblity to access some information.
     */
    public PKIResult validateCertificate(Date date, X509Certificate[] intermediateCerts, X509Certificate cert,
					 boolean[] eeCertUsage)
	throws PKIException {

	// Code "PKI:4" is also used by setProfile for a missing profile file, so callers cannot tell
	// the two cases apart by code.
	if (profile_ == null) {
            throw new PKIException("Profile must not be null. Cannot validate without a trust-store.", null, "PKI:4");
	}

	// A module is fetched for each call from the factory's current configuration; the read lock
	// keeps a concurrent static call from swapping it until the validation is done.
	swap_.readLock().lock();
	try {
	    PKIModule module = PKIFactory.getInstance().getPKIModule(profile_);
	    return module.validateCertificate(date, cert, intermediateCerts, eeCertUsage, tid_);
	} finally {
	    swap_.readLock().unlock();
	}
    }

    /**
     * Start the validation routine.
     *
     * @param date The notBefore and notAfter the dates are checked for this point in time.
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     * @param eeCertUsage If the cert is an ee-cert the usage can be given in this parameter. If you don't want to check for an
     * ee-cert usage pass null.
     *
     * @return Boolean indicating if the certificate is valid
     */
    public boolean isCertificateValid(Date date, X509Certificate[] intermediateCerts, X509Certificate cert,
				      boolean[] eeCertUsage)
	throws PKIException {

	// Any PKIException from validation propagates; false means only that the validation ran and
	// did not accept the certificate.
	return validateCertificate(date, intermediateCerts, cert, eeCertUsage).isCertificateValid();

    }



    /**
     * Validate the certificate for the current date without checking the ee-cert usage.
     *
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     *
     * @return The PKIResult object indicates if the check was successful and gives the possiblity to access some information.
     */
    public PKIResult validateCertificate(X509Certificate[] intermediateCerts, X509Certificate cert)
	throws PKIException {

	// Passes null for eeCertUsage, so no usage check is made.
	return validateCertificate(new Date(), intermediateCerts, cert, null);

    }

    /**
     * Validate the certificate for the current date without checking the ee-cert usage.
     *
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     *
     * @return Boolean indicating if the certificate is valid
     */
	public boolean isCertificateValid(X509Certificate[] intermediateCerts, X509Certificate cert)
	throws PKIException {

	return validateCertificate(new Date(), intermediateCerts, cert, null).isCertificateValid();
    }


    /**
     * Simplest static call of the certificate validation.
     *
     * @param date The time for which the notBefore and notAfter dates are checked.
     * @param trustedAnchors Trusted certificates. Easier than long passing through a trust store.
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     * @param eeCertUsage If the cert is an ee-cert the usage can be given in this parameter. If you don't want to check for an
     * ee-cert usage pass null.
     *
     * @return The PKIResult object indicates if the check was successful and gives the possiblity to access some information.
     */
    public static PKIResult validateCertificate(TransactionId tid, Date date, X509Certificate[] trustedAnchors,
						X509Certificate[] intermediateCerts, X509Certificate cert, boolean[] eeCertUsage)
	throws PKIException {

	swap_.writeLock().lock();
	try {
	    // create certstore
	    CertStoreParameters memoryParams = new GenericCertStoreParameters("cs-01", false, CertStoreTypes.MEMORY);
	    PKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] {memoryParams});

	    // The first use in the process must go through Configurator.init; later uses only swap the
	    // factory configuration.
	    if (!Configurator.isConfigured()) {
		Configurator.init(config, new DefaultLoggerConfig(), tid);
	    } else {
		PKIFactory.getInstance().configure(config, tid);
	    }

	    // The same "ts-01" identifier is used on every call and TrustStoreFactory keeps one store
	    // per identifier, so given anchors replace what earlier calls left there.
	    TrustStoreProfile tsProfile = new DefaultTrustStoreProfile("ts-01", "memory", null);
	    TrustStore tStore = TrustStoreFactory.getInstance(tsProfile, tid);

	    // A null anchor array is allowed and adds nothing, so validation then relies only on what
	    // the stores already hold.
	    if (trustedAnchors != null) {
		Object[] earlier = tStore.getTrustedCertificates(tid).toArray();
		for (int i = 0; i < earlier.length; i++) {
		    tStore.removeCertificate((X509Certificate) earlier[i], tid);
		}
		for (int i = 0; i < trustedAnchors.length; i++) {
		    tStore.addCertificate(trustedAnchors[i], tid);
		    // add certificate to write-through cs
		    PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(tid).storeCertificate(trustedAnchors[i],tid);
		}
	    }

	    PKIProfile profile = new DefaultPKIProfile(tsProfile);
	    PKIModule module = PKIFactory.getInstance().getPKIModule(profile);
	    return module.validateCertificate(date, cert, intermediateCerts, eeCertUsage, tid);
	} finally {
	    try {
		// restore the instance configuration, if one was set
		if (configuration_ != null) {
		    PKIFactory.getInstance().configure(configuration_, tid);
		}
	    } finally {
		swap_.writeLock().unlock();
	    }
	}
    }

    /**
     * Simplest static call of the certificate validation.
     *
     * @param date The time for which the notBefore and notAfter dates are checked.
     * @param trustedAnchors Trusted certificates. Easier than long passing through a trust store.
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     * @param eeCertUsage If the cert is an ee-cert the usage can be given in this parameter. If you don't want to check for an
     * ee-cert usage pass null.
     *
     * @return Boolean indicating if the certificate is valid
     */
    public static boolean isCertificateValid(TransactionId tid, Date date, X509Certificate[] trustedAnchors,
						X509Certificate[] intermediateCerts, X509Certificate cert, boolean[] eeCertUsage)
	throws PKIException {

	// The temporary configuration has already been restored by the time the result is read.
	return validateCertificate(tid, date, trustedAnchors, intermediateCerts, cert, eeCertUsage).isCertificateValid();
    }


    /**
     * Simplest static call of the certificate validation for the current date without checking the ee-cert usage.
     *
     * @param trustedAnchors Trusted certificates. Easier than long passing through a trust store.
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     *
     * @return The PKIResult object indicates if the check was successful and gives the possiblity to access some information.
     */
    public static PKIResult validateCertificate(TransactionId tid, X509Certificate[] trustedAnchors,
						X509Certificate[] intermediateCerts, X509Certificate cert)
	throws PKIException {
	return validateCertificate(tid, new Date(), trustedAnchors, intermediateCerts, cert, null);
    }

    /**
     * Simplest static call of the certificate validation for the current date without checking the ee-cert usage.
     *
     * @param trustedAnchors Trusted certificates. Easier than long passing through a trust store.
     * @param intermediateCerts The crl and ocsp signing certificate can be passed when the responses are given. Further is might
     * be necessary when an ee-cert or crl cert has to be checked and does not lead back to the trust anchor.
     * @param cert The primary item to check. This can be an ee-cert or a crl cert.
     *
     * @return Boolean indicating if the certificate is valid
     */
    public static boolean isCertificateValid(TransactionId tid, X509Certificate[] trustedAnchors,
						X509Certificate[] intermediateCerts, X509Certificate cert)
	throws PKIException {
	return validateCertificate(tid, trustedAnchors, intermediateCerts, cert).isCertificateValid();
    }


    // ----------------------------------------------------------------------------
    // commandline entry point
    // ----------------------------------------------------------------------------

    /**
     * Validates a certificate from the command line:
     * <code>SimplePKI &lt;configuration file&gt; &lt;profile file&gt; &lt;certificate file&gt; [&lt;intermediate CA file&gt; ...]</code>.
     * Files ending in ".xml" are read as XML, all others in the plain format. Prints whether the
     * certificate is valid and the result; exits with 0 if it is valid, 1 if not, and 2 on wrong
     * arguments or an error.
     *
     * @param args the file names
     */
    public static void main(String[] args) {
	if (args.length < 3) {
	    printUsage();
	    System.exit(2);
	}
	PKIResult result = null;
	try {
	    SimplePKI pki = new SimplePKI(null, new File(args[0]), fileType(args[0]));
	    pki.setProfile(new File(args[1]), fileType(args[1]));
	    X509Certificate[] cas = new X509Certificate[args.length - 3];
	    for (int i = 0; i < cas.length; i++) {
		cas[i] = readCertificate(args[i + 3]);
	    }
	    result = pki.validateCertificate(cas, readCertificate(args[2]));
	} catch (Exception e) {
	    System.err.println("Error: " + e.getMessage());
	    printUsage();
	    System.exit(2);
	}
	System.out.println(result.isCertificateValid() ? "Certificate is valid." : "Certificate is not valid.");
	System.out.println(result);
	System.exit(result.isCertificateValid() ? 0 : 1);
    }

    /**
     * The configuration type of a file: "xml" for names ending in ".xml", else "plain".
     */
    private static String fileType(String fileName) {
	return fileName.toLowerCase().endsWith(".xml") ? ConfigTypes.XML : ConfigTypes.PLAIN;
    }

    /**
     * Reads a certificate (DER or PEM) from a file.
     */
    private static X509Certificate readCertificate(String fileName) throws Exception {
	FileInputStream is = new FileInputStream(fileName);
	try {
	    return new X509Certificate(is);
	} finally {
	    is.close();
	}
    }

    private static void printUsage() {
	System.err.println("Usage: SimplePKI <configuration file> <profile file> <certificate file> [<intermediate CA file> ...]");
	System.err.println("  Files ending in .xml are read as XML, all others in the plain format.");
	System.err.println("  Exit code: 0 valid, 1 not valid, 2 wrong arguments or error.");
    }


}
