/*
 * Speaks a length-prefixed binary request/response protocol to one server over a TLS socket that
 * trusts only a bundled CA certificate. Each public request method takes a new id, builds a
 * ClientPromise holding a parser for the reply, calls reconnect(), then writes one frame under the
 * instance lock. A background reader thread opens the connection, then loops in read(), which
 * matches each reply frame to its pending promise by id through the shared open map. The static
 * status field tracks the connection: 1 while openSSL runs, 2 once its ping is written, 0 after
 * close(), 3 after a failed open.
 */
package de.evvinix.gemo.API;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client zum Zugriff auf den Server
 */
public class ClientSSL implements Client {
  /**
   * Command codes go in the first payload byte of each request frame, right after the id.
   */
  static final byte ping_cmd = 1;
  //Anzahl String
  static final byte autocomplete_cmd = 2;
  //stationID
  static final byte lookup_tracks_cmd = 3;
  //stationID departure hilft Gleis
  static final byte add_connode_cmd = 4;
  //Absender-Token Empfänger-Token Inhalt
  static final byte send_msg_cmd = 5;
  //token Anzahl
  static final byte revc_msg_cmd = 6;
  //hashs
  static final byte delete_msg_cmd = 7;

  /**
   * Both values are handed to each ClientPromise when it is created, so changing them affects only
   * requests made afterwards.
   */
  public static int fetch_interval = 5;
  public static int default_timeout = 10000;

  /**
   * Static, so one connection state is shared by all instances, while the sockets and streams
   * below belong to each instance.
   */
  private static volatile int status = 0;

  protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

  /**
   * Set by openSSL and cleared by close(); writers check out for null because the reader thread
   * may close the connection at any time.
   */
  volatile DataInputStream in;
  volatile DataOutputStream out;
  volatile SSLSocket socket;
  Thread reader;

  int port = 9724;
  String serverAdrr = "app-server.example";

  /**
   * Loop condition of the reader thread; close() clears it, so the loop ends once the current read
   * returns or fails.
   */
  private volatile boolean threadRunning = false;

  /**
   * Pending promises keyed by request id; each access here locks on the map itself, because the
   * reader thread and the calling threads both touch it.
   */
  HashMap<Integer, ClientPromise<Object>> open = new HashMap<Integer, ClientPromise<Object>>();
  /**
   * Last id handed out; nextID increments it before returning, so the first request gets 1.
   */
  int id = 0;

  /**
   * Construction immediately starts the reader thread, which connects in the background;
   * reconnect() refuses requests made before it finishes.
   */
  public ClientSSL() {
    setThreadRunning(true);
  }

