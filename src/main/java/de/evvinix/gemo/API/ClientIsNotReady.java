/*
 * Checked exception that reconnect() throws when the client cannot send a request yet.
 */
package de.evvinix.gemo.API;

public class ClientIsNotReady extends Exception {

	public ClientIsNotReady(String msg){
		super(msg);
	}
	
	
}
