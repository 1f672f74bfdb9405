// Stand-in for the signing server's HTTPS front end: HTTP/1.1 over JDK TLS on 127.0.0.1 with the certificate of
// res/raw/development_root_cert. Written on a plain SSLServerSocket because com.sun.net.httpserver rewrites header names
// ("Api-supported-versions"), while the SDK looks up "api-supported-versions" and "CPDSS-TotalPageCount" case-sensitively.
package ru.altatro.ckey.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * One request per connection (the SDK sends {@code Connection: close}); every response carries {@code Date}.
 */
final class HttpsEndpoint {

    /** A parsed request. */
    static final class Request {
        String method;
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A response; header names are sent as written. */
    static final class Response {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        /** If not negative, only this many body bytes are sent, then the server waits until the client gives up (its read timeout). */
        int abortAfter = -1;

        Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");

    private final SSLServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "signing-server");
        t.setDaemon(true);
        return t;
    });

    HttpsEndpoint(int port, Handler handler) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers(), null, null);
        socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    workers.execute(() -> serve(s, handler));
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        System.err.println("SigningServer: accept failed: " + e);
                    }
                }
            }
        });
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    private static KeyManager[] keyManagers() throws Exception {
        String pem;
        try (InputStream in = HttpsEndpoint.class.getResourceAsStream("tls.pem")) {
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        PrivateKey key = null;
        List<Certificate> chain = new ArrayList<>();
        for (Matcher m = PEM.matcher(pem); m.find(); ) {
            byte[] der = Base64.getMimeDecoder().decode(m.group(2));
            if (m.group(1).equals("PRIVATE KEY")) {
                key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            } else {
                chain.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
            }
        }
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", key, password, chain.toArray(new Certificate[0]));
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        return factory.getKeyManagers();
    }

    private static void serve(Socket s, Handler handler) {
        try (s) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            if (line.length < 3) {
                return;
            }
            Request r = new Request();
            r.method = line[0];
            int q = line[1].indexOf('?');
            r.path = q < 0 ? line[1] : line[1].substring(0, q);
            if (q >= 0) {
                for (String pair : line[1].substring(q + 1).split("&")) {
                    int e = pair.indexOf('=');
                    if (e > 0) {
                        r.query.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) {
                    r.headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
                }
            }
            r.body = readBody(in, r.headers);
            Response response;
            try {
                response = handler.handle(r);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(500, "application/json", "{\"error\":\"internal_error\"}".getBytes(StandardCharsets.UTF_8));
            }
            write(s, r, response);
        } catch (IOException ignored) {
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        // Only Content-Length decides the body length here. A request sent with Transfer-Encoding:
        // chunked and no length is read as having an empty body, whereas HTTP/1.1 requires a
        // server to decode chunked request bodies.
        String length = headers.get("Content-Length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(Socket s, Request r, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.code).append(' ').append(reason(response.code)).append("\r\n");
        head.append("Date: ").append(HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        if (response.contentType != null) {
            head.append("Content-Type: ").append(response.contentType).append("\r\n");
        }
        response.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = s.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!r.method.equals("HEAD")) {
            if (response.abortAfter >= 0 && response.abortAfter < response.body.length) {
                out.write(response.body, 0, response.abortAfter);
                out.flush();
                s.getInputStream().read();
                return;
            }
            out.write(response.body);
        }
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Internal Server Error";
        }
    }
}