  /**
   * Starting builds a new reader thread only when none is flagged as running, then starts it;
   * stopping just clears the flag and drops the reference, so the thread exits on its own.
   */
  private void setThreadRunning(boolean b) {
    if (b) {
      if (!threadRunning) {
        reader = new Thread(new Runnable() {
          public void run() {
            try {
              // A failed connect closes everything, which clears threadRunning, so the loop below
              // is skipped; status ends at 3 because it is set after close() has set it to 0.
              open();
            } catch (UnknownHostException e) {
              e.printStackTrace();
              close();
              status = 3;
            } catch (IOException e) {
              e.printStackTrace();
              close();
              status = 3;
            }
            System.out.println("Client lauscht");

            // Any read failure, including a null stream, closes the connection and so ends this
            // loop.
            while (threadRunning) {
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
      threadRunning = true;
      reader.start();
    } else {
      threadRunning = false;
      reader = null;
    }
  }

  @Override
  public synchronized void close() {
    System.out.println("Socket closed");
    setThreadRunning(false);

    try {
      if (in != null) {
        in.close();
      }
      in = null;
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      if (out != null) {
        out.close();
      }
      out = null;
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      if (socket != null) {
        socket.close();
      }
      socket = null;
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Status 0 lets the next reconnect() open a new connection.
    status = 0;
  }

  /**
   * Reads one reply frame: an int length counting the id, the status byte and the payload, then
   * the int id, then the status byte, where 0 means success. Example: a length of 37 leaves 32
   * payload bytes, as in a sendMsg reply.
   */
  private void read() throws IOException, socketIsClosed {
    if (in == null) {
      throw new socketIsClosed("DataInputStream was closed!");
    }

    int len = in.readInt() - 5;
    int id = in.readInt();

    boolean suc;
    if (in.readByte() == 0) {
      suc = true;
    } else {
      suc = false;
    }

    // Checked only after the header has been consumed; a length below 5 marks a malformed frame.
    if (len < 0) {
      throw new IOException("Invalid package length: " + len);
    }

    // The initial capacity is capped at 4 KiB, so a large announced length allocates only as bytes
    // actually arrive.
    ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(len, 1024 * 4));
    byte[] chunk = new byte[1024 * 4];
    int remaining = len;
    // read may return fewer bytes than asked, so the loop runs until exactly len bytes are
    // consumed; this keeps the stream aligned on the next header even when no promise matches the
    // id.
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) {
        throw new EOFException();
      }
      received.write(chunk, 0, n);
      remaining -= n;
    }
    byte[] data = received.toByteArray();

    ClientPromise<Object> prom;
    // Removing by id means a duplicate or late reply with the same id finds no promise and is
    // dropped.
    synchronized (open) {
      prom = open.remove(id);
    }

    if (!suc) {
      if (prom != null) prom.fail();
    } else {
      if (prom != null) {
        prom.success(data);
      }

      // Aufräumen
      synchronized (open) {
        // Drops every promise that reports itself finished so the map does not keep them; this
        // sweep runs only after a successful reply.
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (Map.Entry<Integer, ClientPromise<Object>> item : open.entrySet()) {
          if (item.getValue().isFinished()) toRemove.add(item.getKey());
        }
        for (Integer key : toRemove) {
          open.remove(key);
        }
      }
    }
  }

  /**
   * Ids are taken under the instance lock, the same lock that the write blocks and reconnect()
   * hold.
   */
  private int nextID() {
    synchronized (this) {
      id++;
      return id;
    }
  }

  @Override
  public ClientPromise<MessageIdentifier> sendMsg(final MessageSend send) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    final int id = nextID();
    // The reply payload is the 32-byte hash the server assigned; the parser also stores it into
    // send.ident.
    ClientPromise<MessageIdentifier> ret = new ClientPromise<MessageIdentifier>(id, new PromiseRunner<MessageIdentifier>() {
      @Override
      public MessageIdentifier run(ByteBuffer buffer) {
        byte[] hash = new byte[32];
        for (int i = 0; i < 32; i++) {
          hash[i] = buffer.get();
        }
        return send.ident = new MessageIdentifier(hash);
      }
    }, default_timeout, fetch_interval, open);

    // Must come before the write: it throws ClientIsNotReady or socketIsClosed instead of letting
    // the code write to a missing stream.
    reconnect();
    // The instance lock keeps each frame's header and payload together when several threads send
    // at once.
    synchronized (this) {
      // Size counts the command byte, two 32-byte tokens and the content, so the tokens must be
      // exactly 32 bytes for the length to match. Example: 10 content bytes give size 75 and a
      // length field of 79.
      writePackageSize(send.content.length + 64 + 1, id);
      out.writeByte(send_msg_cmd);
      out.write(send.from.token);
      out.write(send.to.token);
      out.write(send.content);
      out.flush();
    }
    return ret;
  }

  @Override
  public ClientPromise<MessageRecv[]> receiveMsgs(final PrivateToken token, final byte num) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    final int id = nextID();
    ClientPromise<MessageRecv[]> ret = new ClientPromise<MessageRecv[]>(id, new PromiseRunner<MessageRecv[]>() {
      @Override
      public MessageRecv[] run(ByteBuffer buffer) {
        // Each listed message is a 32-byte sender token, an 8-byte creation time, a 32-byte hash
        // and int-prefixed content; the count is a single signed byte.
        int res_num = buffer.get();
        MessageRecv[] ret = new MessageRecv[res_num];
        for (int i = 0; i < res_num; i++) {
          byte[] from_token = new byte[32];
          int k;
          for (k = 0; k < 32; k++) {
            from_token[k] = buffer.get();
          }
          long created = buffer.getLong();
          byte[] hash = new byte[32];
          for (k = 0; k < 32; k++) {
            hash[k] = buffer.get();
          }

          int content_len = buffer.getInt();
          byte[] content = new byte[content_len];

          for (k = 0; k < content_len; k++) {
            content[k] = buffer.get();
          }

          // The recipient is the token the caller passed in, not a value read from the reply.
          MessageRecv bufMsg = new MessageRecv(new PublicToken(from_token), token, content);
          bufMsg.ident = new MessageIdentifier(hash);
          bufMsg.created = created;
          ret[i] = bufMsg;
        }
        return ret;
      }
    }, default_timeout, fetch_interval, open);

    reconnect();
    synchronized (this) {
      // The 32-byte token, the count byte and the command byte.
      writePackageSize(32 + 1 + 1, id);
      out.writeByte(revc_msg_cmd);
      out.write(token.token);
      out.writeByte(num);
      out.flush();
    }
    return ret;
  }

  @Override
  public ClientPromise<Boolean> deleteMsgs(final MessageIdentifier[] del) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    final int id = nextID();
    ClientPromise<Boolean> ret = new ClientPromise<Boolean>(id, new PromiseRunner<Boolean>() {
      @Override
      public Boolean run(ByteBuffer buffer) {
        // Only a reply byte of exactly 1 counts as success.
        return buffer.get() == 1;
      }
    }, default_timeout, fetch_interval, open);

    reconnect();
    synchronized (this) {
      // One command byte plus 32 bytes per hash; an empty array still sends the one-byte command.
      writePackageSize(del.length * 32 + 1, id);
      out.writeByte(delete_msg_cmd);
      for (int i = 0; i < del.length; i++) {
        out.write(del[i].hash);
      }
      out.flush();
    }

    return ret;
  }

