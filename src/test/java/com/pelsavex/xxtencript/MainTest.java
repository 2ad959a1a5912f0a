/*
 * Runs Main.main in the same JVM against a local HTTP encrypt service, which is started once as a
 * child JVM from the stub source with the same KEY. Each test captures stdout as raw bytes and
 * stderr as text. Scripts are checked by decrypting stdout with KEY and comparing the result to
 * the input. The class-wide process and url are set before any test runs, and the process is
 * destroyed after all tests finish.
 */
package com.pelsavex.xxtencript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * Sixteen ASCII characters, so the UTF-8 bytes form a 128-bit AES key. The service and
     * decryptedOut must both use it.
     */
    private static final String KEY = "0123456789abcdef";
    private static Process stub;
    private static String url;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] outBytes;
    private String err;

    @BeforeClass
    public static void startStub() throws Exception {
        int port = freePort();
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/EncryptService.java", String.valueOf(port), KEY).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        url = "http://127.0.0.1:" + port + "/encrypt";
        String line;
        // Echoes the child's merged output until the ready line appears. If the child exits first,
        // readLine returns null and the assertion below fails.
        while ((line = lines.readLine()) != null && !line.equals("listening on " + url)) {
            System.out.println(line);
        }
        assertEquals("listening on " + url, line);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port, and try-with-resources releases it on return. At
        // the last call in showsServiceFailures this leaves a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Stdout stays as raw bytes because it carries ciphertext.
     */
    private void run(String stdin, String... args) {
        PrintStream oldOut = System.out, oldErr = System.err;
        InputStream oldIn = System.in;
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream(), errBuf = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBuf, true));
            System.setErr(new PrintStream(errBuf, true, StandardCharsets.UTF_8));
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            Main.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setIn(oldIn);
        }
        outBytes = outBuf.toByteArray();
        err = errBuf.toString(StandardCharsets.UTF_8);
    }

    private String lastErrLine() {
        // Trimming first drops trailing newlines, and the pattern splits on both LF and CRLF.
        String[] lines = err.trim().split("\r?\n");
        return lines[lines.length - 1];
    }

    private String decryptedOut() throws Exception {
        // Must match the service's mode and padding. doFinal throws if stdout is not whole,
        // correctly padded ciphertext.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(outBytes), StandardCharsets.UTF_8);
    }

    @Test
    public void rejectsBadArguments() {
        String missing = new File(tmp.getRoot(), "missing.lua").getPath();
        // The bad argument sits at index i, so case i expects "Bad argument #" + (i + 1). For
        // example, {url, "5000", "soon"} gives "#3".
        String[][] cases = {
            {"not-a-url"},
            {url, "soon"},
            {url, "5000", "soon"},
            {url, "5000", "5000", missing},
        };
        for (int i = 0; i < cases.length; i++) {
            run("", cases[i]);
            assertTrue(err, err.startsWith("Bad argument #" + (i + 1) + " "));
            assertArrayEquals(new byte[0], outBytes);
        }
    }

    @Test
    public void encryptsScriptFile() throws Exception {
        // Too short for gzip to shrink, so it is sent plain.
        String script = "print(\"hi\")\n";
        File file = tmp.newFile("script.lua");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        run("", url, "5000", "5000", file.getPath());
        assertEquals("", err);
        assertEquals(script, decryptedOut());
    }

    @Test
    public void encryptsScriptFromStdin() throws Exception {
        // Repetitive enough for gzip to shrink, so it is sent gzipped.
        String script = "sys.toast(\"héllo\")\n".repeat(100);
        run(script, url);
        assertEquals("", err);
        assertEquals(script, decryptedOut());
    }

    @Test
    public void showsServiceFailures() throws Exception {
        run("", url);
        assertEquals("✘：empty script", err.trim());
        // The stub has no context for /nothing, so HttpServer answers it with 404.
        run("print(1)", url.replace("/encrypt", "/nothing"));
        assertTrue(err, lastErrLine().startsWith("Unknown Error 11934："));
        run("print(1)", "http://127.0.0.1:" + freePort() + "/encrypt", "5000", "5000");
        assertTrue(err, lastErrLine().startsWith("Unknown Error 11938："));
        assertArrayEquals(new byte[0], outBytes);
    }
}
