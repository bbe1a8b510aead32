/*
 * Checked exception carrying only a message, passed to Exception's constructor.
 */
package de.evvinix.gemo.Exception;

public class NoInternetConnection extends Exception {
    public NoInternetConnection(String msg) {
        super(msg);
    }
}
