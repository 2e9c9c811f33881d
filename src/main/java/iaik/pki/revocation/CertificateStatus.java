/*
 * Holds the date a revocation status applies to and an optional list of revocation info objects
 * gathered while checking; subclasses supply the status code. The list is created lazily, so
 * getRevocationInfoList returns null until something has been added. Once created, it returns the
 * stored list itself rather than a copy.
 */
package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

abstract class CertificateStatus implements RevocationStatus {

    /**
     * Creates a new <code>CertificateStatus</code> instance.
     *
     * @param date a <code>Date</code> value, specifying the concerned date
     */
    protected CertificateStatus(Date date) {
        // Every status must carry a date, which toString prints after the status code.
        if (date==null) {
            throw new NullPointerException("Date mustn't be null");
        }
        date_=date;
    }

    public Date getDate() {
        return date_;
    }

    abstract public String getStatusCode();
    
    public Collection getRevocationInfoList() {
        return revocationInfoList_;
    }

    public void addRevocationInfo(RevocationInfo info) {
        // Null entries are dropped rather than stored, and they do not create the list.
        if (info!=null) {
            if (revocationInfoList_==null) {
                revocationInfoList_=new ArrayList(1);
            }
            revocationInfoList_.add(info);
        }
    }

    public void addRevocationInfos(Collection info) {
        if (info!=null && !info.isEmpty()) {
            if (revocationInfoList_==null) {
                // Sized to the incoming collection plus one, so the first addAll fits without the
                // list growing.
                revocationInfoList_=new ArrayList(info.size()+1);
            }
            revocationInfoList_.addAll(info);
        }
    }
    

    public String toString() {
        StringBuffer sb= new StringBuffer();
        sb.append(getStatusCode()).append(" at ").append(date_);
        return sb.toString();
    }

    protected Date date_;

    protected Collection revocationInfoList_;
}