  @Override
  public ClientPromise<ConNodeResponse> addConNode(final int station_id, final long depature, final boolean isHelping, final String track) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    // The track is UTF-8 encoded with no length prefix, so it runs to the end of the frame.
    final byte[] trackb = track.getBytes("UTF-8");
    byte help = 0;
    if (isHelping) help = 1;

    final int id = nextID();
    ClientPromise<ConNodeResponse> ret = new ClientPromise<ConNodeResponse>(id, new PromiseRunner<ConNodeResponse>() {
      @Override
      public ConNodeResponse run(ByteBuffer buffer) {
        ConNodeResponse resp;
        // A leading 1 means a match, and the caller's private token and then the partner's public
        // token follow; otherwise only a private token follows and found stays false.
        if (buffer.get() == 1) {
          byte[] private_token = new byte[32];
          byte[] foreign_token = new byte[32];
          int i;
          for (i = 0; i < 32; i++) private_token[i] = buffer.get();
          for (i = 0; i < 32; i++) foreign_token[i] = buffer.get();
          resp = new ConNodeResponse(new PrivateToken(private_token), new PublicToken(foreign_token));
        } else {
          byte[] private_token = new byte[32];

          int i;
          for (i = 0; i < 32; i++) private_token[i] = buffer.get();
          resp = new ConNodeResponse(new PrivateToken(private_token));
        }
        return resp;
      }
    }, default_timeout, fetch_interval, open);

    reconnect();
    synchronized (this) {
      // Int station id, long departure, help flag, track bytes and the command byte.
      writePackageSize(4 + 8 + 1 + trackb.length + 1, id);
      out.writeByte(add_connode_cmd);
      out.writeInt(station_id);
      out.writeLong(depature);
      out.writeByte(help);
      out.write(trackb);
      out.flush();
    }

