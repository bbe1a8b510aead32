/*
 * Holds the public token bytes that identify a sender or recipient; ClientSSL reads and writes
 * them as 32 bytes.
 */
package de.evvinix.gemo.API;

public class PublicToken {
  public byte[] token;

  public PublicToken(byte[] token) {
    this.token = token;
  }
}
