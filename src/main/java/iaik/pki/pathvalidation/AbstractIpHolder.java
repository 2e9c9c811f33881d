/*
 * An IP address with a subnet mask, parsed from the text "address/mask" of an iPAddress name
 * constraint or subject alternative name, as PermittedSubtrees compares them: equal masks, equal
 * addresses, which net is narrower, and whether one net lies inside another. Ipv4Holder and
 * Ipv6Holder parse the two address families; an address without mask gets the full mask.
 */
package iaik.pki.pathvalidation;

/**
 * An IP address and subnet mask.
 */
abstract class AbstractIpHolder {

  /** The address bytes, or null if the text is no address of this holder's family. */
  protected byte[] ip_;

  /** The mask bytes, or null if the text is no address of this holder's family. */
  protected byte[] mask_;

  /**
   * Constructor; does not throw on text of the other address family (the holder is then not
   * valid).
   *
   * @param text "address/mask" in the format of GeneralName.getName() for iPAddress names, or
   *          an address alone
   */
  protected AbstractIpHolder(String text) {
    int slash = text.indexOf('/');
    byte[] ip = parseAddress(slash < 0 ? text : text.substring(0, slash));
    byte[] mask;
    if (slash < 0) {
      mask = (ip == null) ? null : new byte[ip.length];
      for (int i = 0; mask != null && i < mask.length; i++) {
        mask[i] = (byte) 0xff;
      }
    } else {
      mask = parseAddress(text.substring(slash + 1));
    }
    if (ip != null && mask != null && ip.length == mask.length) {
      ip_ = ip;
      mask_ = mask;
    }
  }

  /**
   * Parses one address of this holder's family.
   *
   * @param text the address text
   * @return the address bytes, or null if the text is no address of this family
   */
  protected abstract byte[] parseAddress(String text);

  /**
   * Parses the parts of an address, each a number of the given radix and maximum.
   *
   * @param parts the parts
   * @param count the number of parts the address must have
   * @param radix 10 or 16
   * @param bytesPerPart 1 or 2
   * @return the bytes, or null if the parts do not fit
   */
  protected static byte[] parseParts(String[] parts, int count, int radix, int bytesPerPart) {
    if (parts.length != count) {
      return null;
    }
    byte[] result = new byte[count * bytesPerPart];
    int max = (bytesPerPart == 1) ? 0xff : 0xffff;
    for (int i = 0; i < count; i++) {
      String part = parts[i];
      if (part.length() == 0 || part.length() > ((radix == 10) ? 3 : 4)) {
        return null;
      }
      int value;
      try {
        value = Integer.parseInt(part, radix);
      } catch (NumberFormatException e) {
        return null;
      }
      if (value < 0 || value > max || part.startsWith("+") || part.startsWith("-")) {
        return null;
      }
      if (bytesPerPart == 2) {
        result[2 * i] = (byte) (value >> 8);
      }
      result[bytesPerPart * i + bytesPerPart - 1] = (byte) value;
    }
    return result;
  }

  /**
   * Tells whether the text was a valid IPv4 address with mask.
   *
   * @return true for a valid IPv4 address
   */
  boolean isValidIpv4Address() {
    return ip_ != null && ip_.length == 4;
  }

  /**
   * Tells whether both holders are valid and of the same family.
   *
   * @param other the other holder
   * @return true if both can be compared
   */
  private boolean comparable(AbstractIpHolder other) {
    return ip_ != null && other.ip_ != null && ip_.length == other.ip_.length;
  }

  /**
   * Tells whether both masks are equal.
   *
   * @param other the other holder
   * @return true if the masks are equal
   */
  boolean isSubnetMaskEqual(AbstractIpHolder other) {
    return comparable(other) && java.util.Arrays.equals(mask_, other.mask_);
  }

  /**
   * Tells whether both addresses are equal.
   *
   * @param other the other holder
   * @return true if the addresses are equal
   */
  boolean isIpEqual(AbstractIpHolder other) {
    return comparable(other) && java.util.Arrays.equals(ip_, other.ip_);
  }

  /**
   * Returns the mask as unsigned 32-bit words, most significant first (1 word for IPv4, 4 for
   * IPv6); a larger mask is a narrower net.
   *
   * @return the mask words (none for an invalid holder)
   */
  long[] getSubnetmaskAsLongRepresentation() {
    if (mask_ == null) {
      return new long[0];
    }
    long[] words = new long[mask_.length / 4];
    for (int i = 0; i < mask_.length; i++) {
      words[i / 4] = (words[i / 4] << 8) | (mask_[i] & 0xff);
    }
    return words;
  }

  /**
   * Tells whether this net lies inside the other's: this mask covers the other's and the
   * addresses agree under the other's mask.
   *
   * @param other the other holder
   * @return true if this net is inside the other's
   */
  boolean isSubordinate(AbstractIpHolder other) {
    if (!comparable(other)) {
      return false;
    }
    for (int i = 0; i < ip_.length; i++) {
      if ((mask_[i] & other.mask_[i]) != other.mask_[i]
          || (ip_[i] & other.mask_[i]) != (other.ip_[i] & other.mask_[i])) {
        return false;
      }
    }
    return true;
  }
}
