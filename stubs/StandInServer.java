/*
 * Stand-in for GeMo's server, which can't be had here. It speaks the protocol that the app's
 * clients (ClientNormal, ClientSSL) write and read: plain TCP on 9723 and TLS on 9724, on this
 * machine only. Its stations come from stubs/stations.txt, its key pair from stubs/server.p12.
 * Start it from the project folder: java stubs/StandInServer.java [--ohne-tls]
 */
package stubs;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final int PORT_NORMAL = 9723;
    public static final int PORT_TLS = 9724;
    private static final char[] PASSWORT = "gemo-stand-in".toCharArray();

    static class Station {
        int id;
        String name;
        List<String> gleise;
    }

    static class Knoten {
        int station;
        long abfahrt;
        boolean hilft;
        String gleis;
        byte[] privateToken;
        boolean verbunden;
    }

    static class Nachricht {
        byte[] an;
        byte[] von;
        long erstellt;
        byte[] hash;
        byte[] inhalt;
    }

    private final List<Station> stationen = new ArrayList<>();
    private final List<Knoten> knoten = new ArrayList<>();
    /** Kept messages by their hash (hex), in the order they came. */
    private final Map<String, Nachricht> nachrichten = new LinkedHashMap<>();
    private final List<ServerSocket> lauscher = new ArrayList<>();
    private final List<Socket> verbindungen = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom zufall = new SecureRandom();
    private long zaehler;

    public static void main(String[] args) throws Exception {
        starte(!Arrays.asList(args).contains("--ohne-tls"));
        System.out.println("Stand-in server: TCP " + PORT_NORMAL + ", TLS " + PORT_TLS + " on this machine");
        Thread.currentThread().join();
    }

    /** Starts listening on this machine; with mitTls also on the TLS port. */
    public static StandInServer starte(boolean mitTls) throws Exception {
        StandInServer server = new StandInServer();
        for (String zeile : Files.readAllLines(Paths.get("stubs/stations.txt"), StandardCharsets.UTF_8)) {
            if (zeile.isBlank() || zeile.startsWith("#")) {
                continue;
            }
            String[] teile = zeile.split(";");
            Station station = new Station();
            station.id = Integer.parseInt(teile[0]);
            station.name = teile[1];
            station.gleise = Arrays.asList(teile[2].split(","));
            server.stationen.add(station);
        }
        server.lausche(new ServerSocket(), PORT_NORMAL);
        if (mitTls) {
            KeyStore schluessel = KeyStore.getInstance("PKCS12");
            try (InputStream ein = new FileInputStream("stubs/server.p12")) {
                schluessel.load(ein, PASSWORT);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(schluessel, PASSWORT);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server.lausche(tls.getServerSocketFactory().createServerSocket(), PORT_TLS);
        }
        return server;
    }

    /** Closes the listeners and every open connection. */
    public void stoppe() throws IOException {
        for (ServerSocket s : lauscher) {
            s.close();
        }
        synchronized (verbindungen) {
            for (Socket s : verbindungen) {
                s.close();
            }
        }
    }

    private void lausche(ServerSocket serverSocket, int port) throws IOException {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        lauscher.add(serverSocket);
        Thread annehmen = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    verbindungen.add(socket);
                    Thread bedienen = new Thread(() -> bediene(socket));
                    bedienen.setDaemon(true);
                    bedienen.start();
                } catch (IOException e) {
                    // closed by stoppe()
                }
            }
        });
        annehmen.setDaemon(true);
        annehmen.start();
    }

    /** Request: int length (4 + n), int id, n bytes. Reply: int length (5 + m), int id, status, m bytes. */
    private void bediene(Socket socket) {
        try (Socket s = socket) {
            DataInputStream ein = new DataInputStream(s.getInputStream());
            DataOutputStream aus = new DataOutputStream(s.getOutputStream());
            while (true) {
                int laenge = ein.readInt();
                int id = ein.readInt();
                if (laenge < 5 || laenge > 1 << 20) {
                    return;
                }
                byte[] anfrage = new byte[laenge - 4];
                ein.readFully(anfrage);
                byte status = 0;
                byte[] antwort;
                try {
                    antwort = beantworte(ByteBuffer.wrap(anfrage));
                } catch (RuntimeException e) {
                    status = 1;
                    antwort = new byte[0];
                }
                aus.writeInt(5 + antwort.length);
                aus.writeInt(id);
                aus.writeByte(status);
                aus.write(antwort);
                aus.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            // the connection broke or stoppe() closed it
        } finally {
            verbindungen.remove(socket);
        }
    }

    /** Runs one command; a malformed frame throws, which the caller answers with status 1. */
    synchronized byte[] beantworte(ByteBuffer anfrage) {
        Antwort antwort = new Antwort();
        byte befehl = anfrage.get();
        switch (befehl) {
            case 1:
                break;
            case 2:
                suche(anfrage.get() & 0xFF, text(anfrage), antwort);
                break;
            case 3:
                Station station = station(anfrage.getInt());
                antwort.schreibe((byte) station.gleise.size());
                for (String gleis : station.gleise) {
                    antwort.schreibeText(gleis);
                }
                break;
            case 4:
                meldeKnoten(anfrage, antwort);
                break;
            case 5:
                byte[] von = token(anfrage);
                byte[] an = token(anfrage);
                Nachricht nachricht = new Nachricht();
                nachricht.von = sha256(von);
                nachricht.an = an;
                nachricht.erstellt = System.currentTimeMillis() / 1000;
                nachricht.inhalt = rest(anfrage);
                nachricht.hash = sha256(nachricht.von, an, ByteBuffer.allocate(16).putLong(nachricht.erstellt).putLong(zaehler++).array(), nachricht.inhalt);
                nachrichten.put(hex(nachricht.hash), nachricht);
                antwort.schreibe(nachricht.hash);
                break;
            case 6:
                byte[] fuer = sha256(token(anfrage));
                int hoechstens = anfrage.get() & 0xFF;
                List<Nachricht> gefunden = new ArrayList<>();
                for (Nachricht n : nachrichten.values()) {
                    if (Arrays.equals(n.an, fuer) && gefunden.size() < Math.min(hoechstens, 127)) {
                        gefunden.add(n);
                    }
                }
                antwort.schreibe((byte) gefunden.size());
                for (Nachricht n : gefunden) {
                    antwort.schreibe(n.von);
                    antwort.schreibeLong(n.erstellt);
                    antwort.schreibe(n.hash);
                    antwort.schreibeInt(n.inhalt.length);
                    antwort.schreibe(n.inhalt);
                }
                break;
            case 7:
                if (anfrage.remaining() % 32 != 0) {
                    throw new IllegalArgumentException("hashes of 32 bytes expected");
                }
                boolean alle = true;
                while (anfrage.hasRemaining()) {
                    alle &= nachrichten.remove(hex(token(anfrage))) != null;
                }
                antwort.schreibe((byte) (alle ? 1 : 0));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + befehl);
        }
        if (anfrage.hasRemaining()) {
            throw new IllegalArgumentException("frame too long");
        }
        return antwort.bytes();
    }

    /** The stations whose name holds the text, ignoring case; the larger the share of the name, the better. */
    private void suche(int hoechstens, String text, Antwort antwort) {
        String gesucht = text.toLowerCase(Locale.GERMAN);
        List<Station> treffer = new ArrayList<>();
        for (Station station : stationen) {
            if (!gesucht.isEmpty() && station.name.toLowerCase(Locale.GERMAN).contains(gesucht)) {
                treffer.add(station);
            }
        }
        treffer.sort((a, b) -> a.name.length() != b.name.length() ? a.name.length() - b.name.length() : a.name.compareTo(b.name));
        treffer = treffer.subList(0, Math.min(treffer.size(), Math.min(hoechstens, 127)));
        antwort.schreibe((byte) treffer.size());
        for (Station station : treffer) {
            antwort.schreibe((byte) Math.round(255f * gesucht.length() / station.name.length()));
            antwort.schreibeInt(station.id);
            antwort.schreibeText(station.name);
        }
    }

    /** A node meets the first earlier unmatched one of the same station, departure and track with the other flag. */
    private void meldeKnoten(ByteBuffer anfrage, Antwort antwort) {
        Knoten neu = new Knoten();
        neu.station = station(anfrage.getInt()).id;
        neu.abfahrt = anfrage.getLong();
        neu.hilft = anfrage.get() == 1;
        neu.gleis = text(anfrage);
        neu.privateToken = new byte[32];
        zufall.nextBytes(neu.privateToken);
        Knoten partner = null;
        for (Knoten k : knoten) {
            if (!k.verbunden && k.station == neu.station && k.abfahrt == neu.abfahrt && k.gleis.equals(neu.gleis) && k.hilft != neu.hilft) {
                partner = k;
                break;
            }
        }
        knoten.add(neu);
        if (partner != null) {
            partner.verbunden = true;
            neu.verbunden = true;
            antwort.schreibe((byte) 1);
            antwort.schreibe(neu.privateToken);
            antwort.schreibe(sha256(partner.privateToken));
        } else {
            antwort.schreibe((byte) 0);
            antwort.schreibe(neu.privateToken);
        }
    }

    private Station station(int id) {
        for (Station station : stationen) {
            if (station.id == id) {
                return station;
            }
        }
        throw new IllegalArgumentException("unknown station " + id);
    }

    private static byte[] token(ByteBuffer anfrage) {
        byte[] token = new byte[32];
        anfrage.get(token);
        return token;
    }

    private static byte[] rest(ByteBuffer anfrage) {
        byte[] rest = new byte[anfrage.remaining()];
        anfrage.get(rest);
        return rest;
    }

    private static String text(ByteBuffer anfrage) {
        return new String(rest(anfrage), StandardCharsets.UTF_8);
    }

    /** A public token is the SHA-256 of its private token, as PrivateToken.toPublicToken makes it. */
    static byte[] sha256(byte[]... teile) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] teil : teile) {
                md.update(teil);
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A reply's payload, big-endian. */
    static class Antwort {
        private final ByteArrayOutputStream puffer = new ByteArrayOutputStream();

        void schreibe(byte b) {
            puffer.write(b);
        }

        void schreibe(byte[] b) {
            puffer.write(b, 0, b.length);
        }

        void schreibeInt(int i) {
            schreibe(ByteBuffer.allocate(4).putInt(i).array());
        }

        void schreibeLong(long l) {
            schreibe(ByteBuffer.allocate(8).putLong(l).array());
        }

        void schreibeText(String text) {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            schreibe(ByteBuffer.allocate(2).putShort((short) b.length).array());
            schreibe(b);
        }

        byte[] bytes() {
            return puffer.toByteArray();
        }
    }
}
