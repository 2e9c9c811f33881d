/*
 * The default X500Normalizer: the canonical RFC 2253 form, which ignores letter case and
 * spacing.
 */
package iaik.pki.utils;

import iaik.asn1.structures.Name;

import java.nio.charset.StandardCharsets;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * Normalizes names to their canonical RFC 2253 form.
 */
public class StandardX500Normalizer extends X500Normalizer {

  /**
   * Returns the UTF-8 bytes of the canonical RFC 2253 form of a name.
   *
   * @param name the name
   * @return the normalized form
   */
  public byte[] getNormalized (Principal name) {
    X500Principal principal;
    if (name instanceof X500Principal) {
      principal = (X500Principal) name;
    } else if (name instanceof Name) {
      principal = new X500Principal (((Name) name).getEncoded ());
    } else {
      principal = new X500Principal (name.getName ());
    }
    return principal.getName (X500Principal.CANONICAL).getBytes (StandardCharsets.UTF_8);
  }
}
