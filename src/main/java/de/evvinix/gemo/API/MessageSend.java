/*
 * Carries one outgoing message for sendMsg, which writes the tokens and the content and later
 * stores the server's hash in ident.
 */
package de.evvinix.gemo.API;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Speichert eine Ausgehende Message ab
 */
public class MessageSend implements Serializable {
  public MessageIdentifier ident;
  public PrivateToken from;
  public PublicToken to;
  public byte[] content;
  public long created = 0L;

  public MessageSend(PrivateToken from, PublicToken to, String content) {
    this.from = from;
    this.to = to;
    try {
      this.content = content.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the given array itself, so changes the caller makes before sendMsg writes it alter what
   * is sent.
   */
  public MessageSend(PrivateToken from, PublicToken to, byte[] content) {
    this.from = from;
    this.to = to;
    this.content = content;
  }
}
