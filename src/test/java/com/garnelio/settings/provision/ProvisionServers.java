/*
 * Runs local configuration servers for provisioning tests and records what they were asked. http
 * starts a JDK HttpServer or HttpsServer on a free loopback port; its handler answer looks each
 * path up in files and, when credentials is set, demands Basic or Digest auth checked by
 * authorized. tftp starts a read-only TFTP server whose own thread hands each read request to
 * send. files, credentials and digest may be set before or between requests, and stop shuts down
 * whichever servers were started. HTTPS needs trustTestKey to have run first, since http reads the
 * key store it creates.
 */
package com.garnelio.settings.provision;

import com.garnelio.common.ThreadManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Configuration servers on this machine: HTTP and HTTPS (the JDK's server) with Basic or Digest
 * auth, and TFTP (commons-net's packets on a UDP socket). Each serves the files put in {@link #files}
 * and notes each request in {@link #asked}.
 */
public final class ProvisionServers {

    private static final String PASSWORD = "changeit";
    /**
     * Created once by trustTestKey and shared by every instance; null until then.
     */
    private static File keyStore;

    /**
     * Maps an HTTP path or a TFTP file name to the body served for it.
     */
    public final Map<String, String> files = new HashMap<>();
    /**
     * Synchronized because server threads add to it while the test thread reads it.
     */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /** user:password the HTTP server asks for, none when null. */
    public String credentials;
    /**
     * Chooses a Digest challenge over a Basic one when credentials is set.
     */
    public boolean digest;
    private HttpServer http;
    private TFTP tftp;

    /**
     * A self-signed key for 127.0.0.1, made once per JVM, which the platform then trusts: call it
     * before the app first opens an HTTPS connection.
     */
    public static synchronized void trustTestKey() throws Exception {
        if (keyStore != null) {
            return;
        }
        // The temp file is deleted straight away so keytool creates the store itself at that path.
        // deleteOnExit removes it when the JVM ends.
        keyStore = File.createTempFile("provision", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        // These properties name the JVM's default trust store, which is why they must be set
        // before the first HTTPS connection.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    /** Starts the HTTP server, or the HTTPS one; returns its port. */
    public int http(boolean https) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the port actually
        // used is read back at the end.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            // Loads the key made by trustTestKey, so keyStore must not be null here.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Only key managers are given; null trust managers and a null random source select the
            // defaults.
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http = server;
        } else {
            http = HttpServer.create(address, 0);
        }
        http.createContext("/", this::answer);
        http.start();
        return http.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Records the path, the Authorization header and the User-Agent, each as "null" when
        // missing, before any check.
        asked.add(path + " " + auth + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        String body = files.get(path);
        int code = body == null ? 404 : 200;
        // Auth is checked after the lookup, so an unauthorized request gets 401 whether or not the
        // file exists.
        if (credentials != null && !authorized(auth, path)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", digest
                    ? "Digest realm=\"cfg\", nonce=\"4e0c1f\", qop=\"auth\", opaque=\"0a1b\"" : "Basic realm=\"cfg\"");
            code = 401;
            body = "denied";
        }
        // A missing file gets a 404 with the body "not found". Content-Length is the UTF-8 byte
        // count.
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean authorized(String auth, String path) {
        if (auth == null) {
            return false;
        }
        if (!digest) {
            // Basic auth passes only on the exact header "Basic " followed by the Base64 of
            // credentials.
            return auth.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        Map<String, String> p = new HashMap<>();
        // Collects each name=value pair, quoted or not, after the "Digest " prefix. For example,
        // username="Mufasa", nc=00000001 maps username to Mufasa and nc to 00000001. Each value
        // stops at a comma or a quote.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.replaceFirst("^Digest ", ""));
        while (m.find()) {
            p.put(m.group(1), m.group(2));
        }
        // The limit of 2 keeps any colon after the first one inside the password.
        String[] userPass = credentials.split(":", 2);
        String ha1 = md5(userPass[0] + ":cfg:" + userPass[1]);
        // The method in the hash is fixed to GET.
        String ha2 = md5("GET:" + path);
        String expected = md5(ha1 + ":4e0c1f:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
        // User, URI and opaque must match as well as the response.
        return userPass[0].equals(p.get("username")) && path.equals(p.get("uri")) && "0a1b".equals(p.get("opaque"))
                && expected.equals(p.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff prints negative bytes as two hex digits, so -1 gives "ff" and
                // the whole digest gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Wrapped as unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the TFTP server; returns its port. */
    public int tftp() throws Exception {
        tftp = new TFTP();
        // A zero timeout is passed so the listening socket's receive waits without limit.
        tftp.setDefaultTimeout(java.time.Duration.ZERO);
        tftp.open(0, InetAddress.getLoopbackAddress());
        // The listening loop runs until receive throws, which close in stop causes. Packets other
        // than read requests are ignored.
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    TFTPPacket request = tftp.receive();
                    if (request instanceof TFTPReadRequestPacket) {
                        send(((TFTPReadRequestPacket) request).getFilename(), request);
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Marked daemon so the thread never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return tftp.getLocalPort();
    }

    /** Answers from a port of its own, as a TFTP server does for each transfer. */
    private void send(String name, TFTPPacket request) throws Exception {
        asked.add(name);
        String file = files.get(name);
        // Each transfer gets a new socket on a new free port.
        TFTP transfer = new TFTP();
        transfer.open(0, InetAddress.getLoopbackAddress());
        try {
            if (file == null) {
                // An unknown name gets a file-not-found error packet and no data.
                transfer.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "no " + name));
                return;
            }
            byte[] data = file.getBytes(StandardCharsets.UTF_8);
            // Sends the file in blocks of SEGMENT_SIZE (512) bytes numbered from 1, waiting for a
            // packet back after each. A block shorter than the segment ends the transfer. So 1100
            // bytes go as 512, 512 and 76. 1024 bytes go as 512, 512 and an empty third block, and
            // an empty file goes as one empty block.
            for (int block = 1, offset = 0; ; block++, offset += TFTPPacket.SEGMENT_SIZE) {
                int length = Math.min(TFTPPacket.SEGMENT_SIZE, data.length - offset);
                transfer.send(new TFTPDataPacket(request.getAddress(), request.getPort(), block, data, offset, length));
                // The reply packet is read but its content is not checked.
                transfer.receive();
                if (length < TFTPPacket.SEGMENT_SIZE) {
                    return;
                }
            }
        } finally {
            transfer.close();
        }
    }

    public void stop() {
        if (http != null) {
            // Stops at once with no delay; closing tftp makes the listening thread's receive
            // throw, which ends that thread.
            http.stop(0);
        }
        if (tftp != null) {
            tftp.close();
        }
    }

    /** Waits until the provisioning run started before has ended (it runs on the app's single worker). */
    public static void awaitProvisioning() throws InterruptedException {
        // Queues a task on ThreadManager's single-thread executor that counts the latch down. It
        // runs after the work queued before it on that thread.
        CountDownLatch done = new CountDownLatch(1);
        ThreadManager.executeSingleThread(done::countDown);
        // Gives up with an AssertionError after 30 s.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("provisioning did not end");
        }
    }
}
