/*
 * An IPv4 address with subnet mask, from the text "a.b.c.d/m.m.m.m" (or "a.b.c.d"). Text that is
 * no IPv4 address does not make the constructor throw; isValidIpv4Address then answers false.
 */
package iaik.pki.pathvalidation;

/**
 * An IPv4 address and subnet mask.
 */
class Ipv4Holder extends AbstractIpHolder {

  /**
   * Constructor.
   *
   * @param text "a.b.c.d/m.m.m.m"
   */
  Ipv4Holder(String text) {
    super(text);
  }

  /**
   * @see AbstractIpHolder#parseAddress(String)
   */
  protected byte[] parseAddress(String text) {
    return parseParts(text.split("\\.", -1), 4, 10, 1);
  }
}
