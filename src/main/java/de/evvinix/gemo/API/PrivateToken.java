/*
 * Holds a secret token whose SHA-256 digest serves as the matching public token.
 */
package de.evvinix.gemo.API;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PrivateToken {
  public byte[] token;

  public PrivateToken(byte[] token) {
    this.token = token;
  }


  /**
   * The digest is 32 bytes long, and the same private token always yields the same public token.
   */
  public PublicToken toPublicToken() throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(token);
    return new PublicToken(md.digest());
  }
}
