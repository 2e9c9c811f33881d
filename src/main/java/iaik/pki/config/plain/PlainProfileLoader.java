/*
 * Builds a PKI profile from a plain, sectioned text configuration. getPKIProfile parses the stream
 * once with PlainReader and picks a trust-store profile from the store sections. It wraps that
 * store in a DefaultPKIProfile, then copies optional settings onto it from the Common and Policy
 * sections and from every MaxRevocationAge section. Settings are applied only when their key or
 * value is present, so a missing entry leaves the profile's own default in place; the one
 * exception is the global revocation-age flag. readTrustStore and addMaxRevocationAge are
 * stateless helpers that each read keys from a single section.
 */
package iaik.pki.config.plain;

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
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

public class PlainProfileLoader extends AbstractPlainLoader implements ProfileLoader {

    /**
     * Static and shared by every instance and by the static helpers; each message goes to the
     * "pki" logger together with the caller's transaction id.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /*
     * (non-Javadoc)
     * @see iaik.pki.config.ProfileLoader#getType()
     */
    public String getType() {
        return ConfigTypes.PLAIN;
    }

    /*
     * (non-Javadoc)
     * @see iaik.pki.config.ProfileLoader#getPKIProfile(iaik.logging.TransactionId, java.io.InputStream)
     */
    public PKIProfile getPKIProfile(TransactionId tid, InputStream is) throws ParserException {
        log_.debug(tid, "Reading Plain PKI profile", null);
        // The whole stream is parsed here, so a null stream or a read error becomes a
        // ParserException before any section is looked at.
        PlainReader reader = new PlainReader(is);
        TrustStoreProfile tsProfile = null;
        // The three store sections are checked in a fixed order, and each one found overwrites
        // tsProfile. If several are present, the memory store wins over the directory store, which
        // wins over the data-base store. Section names match case-insensitively.
        Section dbTrustStoreSection = reader.getSection("DataBaseTrustStore");
        if (dbTrustStoreSection != null) {
            log_.debug(tid, "Found data-base trust-store and set into profile.", null);
            tsProfile = readTrustStore(dbTrustStoreSection, "db2");
        }
        Section dirTrustStoreSection = reader.getSection("DirectoryTrustStore");
        if (dirTrustStoreSection != null) {
            log_.debug(tid, "Found directory trust-store and set into profile.", null);
            tsProfile = readTrustStore(dirTrustStoreSection, "directory");
        }
        Section memoryTrustStoreSection = reader.getSection("MemoryTrustStore");
        if (memoryTrustStoreSection != null) {
            // A memory store needs only an id and is built with a null location, unlike the stores
            // built by readTrustStore.
            String id = AbstractPlainLoader.readString(memoryTrustStoreSection, "id", false);
            log_.debug(tid, "Found memory trust-store and set into profile.", null);
            tsProfile = new DefaultTrustStoreProfile(id, "memory", null);
        }
        // At least one store section must be present, because DefaultPKIProfile is built around
        // the chosen trust-store profile.
        if (tsProfile == null) {
            throw new ParserException("No trust-store specified.", null, "PlainFrofileLoader:0");
        }
        DefaultPKIProfile profile = new DefaultPKIProfile(tsProfile);
        Section commonSection = reader.getSection("Common");
        if (commonSection != null) {
            // Each Common flag is read first and applied only if the key itself exists, so the
            // profile keeps its default when the key is missing. Key names match case-sensitively,
            // unlike section names.
            boolean autoAddCertificates = AbstractPlainLoader.readBoolean(commonSection, "autoAddCertificates", true);
            if (commonSection.getParameter("autoAddCertificates") != null) {
                log_.debug(tid,"Found auto-add-certs paramter in plain profile: " + autoAddCertificates, null);
                profile.setAutoAddCertificates(autoAddCertificates);
            }
            boolean authorityInfoAccess = AbstractPlainLoader.readBoolean(commonSection, "useAuthorityInfoAccess", true);
            if (commonSection.getParameter("useAuthorityInfoAccess") != null) {
                log_.debug(tid,"Found AIA paramter in plain profile: " + authorityInfoAccess, null);
                profile.setUseAuthorityInfoAccess(authorityInfoAccess);
            }
            long maxRevocationAge = AbstractPlainLoader.readLong(commonSection, "maxRevocationAge", true);
            // Unlike the other settings, this one also writes when the key is absent: a missing
            // maxRevocationAge sets the global flag to false. That only happens when a Common
            // section exists at all.
            if (commonSection.getParameter("maxRevocationAge") != null) {
                log_.debug(tid,"Found global max revocation age paramter in plain profile: " + maxRevocationAge, null);
                profile.setGlobalMaxRevocationAge(true);
                profile.setMaxRevocationAge(maxRevocationAge);
            } else {
                profile.setGlobalMaxRevocationAge(false);
            }
            // Services are comma separated, e.g. "a,b" gives ["a","b"]; tokens are not
            // trimmed, so spaces after commas stay in the names and empty entries are dropped.
            String serviceOrder = AbstractPlainLoader.readString(commonSection, "serviceOrder", true);
            if (serviceOrder != null) {
                StringTokenizer tokenizer = new StringTokenizer(serviceOrder, ",");
                Vector serVec = new Vector();
                while (tokenizer.hasMoreElements()) {
                    serVec.addElement(tokenizer.nextElement());
                }
                String[] services = new String[serVec.size()];
                serVec.copyInto(services);
                log_.debug(tid, "Found service order paramter in plain profile: " + Arrays.asList(services), null);
                profile.setPreferredServiceOrder(services);
            }
            String ocspRequestHashAlgorithm = AbstractPlainLoader.readString(commonSection, "ocspRequestHashAlgorithm", true);
            if (ocspRequestHashAlgorithm != null) {
                try {
                    log_.debug(tid, "Found ocsp hash paramter in plain profile: " + ocspRequestHashAlgorithm, null);
                    // The value is an algorithm name resolved by AlgorithmID. An unknown name
                    // aborts the whole load with a ParserException that wraps the
                    // NoSuchAlgorithmException.
                    profile.setOCSPRequestHashAlgorithm(AlgorithmID.getAlgorithmID(ocspRequestHashAlgorithm));
                } catch (NoSuchAlgorithmException e) {
                    throw new ParserException("No such algorithm.", e, "PlainProfileLoader:1");
                }
            }
            boolean policyProcessing = AbstractPlainLoader.readBoolean(commonSection, "policyProcessing", true);
            if (commonSection.getParameter("policyProcessing") != null) {
                log_.debug(tid,"Found enable policy processing paramter in plain profile: " + policyProcessing, null);
                profile.setPolicyProcessing(policyProcessing);
            }
            boolean nameConstraintsProcessing = AbstractPlainLoader.readBoolean(commonSection, "nameConstraintsProcessing", true);
            if (commonSection.getParameter("nameConstraintsProcessing") != null) {
                log_.debug(tid,"Found enable name-constraints processing paramter in plain profile: " + 
                                nameConstraintsProcessing, null);
                profile.setNameConstraintsProcessing(nameConstraintsProcessing);
            }
            boolean revocationChecking = AbstractPlainLoader.readBoolean(commonSection, "revocationChecking", true);
            if (commonSection.getParameter("revocationChecking") != null) {
                log_.debug(tid,"Found enable revocation checking paramter in plain profile: " + 
                                revocationChecking, null);
                profile.setRevocationChecking(revocationChecking);
            }
        }
        Section policySection = reader.getSection("Policy");
        if (policySection != null) {
            String initialPolicySet = AbstractPlainLoader.readString(policySection, "initialPolicySet", true);
            System.out.println("policyset: " + initialPolicySet);
            if (initialPolicySet != null) {
                // Identifiers are split on single spaces only, so "1.2.3 4.5.6" gives two entries
                // while tabs stay inside tokens. Repeated identifiers collapse into one entry in
                // the HashSet.
                StringTokenizer tokenizer = new StringTokenizer(initialPolicySet, " ");
                Vector polVec = new Vector();
                while (tokenizer.hasMoreElements()) {
                    polVec.addElement(tokenizer.nextElement());
                }
                String[] polIds = new String[polVec.size()];
                polVec.copyInto(polIds);
                log_.debug(tid, "Found initial policy set paramter in plain profile: " + Arrays.asList(polIds), null);
                profile.setInitialPolicySet(new HashSet(Arrays.asList(polIds)));
            }
            // The three Policy flags follow the same present-only pattern as the Common flags.
            boolean initialPolicyMappingInhibit = AbstractPlainLoader.readBoolean(policySection, "initialPolicyMappingInhibit", true);
            if (policySection.getParameter("initialPolicyMappingInhibit") != null) {
                log_.debug(tid, "Found initial policy mapping inhibit paramter in plain profile: " + 
                                initialPolicyMappingInhibit, null);
                profile.setInitialPolicyMappingInhibit(initialPolicyMappingInhibit);
            }
            
            boolean initialExplicitPolicy = AbstractPlainLoader.readBoolean(policySection, "initialExplicitPolicy", true);
            if (policySection.getParameter("initialExplicitPolicy") != null) {
                log_.debug(tid, "Found initial explicit policy paramter in plain profile: " + 
                                initialExplicitPolicy, null);
                profile.setInitialExplicitPolicy(initialExplicitPolicy);
            }
            
            boolean initialAnyPolicyInhibit = AbstractPlainLoader.readBoolean(policySection, "initialAnyPolicyInhibit", true);
            if (policySection.getParameter("initialAnyPolicyInhibit") != null) {
                log_.debug(tid, "Found initial any policy inhibit paramter in plain profile: " + 
                                initialAnyPolicyInhibit, null);
                profile.setInitialAnyPolicyInhibit(initialAnyPolicyInhibit);
            }
        }
        // Every MaxRevocationAge section is applied in file order. When there are none,
        // getSections returns an empty array and the loop does nothing.
        Section[]revocationSections = reader.getSections("MaxRevocationAge");
        for(int i = 0; i < revocationSections.length; i ++) {
            addMaxRevocationAge(tid, revocationSections[i], profile);
        }
        return profile;
    }

    /**
     * Reads uri and value from one section and registers that value on the profile as the maximum
     * revocation age for that uri. Errors from the read helpers propagate as ParserException and
     * stop the load.
     */
    private static void addMaxRevocationAge(TransactionId tid, Section section, DefaultPKIProfile profile) throws ParserException {
        String uri = AbstractPlainLoader.readString(section, "uri", false);
        long value = AbstractPlainLoader.readLong(section, "value", false);
        log_.debug(tid, "Adding max revocation age in plain profile: uri="+uri+"  value="+value, null);
        profile.setMaxRevocationAge(uri, value);
    }

    /**
     * Reads id and uri from the section and pairs them with the fixed store kind passed by the
     * caller, "db2" or "directory".
     */
    private static TrustStoreProfile readTrustStore(Section section, String type) 
            throws ParserException {
        String id = AbstractPlainLoader.readString(section, "id", false);
        String url = AbstractPlainLoader.readString(section, "uri", false);
        return new DefaultTrustStoreProfile(id, type, url);
    }
}
