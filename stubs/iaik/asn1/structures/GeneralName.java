/* Stand-in for the outside toolkit: RFC 5280 GeneralName, decoded from Bouncy Castle's GeneralName. */
package iaik.asn1.structures;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * A general name. {@link #getName()} gives:
 * <ul>
 * <li>directoryName (4): a {@link Name};</li>
 * <li>rfc822Name (1), dNSName (2), URI (6): the IA5 text;</li>
 * <li>iPAddress (7): an address as text, IPv4 dotted ("10.1.2.3"), IPv6 as eight
 * lower-case hex groups without "::" compression ("2001:db8:0:0:0:0:0:1"); in a name
 * constraint (8 or 32 octets) "address/mask" in the same form, e.g.
 * "10.0.0.0/255.0.0.0" or "2001:db8:0:0:0:0:0:0/ffff:ffff:0:0:0:0:0:0";
 * other lengths "#" plus hex;</li>
 * <li>registeredID (8): the dotted OID;</li>
 * <li>otherName (0), x400Address (3), ediPartyName (5): the text form of the ASN.1 value.</li>
 * </ul>
 */
public class GeneralName {

  // ---------------------------------------------------------------------------
  // tag numbers (RFC 5280)

  /** rfc822Name tag. */
  public static final int rfc822Name = 1;
  /** dNSName tag. */
  public static final int dNSName = 2;
  /** directoryName tag. */
  public static final int directoryName = 4;
  /** uniformResourceIdentifier tag. */
  public static final int uniformResourceIdentifier = 6;
  /** iPAddress tag. */
  public static final int iPAddress = 7;
  /** registeredID tag. */
  public static final int registeredID = 8;

  private static final String[] LABELS_ = {
    "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
    "ediPartyName", "URI", "iPAddress", "registeredID"
  };

  private final int type_;
  private final Object name_;

  // ---------------------------------------------------------------------------

  /**
   * Decodes a Bouncy Castle general name.
   *
   * @throws IllegalArgumentException if the value does not fit its tag
   */
  public GeneralName(org.bouncycastle.asn1.x509.GeneralName gn) {
    type_ = gn.getTagNo();
    Object v = gn.getName();
    switch (type_) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        name_ = ((ASN1String) v).getString();
        break;
      case directoryName:
        try {
          name_ = new Name(X500Name.getInstance(v).getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
          throw new IllegalArgumentException("Bad directoryName", e);
        }
        break;
      case iPAddress:
        name_ = ipText(ASN1OctetString.getInstance(v).getOctets());
        break;
      case registeredID:
        name_ = ASN1ObjectIdentifier.getInstance(v).getId();
        break;
      default:
        name_ = String.valueOf(v);
    }
  }

  /** Returns the tag number, e.g. 6 for a URI. */
  public int getType() {
    return type_;
  }

  /** Returns the name value (see the class comment for its type). */
  public Object getName() {
    return name_;
  }

  /** Type label and value, e.g. "URI: http://x". */
  public String toString() {
    return (type_ >= 0 && type_ < LABELS_.length ? LABELS_[type_] : "type" + type_) + ": " + name_;
  }

  // ---------------------------------------------------------------------------
  // IP text form

  private static String ipText(byte[] a) {
    if (a.length == 4 || a.length == 16) {
      return addr(a, 0, a.length);
    }
    if (a.length == 8 || a.length == 32) {
      int h = a.length / 2;
      return addr(a, 0, h) + "/" + addr(a, h, h);
    }
    return "#" + iaik.utils.Util.toString(a, "");
  }

  private static String addr(byte[] a, int off, int len) {
    StringBuilder sb = new StringBuilder();
    if (len == 4) {
      for (int i = 0; i < 4; i++) {
        sb.append(i > 0 ? "." : "").append(a[off + i] & 0xff);
      }
    } else {
      for (int i = 0; i < 16; i += 2) {
        int g = ((a[off + i] & 0xff) << 8) | (a[off + i + 1] & 0xff);
        sb.append(i > 0 ? ":" : "").append(Integer.toHexString(g));
      }
    }
    return sb.toString();
  }
}