    return ret;
  }

  @Override
  public ClientPromise<String[]> lookupTracks(final int station_id) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    final int id = nextID();
    ClientPromise<String[]> ret = new ClientPromise<String[]>(id, new PromiseRunner<String[]>() {
      @Override
      public String[] run(ByteBuffer buffer) throws UnsupportedEncodingException {
        // Each track name is a two-byte length followed by that many UTF-8 bytes.
        int res_num = buffer.get();
        String[] ret = new String[res_num];
        for (int i = 0; i < res_num; i++) {
          int len = buffer.getShort();
          byte[] b = new byte[len];
          for (int k = 0; k < len; k++) {
            b[k] = buffer.get();
          }
          String name = new String(b, "UTF-8");
          ret[i] = name;
        }
        return ret;
      }
    }, default_timeout, fetch_interval, open);

    reconnect();
    synchronized (this) {
      // The command byte plus the 4-byte station id.
      writePackageSize(5, id);
      out.writeByte(lookup_tracks_cmd);
      out.writeInt(station_id);
      out.flush();
    }
    return ret;
  }


  @Override
  public ClientPromise<AutocompleteResponse[]> autocomplete(final String input) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    // Asks for 5 results by default.
    return autocomplete(input, 5);
  }

  @Override
  public ClientPromise<AutocompleteResponse[]> autocomplete(final String entered, final int num) throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    //Der entered String ist min. 2 Zeichen lang für Ergebnisse
    if (entered.length() < 2) return new ClientPromise<AutocompleteResponse[]>();

    // Input shorter than 2 chars has already returned a promise from the no-argument constructor
    // without any request; that length counts UTF-16 chars, not encoded bytes.
    final byte[] string = entered.getBytes("UTF-8");

    final int id = nextID();
    ClientPromise<AutocompleteResponse[]> ret = new ClientPromise<AutocompleteResponse[]>(id, new PromiseRunner<AutocompleteResponse[]>() {
      @Override
      public AutocompleteResponse[] run(ByteBuffer buffer) throws UnsupportedEncodingException {
        int res_num = buffer.get();
        AutocompleteResponse[] ret = new AutocompleteResponse[res_num];
        for (int i = 0; i < res_num; i++) {
          // The score byte is read unsigned and scaled to 0..1: 0xFF gives 1.0, and 0x80 (128)
          // gives about 0.502.
          float probability = unsignedToBytes(buffer.get()) / 255f;
          int station_id = buffer.getInt();

          int len = buffer.getShort();
          byte[] b = new byte[len];
          for (int k = 0; k < len; k++) {
            b[k] = buffer.get();
          }
          String name = new String(b, "UTF-8");
          ret[i] = new AutocompleteResponse(name, station_id, probability);
        }
        return ret;
      }

    }, default_timeout, fetch_interval, open);

    reconnect();
    synchronized (this) {
      // The command byte and the count byte plus the encoded input; writeByte keeps only the low 8
      // bits of num.
      writePackageSize(string.length + 2, id);

      out.writeByte(autocomplete_cmd);
      out.writeByte(num);
      out.write(string);
      out.flush();
    }
    return ret;
  }

  @Override
  public ClientPromise<Boolean> ping() throws UnknownHostException, IOException {
    final int id = nextID();

    ClientPromise<Boolean> ret = new ClientPromise<Boolean>(id, new PromiseRunner<Boolean>() {

      @Override
      public Boolean run(ByteBuffer buffer) throws UnsupportedEncodingException {
        System.out.println("Server hat geantwortet: pong");
        return true;
      }
    }, default_timeout, fetch_interval, open);

    synchronized (this) {
      writePackageSize(1, id);
      out.writeByte(ping_cmd);
      out.flush();
    }
    return ret;
  }

  @Override
  public int unsignedToBytes(byte b) {
    return b & 0xFF;
  }

  /**
   * The length field is size plus 4 for the id, so it counts the id, the command byte and the
   * payload: ping writes 5.
   */
  private void writePackageSize(int size, int id) throws IOException {
    // The reader thread may have closed the connection since reconnect().
    if (out == null) throw new SocketException("Socket is closed");
    out.writeInt(size + 4);
    out.writeInt(id);
  }

  //Hilfsfunktion zum Umwandeln von Bytes in einen Hex-String
  public static String bytesToHex(byte[] bytes) {
    // Each byte becomes two upper-case hex digits, high nibble first: 0xAB gives v = 171, 171 >>>
    // 4 = 10 gives 'A', and 171 & 0x0F = 11 gives 'B'.
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /*
       Überprüft die bestehende Verbindung und stellt bei Bedarf eine neue Verbindung her.
       */
  private void open() throws UnknownHostException, IOException {
    // Opens only in status 0 or 2, and only when no usable socket exists, so a healthy connection
    // is kept.
    if (status == 0 || status == 2) {
      if (socket == null) {
        openSSL();
      } else {
        if (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
          openSSL();
        }
      }
    }
  }

  @Override
  public boolean isClientAn() {
    return status == 2;
  }

  @Override
  public boolean isClientAus() {
    return status == 0;
  }

  @Override
  public boolean isClientUnverbindbar() {
    return status == 3;
  }

  @Override
  public boolean isClientBeschaeftigt() {
    return status == 1;
  }

  @Override
  public boolean isClientSicher() {
    return true;
  }

  @Override
  public synchronized void reconnect() throws UnknownHostException, IOException, ClientIsNotReady, socketIsClosed {
    // Status 1 means openSSL is running, so callers are refused; with a healthy socket this method
    // does nothing.
    if (status == 0 || status == 2 || status == 3) {
      if (socket == null || socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
        // A reader that is still connecting gets no second one beside it.
        if (threadRunning) {
          throw new ClientIsNotReady("Client is not ready!");
        }
        // close() resets the streams and sets status to 0 before a new reader thread starts.
        close();

        System.out.println("Client: Try to reconnect");

        setThreadRunning(true);

        // Checked right after starting the reader, which connects on its own thread; unless status
        // is already 2, the caller gets ClientIsNotReady and has to call again later.
        if (status != 2) {
          throw new ClientIsNotReady("Client is not ready!");
        }

        if (socket == null || in == null || out == null) {
          throw new socketIsClosed("Socket is closed!");
        }
      }
    } else {
      throw new ClientIsNotReady("Client is not ready!");
    }
  }

  /*
  Macht die Verbindung auf. Erstellt auch die Verbindung.
  Wird nur ausgeführt wenn der Client nicht am sein sollte
   */
  private void openSSL() throws UnknownHostException, IOException {
    // Status 1 makes reconnect() refuse callers until this method finishes or fails.
    status = 1;

    SSLContext sslContext = null;

    try {
      // The trust store holds only this bundled certificate, so the server's chain must lead to
      // it; any failure while building the context becomes an IOException, which the reader thread
      // turns into status 3.
      InputStream is = getClass().getClassLoader().getResourceAsStream("res/raw/lets_encrypt_x1_cross_signed.der");

      // Erzeuge aus dem Stream ein CA Zertifikat
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      Certificate ca = cf.generateCertificate(is);
      is.close();

      // Erzeuge einen TrustStore
      String keyStoreType = KeyStore.getDefaultType();
      KeyStore ks = KeyStore.getInstance(keyStoreType);
      ks.load(null, null);

      // Setze das Zertifikat in den Truststore
      ks.setCertificateEntry(Integer.toString(1), ca);

      // Erzeuge einen TrustManager auf Basis des TrustStore
      String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
      tmf.init(ks);

      // Initialisiere einen SSLContext mit dem Trustmanager
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, tmf.getTrustManagers(), null);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new IOException("Unable to build SSLContext");
    }

    SSLSocketFactory sslsocketfactory = sslContext.getSocketFactory();
    SSLSocket sslsocket = (SSLSocket) sslsocketfactory.createSocket(serverAdrr, port);
    // The certificate must also name serverAdrr; before Android 7 the platform's verifier checks it.
    if (Build.VERSION.SDK_INT >= 24) {
      SSLParameters parameters = sslsocket.getSSLParameters();
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
      sslsocket.setSSLParameters(parameters);
    } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverAdrr, sslsocket.getSession())) {
      sslsocket.close();
      throw new SSLPeerUnverifiedException("Certificate does not name " + serverAdrr);
    }

    in = new DataInputStream(new BufferedInputStream(sslsocket.getInputStream(), 1024 * 4));
    out = new DataOutputStream(new BufferedOutputStream(sslsocket.getOutputStream()));

    // The connection is complete before ping(), the first request written on it.
    socket = sslsocket;
    ping();
    // Status 2 is set once the ping is written, not when its reply arrives.
    status = 2;
  }
}
