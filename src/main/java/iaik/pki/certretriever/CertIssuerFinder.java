/*
 * Holds a process-wide, ordered list of CertRetriever instances and asks each in turn for a
 * certificate's issuer, returning the first non-null answer. When the class loads, a static block
 * puts one AIA retriever at position 0. Because instance_ is declared before that block,
 * getInstance() already returns the object there.
 */
package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.pki.certretriever.j15.AIARetriever;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper class for all implemented CertRetrievers. The default methods for certificate retrieval can be replaced with custom
 * CertRetriever instances.
 */

public class CertIssuerFinder implements CertRetriever {

    protected static CertIssuerFinder instance_ = new CertIssuerFinder();

    protected List retrievers_ = new ArrayList();

    static {
	// before JDK 1.5 use AIARetrieverImpl, otherwise the j15 AIARetriever
	String jdkVersion = System.getProperty("java.version");
	// Lexical comparison: "1.4.2" sorts before "1.5", while "1.8.0" and "17" sort after it.
	if(jdkVersion.compareTo("1.5") < 0){
	    getInstance().addCertRetriever(new AIARetrieverImpl(), 0);
	} else {
	    getInstance().addCertRetriever(new AIARetriever(), 0);
	}
    }

    private CertIssuerFinder() {
    }

    public static CertIssuerFinder getInstance() {
	return instance_;
    }

    public static void setCertIssuerFinder(CertIssuerFinder instance) {
	if (instance == null) {
	    throw new NullPointerException("CertIssuerFinder instance must not be null");
	}
	instance_ = instance;
    }

    public void addCertRetriever(CertRetriever cr, int pos) {

	if (cr == null ) {
	    throw new NullPointerException("Cannot register null as CertRetriever");
	}

	// Inserts at pos, shifting later entries back; pos 0 makes cr the first one asked, and a pos
	// outside 0..size throws IndexOutOfBoundsException.
	retrievers_.add(pos, cr);
    }

    public int getCertRetrieverNumber() {
	return retrievers_.size();
    }

    public CertRetriever getCertRetriever(int number) {
	return (CertRetriever) retrievers_.get(number);
    }

    /**
     * Later retrievers move up one index.
     */
    public CertRetriever removerCertRetriever(int number) {
	return (CertRetriever) retrievers_.remove(number);
    }

    /**
     * Set the timeout for downloading the certificates.
     *
     * @param timeout Value in milliseconds.
     */
    public void setTimeout(int timeout) {
	// Validated once here, then the same value is passed to every registered retriever.
	if (timeout < 0) {
	    throw new IllegalArgumentException("Timeout for downloading certificates must not be negative.");
	}

	Iterator it = retrievers_.iterator();
	while(it.hasNext()) {
	    ((CertRetriever)it.next()).setTimeout(timeout);
	}
    }


    public X509Certificate getCertificate(X509Certificate cert, TransactionId transactionId) {

	X509Certificate certificate = null;

	// Stops at the first non-null result; with an empty list, or when no retriever finds one, the
	// result is null.
	for (int i = 0; i < retrievers_.size(); i++) {
	    CertRetriever cr = getCertRetriever(i);
	    if ((certificate = cr.getCertificate(cert, transactionId)) != null) {
		return certificate;
	    }
	}

	return null;
    }

}
