/* Stand-in for the outside toolkit: policy qualifier (CPS URI or user notice), decoded with Bouncy Castle. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.UserNotice;

/**
 * A policy qualifier; equal by DER encoding.
 */
public class PolicyQualifierInfo {

  private final ObjectID id_;
  private final byte[] der_;
  private String cps_;
  private ASN1Object organization_;
  private ASN1Object explicitText_;
  private int[] noticeNumbers_;

  PolicyQualifierInfo(org.bouncycastle.asn1.x509.PolicyQualifierInfo pqi) {
    id_ = ObjectID.getObjectID(pqi.getPolicyQualifierId().getId());
    try {
      der_ = pqi.getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot encode policy qualifier", e);
    }
    if (id_.equals(ObjectID.id_pkix_cps)) {
      cps_ = ((ASN1String) pqi.getQualifier()).getString();
    } else if (id_.equals(ObjectID.id_pkix_unotice)) {
      UserNotice un = UserNotice.getInstance(pqi.getQualifier());
      if (un.getExplicitText() != null) {
        explicitText_ = new ASN1Object(un.getExplicitText().getString());
      }
      NoticeReference ref = un.getNoticeRef();
      if (ref != null) {
        organization_ = new ASN1Object(ref.getOrganization().getString());
        ASN1Integer[] nums = ref.getNoticeNumbers();
        noticeNumbers_ = new int[nums.length];
        for (int i = 0; i < nums.length; i++) {
          noticeNumbers_[i] = nums[i].intValueExact();
        }
      }
    }
  }

  /** Returns the qualifier id (id_pkix_cps or id_pkix_unotice, or another OID). */
  public ObjectID getPolicyQualifier() {
    return id_;
  }

  /** Returns the CPS URI, or null if this is no CPS qualifier. */
  public String getCPSuri() {
    return cps_;
  }

  /** Returns the notice reference organization (value is a String), or null. */
  public ASN1Object getOrganization() {
    return organization_;
  }

  /** Returns the notice reference numbers, or null. */
  public int[] getNoticeNumbers() {
    return noticeNumbers_ == null ? null : noticeNumbers_.clone();
  }

  /** Returns the explicit text (value is a String), or null. */
  public ASN1Object getExplicitText() {
    return explicitText_;
  }

  /** Equal when the DER encodings are equal. */
  public boolean equals(Object o) {
    return o instanceof PolicyQualifierInfo && Arrays.equals(der_, ((PolicyQualifierInfo) o).der_);
  }

  /** Hash of the DER encoding. */
  public int hashCode() {
    return Arrays.hashCode(der_);
  }
}
