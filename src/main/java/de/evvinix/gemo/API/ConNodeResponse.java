/*
 * Holds the server's answer to addConNode: it always has the caller's private token, and it has
 * the partner's public token only when found is true.
 */
package de.evvinix.gemo.API;

import java.io.Serializable;

public class ConNodeResponse implements Serializable {
  public PrivateToken private_token;
  public PublicToken foreign_token;
  public boolean found;

  /**
   * No partner was found, so foreign_token stays null.
   */
  public ConNodeResponse(PrivateToken private_token) {
    this.private_token = private_token;
    this.found = false;
  }

  public ConNodeResponse(PrivateToken private_token, PublicToken foreign_token) {
    this.private_token = private_token;
    this.foreign_token = foreign_token;
    this.found = true;
  }
}
