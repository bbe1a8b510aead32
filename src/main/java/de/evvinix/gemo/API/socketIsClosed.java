/*
 * Checked exception that ClientSSL raises from read() and reconnect() when its streams are gone.
 */
package de.evvinix.gemo.API;

public class socketIsClosed extends Exception {
  public socketIsClosed(String message) {
    super(message);
  }
}
