/*
 * An IPv6 address with subnet mask, in the text form that the toolkit's GeneralName.getName()
 * gives iPAddress names: eight hex groups without "::" compression, the mask in the same form
 * after a "/". Text that is no such address makes the holder invalid, not the constructor throw.
 */
package iaik.pki.pathvalidation;

/**
 * An IPv6 address and subnet mask.
 */
class Ipv6Holder extends AbstractIpHolder {

  /**
   * Constructor.
   *
   * @param text the address and mask
   */
  Ipv6Holder(String text) {
    super(text);
  }

  /**
   * @see AbstractIpHolder#parseAddress(String)
   */
  protected byte[] parseAddress(String text) {
    return parseParts(text.split(":", -1), 8, 16, 2);
  }
}
