/*
 * Implements the client over one TCP socket that carries length-prefixed binary frames. A
 * background reader thread, started by the constructor, opens the connection, sends a ping and
 * then loops reading replies. Each reply carries a request id, a status byte and a payload, and
 * read() hands it to the matching ClientPromise in the open map. Each request method takes a fresh
 * id, registers a promise with a decoder for the reply and calls reconnect() to check or restart
 * the connection. It then writes the header and payload under the instance lock, so frames from
 * different threads do not interleave.
 */
package de.evvinix.gemo.API;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientNormal implements Client{

	/**
	 * Command byte sent as the first payload byte of each request; replies are matched by request
	 * id, not by this value.
	 */
	static final byte ping_cmd=1;
	static final byte autocomplete_cmd=2;
	static final byte lookup_tracks_cmd=3;
	static final byte add_connode_cmd=4;
	static final byte send_msg_cmd=5;
	static final byte revc_msg_cmd=6;
	static final byte delete_msg_cmd=7;

	/**
	 * Poll interval and reply deadline in milliseconds; both are read when a promise is created,
	 * so a change only affects later requests.
	 */
	public static int fetch_interval=5;
	public static int default_timeout=10000;

	/**
	 * Connection state: 0 closed, 1 connecting, 2 connected, 3 reader failed to open. Because the
	 * field is static, every ClientNormal instance shares one value.
	 */
	private static volatile int status = 0;

	volatile DataInputStream in;

	volatile DataOutputStream out;
	
	Thread reader;

	volatile Socket socket;

	int port = 9723;

	/** Adresse des Servers */
	String serverAdrr = "server.example";
	
	private volatile boolean threadRunning=false;
	
	
	/**
	 * Pending promises keyed by request id; every access locks the map itself.
	 */
	HashMap<Integer,ClientPromise<Object>> open=new HashMap<Integer,ClientPromise<Object>>();
	
	public ClientNormal(){
		setThreadRunning(true);
	}
	
	/**
	 * true creates a reader only when none is flagged as running, then starts it. false only
	 * clears the flag and the reference, so the thread ends after its current read() returns or
	 * throws, which close() forces by closing the streams.
	 */
	private void setThreadRunning(boolean b) {
		if(b){
			if(!threadRunning){
				reader = new Thread(new Runnable() {
					@Override
					public void run() {
						
						// If connecting fails, close() clears threadRunning, so the loop below is
						// skipped and the thread ends with status 3.
						try {
							open();
						} catch (UnknownHostException e) {
							e.printStackTrace();
							close();
							status=3;
						} catch (IOException e) {
							e.printStackTrace();
							close();
							status=3;
						}
						
						System.out.println("Client lauscht");
						
						// Any read error closes the connection, which clears threadRunning and
						// ends this thread; the next request's reconnect() starts a new reader.
						while(threadRunning){
							try {
								read();
							} catch (IOException e) {
								e.printStackTrace();
								close();
							} catch (Exception e) {
								e.printStackTrace();
								close();
							}
						}
					}
				});
			}
			
			threadRunning=true;
			reader.start();
		}else{
			threadRunning=false;
			reader=null;
		}
		
	}

	/**
	 * closes the connection to the server
	 */
	public synchronized void close() {
		System.out.println("Socket closed");
		setThreadRunning(false);
		try {
			if (in != null)
				in.close();
			in = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (out != null)
				out.close();
			out = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (socket != null)
				socket.close();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		status=0;
	}
	
	
	/**
	 * Reads one frame: a 4-byte length counting id, status byte and payload, then the 4-byte id,
	 * the status byte (0 means success) and the payload. For example, a length field of 9 leaves 4
	 * payload bytes.
	 */
	private void read() throws IOException, socketIsClosed{
		if(in==null){
			throw new socketIsClosed("DataInputStream was closed!");
		}
		
		
		int len=in.readInt()-5;//read length
		int id=in.readInt();//read id
		
		boolean suc=false;
		if(in.readByte()==0){
			suc=true;
		}
		
		// A length field below 5 cannot cover the id and status byte; the check runs after both
		// were read, so it only guards the payload read.
		if(len<0){
			throw new IOException("Invalid package length: "+len);
		}
		
		// read may return fewer bytes than asked, so the payload is collected in chunks of at most
		// 4096 until len bytes have arrived; end of stream midway throws EOFException.
		ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[4096];
		int remaining=len;
		while(remaining>0){
			int n=in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n<0){
				throw new EOFException();
			}
			received.write(chunk, 0, n);
			remaining-=n;
		}
		byte[] data = received.toByteArray();
			
		ClientPromise<Object> prom;
		
		// A reply whose id has no pending promise is read in full and then dropped.
		synchronized (open) {
			prom=open.remove(id);
			
		}
		if(!suc){
			if(prom!=null)
				prom.fail();
		}else{
			if(prom!=null)
				prom.success(data);
			// After each successful reply, promises that finished or passed their deadline are
			// swept out, so requests that never got an answer leave the map.
			synchronized (open) {
				ArrayList<Integer> toRemove=new ArrayList<>();
				for(Map.Entry<Integer, ClientPromise<Object>> item:open.entrySet()){
					if(item.getValue().isFinished()){
						toRemove.add(item.getKey());
					}
				}
				for(Integer key:toRemove){
					open.remove(key);
				}
				
			}
			
		}

	}

	int id =0;
	
	/**
	 * Ids start at 1 and are taken under the instance lock, the same lock the write blocks use.
	 */
	private int nextID(){
		synchronized(this){
			id++;
			return id;
		}
	}
	
	
	@Override
	public ClientPromise<MessageIdentifier> sendMsg(final MessageSend send) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed{
		// Payload: command byte, 32-byte sender token, 32-byte recipient token, then the content,
		// hence size 65 plus the content length. The reply is a 32-byte hash that also becomes the
		// message's identifier.
		int id=nextID();
		ClientPromise<MessageIdentifier> ret = new ClientPromise<MessageIdentifier>(id, new PromiseRunner<MessageIdentifier>() {
			@Override
			public MessageIdentifier run(ByteBuffer buffer) {
				byte[] hash = new byte[32];
				for(int i=0;i<32;i++){
					hash[i]=buffer.get();
				}
				send.ident=new MessageIdentifier(hash);
				return send.ident;
			}
		}, default_timeout, fetch_interval, open);
		// The promise is already in open here; if reconnect() throws, the entry stays until a
		// later successful reply sweeps it out after its deadline.
		reconnect();
		synchronized (this) {
			
			writePackageSize(65+send.content.length,id);
			out.writeByte(send_msg_cmd);
			
			// The size written above assumes both tokens are 32 bytes long.
			out.write(send.from.token);//Weiterleiten
			out.write(send.to.token);
			out.write(send.content);
			
			out.flush();
			
			return ret;
		}
		
		
	}

	
	@Override
	public ClientPromise<MessageRecv[]> receiveMsgs(final PrivateToken token, byte num) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed{
		int id=nextID();
		
		// Reply: a count byte, then per message a 32-byte sender token, an 8-byte creation time, a
		// 32-byte hash, a 4-byte content length and the content. The count is a signed byte, so
		// values above 127 read as negative, the allocation throws and success() marks the promise
		// failed.
		ClientPromise<MessageRecv[]> ret = new ClientPromise<MessageRecv[]>(id, new PromiseRunner<MessageRecv[]>() {
			@Override
			public MessageRecv[] run(ByteBuffer buffer) {
				int res_num = buffer.get();
				MessageRecv[] ret = new MessageRecv[res_num];
					
				for (int i = 0; i < res_num; i++) {
					byte[] from_token = new byte[32];
					int k;
					for (k = 0; k < 32; k++)
						from_token[k] = buffer.get();
					
					long created = buffer.getLong();
					
					byte[] hash = new byte[32];
					for (k = 0; k < 32; k++)
						hash[k] = buffer.get();
					
					int content_len = buffer.getInt();
					// Rejecting a bad length here fails the promise before any array of that size
					// is allocated.
					if (content_len < 0 || content_len > buffer.remaining())
						throw new BufferUnderflowException();
					
					
					byte[] content = new byte[content_len];
					for (k = 0; k < content_len; k++)
						content[k] = buffer.get();
					
					MessageRecv bufMsg=new MessageRecv(new PublicToken(from_token), token, content);
					bufMsg.ident=new MessageIdentifier(hash);
					bufMsg.created=created;
					
					ret[i] = bufMsg;
				}
				return ret;
			}
		}, default_timeout, fetch_interval, open);
		reconnect();
		
		synchronized (this) {
			// Size 34 is the command byte, the 32-byte token and the count byte.
			writePackageSize(34,id);
			out.writeByte(revc_msg_cmd);
			out.write(token.token);
			out.writeByte(num);
			out.flush();
			return ret;
		}
	}
	
	@Override
	public ClientPromise<Boolean> deleteMsgs(MessageIdentifier[] del) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed{
		int id=nextID();
		
		// The reply is one byte; only the value 1 counts as true.
		ClientPromise<Boolean> ret= new ClientPromise<>(id, new PromiseRunner<Boolean>() {
			@Override
			public Boolean run(ByteBuffer buffer) {
				return buffer.get()==1;
			}
		},default_timeout,fetch_interval, open);
		reconnect();
		
		synchronized (this) {
			// One command byte plus 32 bytes per hash; an empty array sends only the command byte.
			writePackageSize(32*del.length+1,id);
			
			out.writeByte(delete_msg_cmd);
			for (int i = 0; i < del.length; i++) {
				out.write(del[i].hash);
			}
			
			out.flush();
			return ret;
		}
	}
	
	@Override
	public ClientPromise<ConNodeResponse> addConNode(int station_id, final long depature, final boolean isHelping, String track) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed{
		 // The track is sent as raw UTF-8 with no length field of its own; the frame size implies
		 // it. For example, track "12" gives size 2+4+8+1+1=16 and a length field of 20.
		 byte[] trackb= track.getBytes("UTF-8");
		 
		 byte help=0;
		 
		 if(isHelping){
			 help=1;
		 }
			
		int id=nextID();
		ClientPromise<ConNodeResponse> ret= new ClientPromise<ConNodeResponse>(id, new PromiseRunner<ConNodeResponse>() {
			@Override
			public ConNodeResponse run(ByteBuffer buffer) {
				ConNodeResponse response;
				
				// A first byte of 1 brings a private and a foreign 32-byte token; any other value
				// brings only the private token.
				if(buffer.get()==1){//success
					byte[] private_token = new byte[32];
					byte[] foreign_token = new byte[32];
					int i;
					for (i = 0; i < 32; i++)
						private_token[i] = buffer.get();

					for (i = 0; i < 32; i++)
						foreign_token[i] = buffer.get();
					
					response = new ConNodeResponse(new PrivateToken(private_token), new PublicToken(foreign_token));
				}else{
					byte[] private_token = new byte[32];
					for (int i = 0; i < 32; i++)
						private_token[i] = buffer.get();
					
					response = new ConNodeResponse(new PrivateToken(private_token));
				}
				return response;
			}
		}, default_timeout, fetch_interval, open);
		reconnect();
		
		synchronized (this) {
			writePackageSize(trackb.length+4+8+1+1,id);
			
			out.writeByte(add_connode_cmd);
			out.writeInt(station_id);
			out.writeLong(depature);
			out.writeByte(help);
			out.write(trackb);
			out.flush();
			return ret;
		}
	}
	
	/**
	 * Looks up the tracks of a station
	 * 
	 * @param station_id
	 * @return ClientPromise
	 * @throws IOException
	 * @throws ClientIsNotReady 
	 * @throws socketIsClosed 
	 */
	@Override
	public ClientPromise<String[]> lookupTracks(int station_id) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
		int id=nextID();
		// Reply: a count byte, then per track a 2-byte length and that many UTF-8 bytes. Both are
		// signed, so a count above 127 or a length above 32767 reads as negative and fails the
		// promise.
		ClientPromise<String[]> ret= new ClientPromise<String[]>(id, new PromiseRunner<String[]>() {
			@Override
			public String[] run(ByteBuffer buffer) throws UnsupportedEncodingException {
				int res_num = buffer.get();
				
				String[] ret = new String[res_num];

				
				for (int i = 0; i < res_num; i++) {
					int len=buffer.getShort();
					byte[] b = new byte[len];
					
					for (int k = 0; k < len; k++)
						b[k] = buffer.get();
					
					
					String name = new String(b, "UTF-8");
					ret[i] = name;
				}
				return ret;
			}
		}, default_timeout, fetch_interval, open);
		reconnect();
		
		synchronized (this) {
			// Size 5 is the command byte plus the 4-byte station id.
			writePackageSize(5, id);
			
			out.writeByte(lookup_tracks_cmd);
			out.writeInt(station_id);
			out.flush();
			
			return ret;
		}
	
	}

	
	/**
	 * Look you the stations containing the entered letters (at least 2
	 * characters)
	 * 
	 * @param entered
	 *            (8r) -&gt; Sternheim
	 * @return ClientPromise
	 * @throws UnsupportedEncodingException
	 * @throws ClientIsNotReady 
	 * @throws socketIsClosed 
	 * @throws IOException
	 */
	public ClientPromise<AutocompleteResponse[]> autocomplete(String entered) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
		return autocomplete(entered, 5);
	}
	
	/**
	 * Look you the stations containing the entered letters (at least 2
	 * characters)
	 * 
	 * @param entered
	 *            (8r) -&gt; Sternheim
	 * @param num
	 *            Number of responses expected
	 * @return list of stations
	 * @throws UnsupportedEncodingException
	 * @throws ClientIsNotReady 
	 * @throws socketIsClosed 
	 * @throws IOException
	 */
	public ClientPromise<AutocompleteResponse[]> autocomplete(String entered, int num) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
		
		// Shorter input sends nothing and returns a promise that is already finished and failed,
		// with a null result.
		if(entered.length()<2){
			return new ClientPromise<AutocompleteResponse[]>();
		}
		
		byte[] string = entered.getBytes("UTF-8");
		
		int id=nextID();
		// Reply: a count byte, then per station a probability byte, a 4-byte id, a 2-byte name
		// length and the UTF-8 name.
		ClientPromise<AutocompleteResponse[]> ret= new ClientPromise<AutocompleteResponse[]>(id, new PromiseRunner<AutocompleteResponse[]>() {
			@Override
			public AutocompleteResponse[] run(ByteBuffer buffer) throws UnsupportedEncodingException {
				
				int res_num = buffer.get();
				
				AutocompleteResponse[] ret = new AutocompleteResponse[res_num];
				
				for (int i = 0; i < res_num; i++) {
					// The byte is read unsigned and scaled to 0..1; for example, 0xFF gives 1.0
					// and 0x80 gives 128/255, about 0.502.
					float probability= unsignedToBytes(buffer.get())/255.0f;
					
					int station_id=buffer.getInt();
					
					int len=buffer.getShort();
					byte[] b = new byte[len];
					
					for (int k = 0; k < len; k++)
						b[k] = buffer.get();
					
					
					String name = new String(b, "UTF-8");
					
					ret[i]=new AutocompleteResponse(name, station_id, probability);
				}
				
				return ret;
			}
		}, default_timeout, fetch_interval, open);
		reconnect();
		
		synchronized (this) {
			// Size counts the command byte, the count byte and the text; writeByte keeps only the
			// low 8 bits of num, so 300 is sent as 44.
			writePackageSize(2+string.length,id);
			
			out.writeByte(autocomplete_cmd);
			out.writeByte(num);
			out.write(string);
			
			out.flush();
		}
		
		return ret;
	}

	/**
	 * Pings the server
	 * 
	 * @return ClientPromise
	 * @throws IOException
	 */
	public ClientPromise<Boolean> ping() throws UnknownHostException, IOException {
		
		int id=nextID();
		// Any reply counts as success; the payload is not read.
		ClientPromise<Boolean> ret= new ClientPromise<Boolean>(id, new PromiseRunner<Boolean>() {
			@Override
			public Boolean run(ByteBuffer buffer) throws UnsupportedEncodingException {
				System.out.println("Server hat geantwortet: pong");
				return true;
			}
		}, default_timeout, fetch_interval, open);
		// No reconnect here because openNormal calls this while the status is still 1; on a socket
		// that was never opened this throws SocketException.
		synchronized (this) {
			// This path skips reconnect(), so out must already be open; the length field holds 5,
			// for the id plus the command byte.
			writePackageSize(1,id);
			
			out.writeByte(ping_cmd);
			out.flush();
			
			return ret;
		}
	}
	
	

	/**
	 * Writes the frame header: a length counting the 4-byte id plus size, then the id; for
	 * example, size 1 writes 5. Callers hold the instance lock, so header and payload stay
	 * together.
	 */
	private void writePackageSize(int size, int id) throws IOException {
		// The reader thread may have closed the connection since reconnect().
		if(out==null){
			throw new SocketException("Socket is closed");
		}
		out.writeInt(size+4);
		out.writeInt(id);
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Convert bytes to hex string
	 * 
	 * @param bytes
	 * @return hex string
	 */
	public static String bytesToHex(byte[] bytes) {
		// Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF keeps
		// negative bytes in range: (byte)0xAB gives v=171, 'A' from 171>>>4=10 and 'B' from
		// 171&15=11.
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	
	/**
	 * Open the  connection to the server
	 * @throws IOException 
	 * @throws UnknownHostException 
	 */
	private void open() throws UnknownHostException, IOException {
		// Connects only in state 0 or 2, and only when there is no usable socket; otherwise it
		// returns without connecting.
		if(status==0 || status==2){
			if (socket==null){
				openNormal();
				return;
			}else if(socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()){
				openNormal();
				return;
			}
		}
	}

	@Override
	public boolean isClientAn() {
		return (status==2);
	}

	@Override
	public boolean isClientAus() {
		return (status==0);
	}

	@Override
	public boolean isClientUnverbindbar() {
		return (status==3);
	}

	@Override
	public boolean isClientBeschaeftigt() {
		return (status==1);
	}
	
	@Override
	public boolean isClientSicher() {
		return false;
	}
	
	@Override
	public synchronized void reconnect() throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
		// State 1 means a reader is still connecting, so no request may start; states 0, 2 and 3
		// go on to check the socket.
		if(status!=0 && status!=2 && status!=3){
			throw new ClientIsNotReady("Client is not ready!");
		}
		
		// With a usable socket nothing happens, and the caller may write.
		if(socket==null || socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()){//Reconnect
			// A reader that is still connecting gets no second one beside it.
			if(threadRunning){
				throw new ClientIsNotReady("Client is not ready!");
			}
			close();
			
			System.out.println("Client: Try to reconnect");
			
			setThreadRunning(true);
			
			// close() set the status to 0 and the new reader connects in the background. Unless it
			// has already reached state 2, this call ends with ClientIsNotReady and the caller
			// must retry later.
			if(status==2){
				if(socket==null || in==null|| out==null){
					throw new socketIsClosed("Socket is closed!");
				}
				return;//writing allowed
			}else{
				throw new ClientIsNotReady("Client is not ready!");
			}
		}
	}
	
	private void openNormal() throws UnknownHostException, IOException{
		// Status 1 makes reconnect() refuse requests while connecting; if the Socket constructor
		// throws, the reader's handler sets 3 instead.
		status = 1;//Busy
		
		socket = new Socket(serverAdrr, port);
		
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 4096));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

		// ping() skips reconnect() because the status is still 1. State 2 is set once the ping is
		// written, before the loop reads its reply.
		ping();
		status = 2;//Server on
	}

	@Override
	public int unsignedToBytes(byte b) {
		    // Masks off sign extension; for example, (byte)-1 gives 255.
		    return b & 0xFF;
	}
}
