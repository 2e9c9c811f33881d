/*
 * An IP address with a subnet mask, parsed from the text "address/mask" of an iPAddress name
 * constraint or subject alternative name, as PermittedSubtrees compares them: equal masks, equal
 * addresses, which net is narrower, and whether one net lies inside another. Ipv4Holder and
 * Ipv6Holder parse the two address families.
 */
package iaik.pki.pathvalidation;

/**
 * An IP address and subnet mask.
 */
abstract class AbstractIpHolder {

  /** The text the holder was made from. */
  protected String text_;

  /**
   * Constructor; does not throw on text of the other address family (the holder is then not
   * valid).
   *
   * @param text "address/mask" in the format of GeneralName.getName() for iPAddress names
   */
  protected AbstractIpHolder(String text) {
    text_ = text;
    // TODO(issue 5, path validation): parse address and mask into bytes (java.net.InetAddress);
    // remember whether the text is a valid address of this holder's family.
  }

  /**
   * Tells whether the text was a valid IPv4 address with mask.
   *
   * @return true for a valid IPv4 address
   */
  boolean isValidIpv4Address() {
    // TODO(issue 5, path validation): result of the parse of an Ipv4Holder; false for Ipv6Holder.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Tells whether both masks are equal.
   *
   * @param other the other holder
   * @return true if the masks are equal
   */
  boolean isSubnetMaskEqual(AbstractIpHolder other) {
    // TODO(issue 5, path validation): compare the mask bytes.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Tells whether both addresses are equal.
   *
   * @param other the other holder
   * @return true if the addresses are equal
   */
  boolean isIpEqual(AbstractIpHolder other) {
    // TODO(issue 5, path validation): compare the address bytes.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Returns the mask as unsigned 32-bit words, most significant first (1 word for IPv4, 4 for
   * IPv6); a larger mask is a narrower net.
   *
   * @return the mask words
   */
  long[] getSubnetmaskAsLongRepresentation() {
    // TODO(issue 5, path validation): pack the mask bytes into unsigned 32-bit words.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Tells whether this net lies inside the other's: this mask covers the other's and the
   * addresses agree under the other's mask.
   *
   * @param other the other holder
   * @return true if this net is inside the other's
   */
  boolean isSubordinate(AbstractIpHolder other) {
    // TODO(issue 5, path validation): (mask & other.mask) == other.mask and
    // (ip & other.mask) == (other.ip & other.mask).
    throw new UnsupportedOperationException("not yet implemented");
  }

  public String toString() {
    return text_;
  }
}
