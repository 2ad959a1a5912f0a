// A stand-in for the remote script encryption service, not part of the program: it lets the
// encrypt jobs run on this machine. It serves only /encrypt, the way Main calls it, and answers
// with the script encrypted by AES-128/ECB/PKCS5Padding under KEY.
// Start it with the JDK's single-file launcher: java stubs/EncryptService.java PORT KEY
// (KEY: 16 characters whose UTF-8 bytes are the AES key).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptService {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        SecretKeySpec key = new SecretKeySpec(args[1].getBytes(StandardCharsets.UTF_8), "AES");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/encrypt", exchange -> {
            try {
                byte[] script = scriptPart(exchange);
                if (script.length == 0) {
                    reply(exchange, 400, "empty script".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                reply(exchange, 200, cipher.doFinal(script));
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/encrypt");
    }

    // The bytes of the multipart part named "script", gunzipped when sent as application/x-gzip;
    // empty when there is no such part.
    private static byte[] scriptPart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd).toLowerCase();
            if (!headers.contains("name=\"script\"")) {
                continue;
            }
            byte[] data = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("content-type: application/x-gzip")) {
                return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
            }
            return data;
        }
        return new byte[0];
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
