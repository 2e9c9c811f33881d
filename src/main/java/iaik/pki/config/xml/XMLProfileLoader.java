/*
 * Builds a PKI profile from an XML stream. getPKIProfile first finds a schema location, taken from
 * a system property or else from a classpath resource. It then has the inherited readDocument
 * parse the stream against that schema and queries the resulting DOM with XPath. readTrustStore
 * runs first because its result is the constructor argument of the DefaultPKIProfile; the Common
 * and Policy settings and the per-URI revocation ages are then applied as setter calls, each only
 * when its element or attribute is present. Every XPath expression is built from the namespace
 * prefix of the document's root element.
 */
package iaik.pki.config.xml;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIProfile;
import iaik.pki.config.ConfigTypes;
import iaik.pki.config.ParserException;
import iaik.pki.config.ProfileLoader;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps no instance state, so each getPKIProfile call works only on its own stream and document.
 */
public class XMLProfileLoader extends AbstractXMLLoader implements ProfileLoader {
    /**
     * Location of PKI-Schema
     */
    public static final String PKI_SCHEMA = "iaik/pki/schemas/IAIK-PKI-1.0.xsd";

    /**
     * Shared by all instances; every debug message carries the caller's transaction id, so log
     * lines can be matched to one load.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    public String getType() {
        return ConfigTypes.XML;
    }

    /**
     * Settings missing from the document are left at whatever DefaultPKIProfile holds by default.
     * A ParserException is thrown when no schema location can be found, when the OCSP hash
     * algorithm name is unknown, or when an XPath query fails.
     */
    public PKIProfile getPKIProfile(final TransactionId tid,
            final InputStream is) throws ParserException {

        // The system property takes precedence; the bundled resource is looked up only when the
        // property is unset.
        String schemaLocation = System.getProperty("pki.schemaLocation");
        if (schemaLocation != null)
            log_.debug(tid, "Ok, PKI schemaLocation found in System properties.", null);
        if (schemaLocation == null) {
            // try to find load it as resource
            final ClassLoader classLoader = XMLConfigLoader.class.getClassLoader();
            final URL schemaUrl = classLoader.getResource(PKI_SCHEMA);
            // toExternalForm turns the resource URL, for example a file or jar URL, into the
            // string form that readDocument receives.
            schemaLocation = (schemaUrl != null) ? schemaUrl.toExternalForm() : null;
            if (schemaLocation != null)
                log_.debug(tid, "Ok, PKI schemaLocation found in resources.", null);
        }

        // Both lookups failed, so parsing is refused before the stream is read.
        if (schemaLocation == null)
            throw new ParserException("PKI Configuration Schemalocation not defined. "
                    + "Define first system parameter \"pki.schemaLocation\" using System.setProperty(String, String) or via -D option of the VM.", null, "XMLProfileLoader:3");
        
        // The second argument pairs the PKI namespace with the schema location, separated by a
        // space, as in xsi:schemaLocation.
        final Document doc = readDocument(is,
                PKI_NS + " " + schemaLocation);
        try {
            // With a root prefix of "pki", root becomes "/pki:PKIProfile/" and common becomes
            // "/pki:PKIProfile/pki:Common/"; a null prefix is replaced by the empty string before
            // concatenation.
            String prefix = doc.getDocumentElement().getPrefix();
            prefix = (prefix==null) ? "" : prefix;
            String root = "/"+prefix+":PKIProfile/";
            final String common = root+(prefix+":Common/");
            final String policy = root+(prefix+":Policy/");
            Node valueNode;

            log_.debug(tid, "Reading xml profile.", null);
            // The trust store is read first because the profile constructor takes it; it is null
            // when none of the three trust store elements exists.
            final DefaultPKIProfile result =
                new DefaultPKIProfile(readTrustStore(tid, doc));
            
            valueNode = XPathAPI.selectSingleNode(doc,
                     common+(prefix+":AutoAddCertificates/@value"));
            if (valueNode!=null) {
                // The attribute is parsed twice, once for the log message and once for the setter,
                // so both see the same result.
                log_.debug(tid, "Found autoaddcertificate setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                result.setAutoAddCertificates(readBoolean(valueNode.getNodeValue()));
            }

            valueNode = XPathAPI.selectSingleNode(doc,
                    common+(prefix+":UseAuthorityInfoAccess/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found AIA setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                result.setUseAuthorityInfoAccess(readBoolean(valueNode.getNodeValue()));
            }
            
            valueNode = XPathAPI.selectSingleNode(doc,
                    common+(prefix+":GlobalMaxRevocationAge/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found global max revocation setting in xml profile with value: "+
                        readLong(valueNode.getNodeValue()), null);
                // A global age stores one value and sets the global flag.
                result.setMaxRevocationAge(readLong(valueNode.getNodeValue()));
                result.setGlobalMaxRevocationAge(true);
            } else {
                // Without a global age the per-URI ages read at the end apply, as in the plain
                // format.
                result.setGlobalMaxRevocationAge(false);
            }

            // Items are copied in document order, so the first Item becomes the first preferred
            // service.
            NodeList items = XPathAPI.selectNodeList(doc,
                    common+(prefix+":ServiceOrder/"+prefix+":Item"));
            if (items.getLength()>0) {
                final String[] service = new String[items.getLength()];
                for (int i=0; i<items.getLength(); i++)
                    service[i] =
                        items.item(i).getChildNodes().item(0).getNodeValue();
                log_.debug(tid, "Found service order in xml profile: "+
                        Arrays.asList(service), null);
                result.setPreferredServiceOrder(service);
            }

            valueNode = XPathAPI.selectSingleNode(doc,
                     common+(prefix+":OCSPRequestHashAlgorithm/@value"));
            // The name is resolved through AlgorithmID.getAlgorithmID. An unknown name stops the
            // whole load with a ParserException wrapping NoSuchAlgorithmException.
            if (valueNode!=null)
                try {
                    log_.debug(tid, "Found ocsp hash algorithm in xml profile: "+
                            valueNode.getNodeValue(), null);
                    result.setOCSPRequestHashAlgorithm(
                        AlgorithmID.getAlgorithmID(valueNode.getNodeValue()));
                } catch (NoSuchAlgorithmException e) {
                    throw new ParserException("No such algorithm.", e, "PlainProfileLoader:1");
                }
            
            valueNode = XPathAPI.selectSingleNode(doc,
                    common+(prefix+":PolicyProcessing/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found policy processing setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                // The boolean settings below all follow the same pattern: read the value
                // attribute, parse it with the inherited readBoolean, and call the setter only
                // when the attribute exists.
                result.setPolicyProcessing(readBoolean(valueNode.getNodeValue()));
            }
            
            valueNode = XPathAPI.selectSingleNode(doc,
                    common+(prefix+":NameConstraintsProcessing/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found name constraints processing setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                result.setNameConstraintsProcessing(readBoolean(valueNode.getNodeValue()));
            }
            
            valueNode = XPathAPI.selectSingleNode(doc,
                    common+(prefix+":RevocationChecking/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found revocation checking processing setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                result.setRevocationChecking(readBoolean(valueNode.getNodeValue()));
            }
            
            // Policy items are read from the Policy section instead of Common.
            items = XPathAPI.selectNodeList(doc,
                    policy+(prefix+":InitialPolicySet/"+prefix+":Item"));
            if (items.getLength()>0) {
                final String[] policies = new String[items.getLength()];
                for (int i=0; i<items.getLength(); i++)
                    policies[i] =
                        items.item(i).getChildNodes().item(0).getNodeValue();
                log_.debug(tid, "Found initial policy set in xml profile: "+
                        Arrays.asList(policies), null);
                // Copying into a HashSet collapses duplicates and drops order; two Items with the
                // same policy text yield one entry.
                result.setInitialPolicySet(
                    new HashSet<String>(Arrays.asList(policies)));
            }

            valueNode = XPathAPI.selectSingleNode(doc,
                    policy+(prefix+":InitialPolicyMappingInhibit/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found initial policy mapping inhibit setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                result.setInitialPolicyMappingInhibit(readBoolean(valueNode.getNodeValue()));
            }
            
            // The log text says inhibit, but the value is passed to setInitialExplicitPolicy.
            valueNode = XPathAPI.selectSingleNode(doc,
                    policy+(prefix+":InitialExplicitPolicy/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found initial explicit policy inhibit setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                result.setInitialExplicitPolicy(readBoolean(valueNode.getNodeValue()));
            }
            
            valueNode = XPathAPI.selectSingleNode(doc,
                    policy+(prefix+":InitialAnyPolicyInhibit/@value"));
            if (valueNode!=null) {
                log_.debug(tid, "Found initial any policy inhibit setting in xml profile with value: "+
                        readBoolean(valueNode.getNodeValue()), null);
                result.setInitialAnyPolicyInhibit(readBoolean(valueNode.getNodeValue()));
            }
            
            // max revocation ages per uri
            NodeList revocationList = XPathAPI.selectNodeList(doc,
                    root+(prefix+":MaxRevocationAge"));
            if (revocationList.getLength()>0) {
                for (int i=0; i<revocationList.getLength(); i++) {
                    final Element mr = (Element) revocationList.item(i);
                    log_.debug(tid, "Found max revocation entry in xml profile: " +
                            "uri="+mr.getAttribute("uri")+"  value="+mr.getAttribute("value"), null);
                    // A missing uri or value attribute reaches the calls below as an empty string,
                    // because DOM getAttribute returns "" for absent attributes.
                    result.setMaxRevocationAge(mr.getAttribute("uri"),
                            readLong(mr.getAttribute("value")));
                }
            }
            
            return result;
        } catch (TransformerException e) {
            throw new ParserException("Error while reading XML profile.", e, "XMLProfileLoader:0");
        }
    }
    
    /**
     * Looks for the database, directory and memory trust store elements in that order and returns
     * a profile for the first one found. If several are present, the earlier type in that order
     * wins. Returns null when none is present.
     */
    private TrustStoreProfile readTrustStore(final TransactionId tid,
            final Document doc) throws TransformerException {
        // The prefix is computed again here, the same way as in getPKIProfile, so both methods
        // build matching paths.
        String prefix = doc.getDocumentElement().getPrefix();
        prefix = (prefix==null) ? "" : prefix;

        final String root = "/"+prefix+":PKIProfile/";
        Node trusttype = XPathAPI.selectSingleNode(doc,
                    root + (prefix+":DataBaseTrustStore"));
        if (trusttype != null) {
            log_.debug(tid, "Found database truststore in xml profile.", null);
            final Element elem = (Element) trusttype;
            // The database store is given the type string "db2" and takes both its id and its uri
            // from attributes.
            return new DefaultTrustStoreProfile(elem.getAttribute("id"),
                    "db2", elem.getAttribute("uri"));
        }
        trusttype = XPathAPI.selectSingleNode(doc,
                root + (prefix+":DirectoryTrustStore"));
        if (trusttype != null) {
            log_.debug(tid, "Found directory truststore in xml profile.", null);
            final Element elem = (Element) trusttype;
            // The directory store takes both its id and its uri from attributes.
            return new DefaultTrustStoreProfile(elem.getAttribute("id"),
                    "directory", elem.getAttribute("uri"));
        }
        trusttype = XPathAPI.selectSingleNode(doc,
                root + (prefix+":MemoryTrustStore"));
        if (trusttype != null) {
            log_.debug(tid, "Found memory truststore in xml profile.", null);
            final Element elem = (Element) trusttype;
            // The memory store takes only the id; its uri is passed as null.
            return new DefaultTrustStoreProfile(elem.getAttribute("id"),
                    "memory", null);
        }
        return null;
    }

}
