/*
 * Wraps the 32-byte hash that names a stored message, used for deletion and set on sent and
 * received messages.
 */
package de.evvinix.gemo.API;

import java.io.Serializable;

public class MessageIdentifier implements Serializable {
  public byte[] hash;

  public MessageIdentifier(byte[] hash) {
    this.hash = hash;
  }
}
