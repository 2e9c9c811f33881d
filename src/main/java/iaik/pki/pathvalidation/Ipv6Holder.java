/*
 * An IPv6 address with subnet mask, in the text form that the stand-in's GeneralName.getName()
 * gives iPAddress names of 32 octets.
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
}
