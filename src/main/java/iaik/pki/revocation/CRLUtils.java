/*
 * Reads the CRL distribution points extension of an X.509 certificate and selects entries from it.
 * getCRLDistributionPoints returns every entry, or a shared empty enumeration when the extension
 * is absent, so callers never get null from it. getCRLDistributionPoint picks the first entry that
 * has no reason flags or whose flags cover the given reason code. coversReasonCode applies the
 * same bit mapping to a single pair of values. Both lookups pass on X509ExtensionInitException
 * from reading the extension.
 */
package iaik.pki.revocation;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistPointsSyntax;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.Enumeration;

/**
 * Util functions for CRL extensions
 */
public class CRLUtils {
    /**
     * Protected, so instances can be made only within the package or by subclasses; the static
     * helpers are used directly.
     */
    protected CRLUtils() { }
    
    /**
     * Stateless, so one instance is shared by every call. nextElement returns null instead of
     * throwing, so callers must check hasMoreElements first.
     */
    protected static final Enumeration EMPTY_ENUMERATION = new Enumeration() {
        public boolean hasMoreElements() {
            return false;
        }

        public Object nextElement() {
            return null;
        }
    };
    
    /**
     * Get CRL distribution points as an Enumeration over
     * iaik.asn1.structures.DistributionPoint objects
     */
    public static Enumeration getCRLDistributionPoints(X509Certificate cert)
    throws X509ExtensionInitException {
        CRLDistributionPoints ext=(CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
        Enumeration result;
        if(ext!=null) {
            result = ((CRLDistPointsSyntax) ext).getDistributionPoints();
        } else {
            result = EMPTY_ENUMERATION;
        }
        return result;
    }

    /**
     * Find suitable CRL Distribution point.
     * Look through CRL distribution point extensions and return first, which
     * has a reason flag, which corresponds to given reason code or does not
     * contain any reason flag at all.
     * @param reasonCode CRL reason code for the certificate (1 to 6).
     */
    public static iaik.asn1.structures.DistributionPoint getCRLDistributionPoint
            (X509Certificate cert, int reasonCode)
    throws X509ExtensionInitException {
        // Stays null when the extension is absent or no entry matches, so callers must handle a
        // null result.
        iaik.asn1.structures.DistributionPoint result=null;
        CRLDistributionPoints ext=(CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
        if(ext!=null) {
            // Entries are examined in certificate order, and the first entry that is flagless or
            // matching wins.
            for(Enumeration e=((CRLDistPointsSyntax) ext).getDistributionPoints(); e.hasMoreElements(); ) {
                 iaik.asn1.structures.DistributionPoint current=(iaik.asn1.structures.DistributionPoint) e.nextElement();
                 // If no reason flags set: no need to check additionally
                 int reasonFlags =current.getReasonFlags();
                 // A value of -1 or 0 is treated as carrying no reason flags, so the entry serves
                 // every reason code, even one outside 1 to 6.
                 if (reasonFlags==-1 || reasonFlags==0) {
                     result = current;
                     break;
                 }
                 // reason flag bit 0x02 corresponds to reason code 1, up to bit 0x40 for code 6
                 if (
                         ((reasonFlags & 0x02)!=0
                           && reasonCode==1) ||
                         ((reasonFlags & 0x04)!=0
                           && reasonCode==2) ||
                         ((reasonFlags & 0x08)!=0
                           && reasonCode==3) ||
                         ((reasonFlags & 0x10)!=0
                           && reasonCode==4) ||
                         ((reasonFlags & 0x20)!=0
                           && reasonCode==5) ||
                         ((reasonFlags & 0x40)!=0
                           && reasonCode==6)
                       ) {
                     // Example: flags 0x06 with reason code 2 have bit 0x04 set, so this entry is
                     // chosen. With reason code 3, no condition holds and the loop moves on to the
                     // next entry.
                     result = current;
                     break;
                 }
            }
        }
        return result;
    }

    /**
     * Checks whether the given reason flags of a distribution point cover
     * the given reason code.
     * @param reasonFlags the reason flags of the distribution point
     * @param reasonCode the reason code to check (0 to 6)
     */
    public static boolean coversReasonCode(int reasonFlags, int reasonCode) {
        // Stays false for reason codes outside 0 to 6, since no case matches them.
        boolean ret=false;
        switch(reasonCode) {
            case 0:
                // Code 0 does not test a bit. It is covered only when the point has no reason
                // flags (-1 or 0), so flags 0x02 do not cover code 0.
                ret=((reasonFlags==-1) || reasonFlags==0);
                break;
            case 1:
                // Code n tests the bit 1 shifted left by n; for example, code 4 tests 0x10. Unlike
                // getCRLDistributionPoint, flags of -1 or 0 cover only code 0 here, not codes 1 to
                // 6.
                ret=((reasonFlags & 0x02)!=0);
                break;
            case 2:
                ret=((reasonFlags & 0x04)!=0);
                break;
            case 3:
                ret=((reasonFlags & 0x08)!=0);
                break;
            case 4:
                ret=((reasonFlags & 0x10)!=0);
                break;
            case 5:
                ret=((reasonFlags & 0x20)!=0);
                break;
            case 6:
                ret=((reasonFlags & 0x40)!=0);
                break;
        }
        return ret;
    }
}
