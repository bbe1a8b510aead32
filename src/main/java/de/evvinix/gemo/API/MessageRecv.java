/*
 * Carries one message fetched by receiveMsgs: the sender's public token, the recipient's private
 * token, the raw content, the server hash and the creation time.
 */
package de.evvinix.gemo.API;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Speichert eine empfangene Nachricht
 */
public class MessageRecv implements Serializable {
  public MessageIdentifier ident;
  public PublicToken from;
  public PrivateToken to;
  public byte[] content;
  public long created = 0L;

  public MessageRecv(PublicToken from, PrivateToken to, String content) {
    this.from = from;
    this.to = to;
    try {
      // Every Java platform must support UTF-8; without it, content would stay null.
      this.content = content.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  public MessageRecv(PublicToken from, PrivateToken to, byte[] content) {
    this.from = from;
    this.to = to;
    this.content = content;
  }
}
