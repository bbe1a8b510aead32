/*
 * Declares the request interface of a client whose calls return a ClientPromise that is filled in
 * later, when the server's reply arrives. It also declares connection control (reconnect, close)
 * and state queries. In ClientNormal, isClientAn, isClientAus, isClientUnverbindbar and
 * isClientBeschaeftigt report status 2, 0, 3 and 1, and isClientSicher always returns false.
 */
package de.evvinix.gemo.API;

import java.io.IOException;
import java.net.UnknownHostException;

public interface Client {

	

	public ClientPromise<Boolean> ping() throws UnknownHostException, IOException;
	

	public ClientPromise<AutocompleteResponse[]> autocomplete(String entered) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;

	public ClientPromise<AutocompleteResponse[]> autocomplete(String entered, int num) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;

	public ClientPromise<String[]> lookupTracks(int station_id) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;

	

	public ClientPromise<ConNodeResponse> addConNode(int station_id,long depature,boolean isHelping,String track) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;

	public ClientPromise<Boolean> deleteMsgs(MessageIdentifier[] del) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;


	public ClientPromise<MessageRecv[]> receiveMsgs(PrivateToken token, byte num) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;


	public ClientPromise<MessageIdentifier> sendMsg(MessageSend msg) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;
	

	/**
	 * In ClientNormal, this only rebuilds the connection when the socket is unusable, and it
	 * throws while a connection attempt is still running.
	 */
	public void reconnect() throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed;
	
	public void close();
	

	/**
	 * Maps a byte to 0..255; ClientNormal uses it to read the probability byte of autocomplete
	 * replies.
	 */
	public int unsignedToBytes(byte b);
	
	
	public boolean isClientAn();


	public boolean isClientAus();


	public boolean isClientUnverbindbar();


	public boolean isClientBeschaeftigt();


	public boolean isClientSicher();
}
