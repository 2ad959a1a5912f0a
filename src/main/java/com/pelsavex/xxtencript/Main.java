/*
 * Reads a script from a file or standard input, posts it as a multipart upload to an HTTP
 * encryption service, and writes the service's response bytes to standard output. main takes up to
 * four optional arguments in fixed order: service URL, read timeout, connect timeout and input
 * file. It reads the whole input as UTF-8 text and hands it to XXTEncript, which builds the full
 * request body in memory and returns the response body. Every failure becomes a RuntimeException
 * whose message main prints to standard error.
 */
package com.pelsavex.xxtencript;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.zip.GZIPOutputStream;

public class Main {
    /**
     * Returns the raw response body only on HTTP 200; every other outcome throws, with I/O
     * failures wrapped under code 11938, and the connection is disconnected in the finally block
     * either way.
     */
    private static byte[] XXTEncript(String script, URL encryptAPI, int readTimeout, int connectTimeout) throws RuntimeException {
        HttpURLConnection httpConn = null;
        try {
            httpConn = (HttpURLConnection)encryptAPI.openConnection();

            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
            httpConn.setUseCaches(false);

            // Appending the current time in milliseconds gives each request its own boundary; the
            // same value opens the part below and closes it with a trailing "--".
            final String BOUNDARY = "----XXTColorPickerBoundary" + System.currentTimeMillis();
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            ByteArrayOutputStream sb = new ByteArrayOutputStream();

            sb.write(("--").getBytes());
            sb.write(BOUNDARY.getBytes());
            sb.write(("\r\n").getBytes());
            sb.write(("Content-Disposition: form-data; name=\"script\"; filename=\"1.lua.lua\"\r\n").getBytes());

            // The script is encoded as UTF-8 here, matching the UTF-8 decoding main uses when it
            // reads the input.
            byte[] origBytes = script.getBytes("UTF-8");
            ByteArrayInputStream bis = new ByteArrayInputStream(origBytes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            int c = bis.read();
            while(c != -1) {
                gos.write(c);
                c = bis.read();
            }
            // Closing the gzip stream writes its trailer, so it must happen before toByteArray or
            // the compressed bytes would be incomplete.
            gos.close();
            byte[] compressedBytes = bos.toByteArray();
            // send the plain script when gzip would not make it smaller
            if(compressedBytes.length > origBytes.length) {
                sb.write(("Content-Type: application/octet-stream\r\n\r\n").getBytes());
                sb.write(origBytes);
            } else {
                sb.write(("Content-Type: application/x-gzip\r\n\r\n").getBytes());
                sb.write(compressedBytes);
            }

            sb.write(("\r\n--").getBytes());
            sb.write(BOUNDARY.getBytes());
            sb.write(("--\r\n").getBytes());

            // The body is fully assembled first so its exact length can go into Content-Length,
            // and all headers must be set before connect().
            byte[] contents = sb.toByteArray();
            
            httpConn.setRequestProperty("Content-Length",
                    String.format("%d", contents.length));
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            httpConn.connect();

            OutputStream out = httpConn.getOutputStream();
            out.write(contents);
            out.close();

            // A 400 means the service refused the script and its body is shown as the reason. Any
            // other non-200 status gets code 11934 with its body. Below 400, or with an empty body,
            // there is no error stream: the reason is then empty, and 11934 shows the status.
            if (HttpURLConnection.HTTP_OK != httpConn.getResponseCode()) {
                if (HttpURLConnection.HTTP_BAD_REQUEST == httpConn.getResponseCode()) {
                    InputStream is = httpConn.getErrorStream();
                    String errmsg = is == null ? "" : readInputStreamString(is, "UTF-8");
                    if (is != null) {
                        is.close();
                    }
                    throw new RuntimeException("✘：" + errmsg);
                } else {
                    InputStream is = httpConn.getErrorStream();
                    String errmsg = is == null ? String.valueOf(httpConn.getResponseCode()) : readInputStreamString(is, "UTF-8");
                    if (is != null) {
                        is.close();
                    }
                    throw new RuntimeException("Unknown Error 11934：" + errmsg);
                }
            }
            // Reached only for status 200; readInputStreamBytes reads this stream to its end and
            // closes it.
            InputStream is = httpConn.getInputStream();
            byte[] ret = readInputStreamBytes(is);
            is.close();
            return ret;
        } catch (IOException e) {
            // The stack trace goes to standard error, and main then also prints the wrapped
            // message there.
            e.printStackTrace();
            throw new RuntimeException("Unknown Error 11938：" + e.getMessage());
        } finally {
            try {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the whole stream with the given charset in chunks of up to 1024 chars and returns
     * it, or an empty string for an empty stream; closing the reader also closes the stream passed
     * in.
     */
    private static String readInputStreamString(InputStream is, String charset) throws IOException {
        StringBuilder sb = new StringBuilder();

        char[] chars = new char[1024];
        // Because the buffer wraps chars, its position after each read is the count of chars just
        // filled in.
        CharBuffer cb = CharBuffer.wrap(chars);
        cb.clear();

        BufferedReader responseReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is), charset));
        while (responseReader.read(cb) != -1) {
            // For example, a read of 300 chars leaves position 300, so chars 0 to 299 are
            // appended, and clear() resets the position to 0 for the next read.
            sb.append(chars, 0, cb.position());
            cb.clear();
        }
        responseReader.close();
        return sb.toString();
    }

    /**
     * Copies the stream into a byte array in chunks of up to 1024 bytes, stopping when read
     * returns 0 or -1, and closes the stream.
     */
    private static byte[] readInputStreamBytes(InputStream is) throws IOException {
        BufferedInputStream bufin = new BufferedInputStream(is);
        int buffSize = 1024;
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffSize);

        byte[] temp = new byte[buffSize];
        int size = 0;
        while ((size = bufin.read(temp)) > 0) {
            out.write(temp, 0, size);
        }
        bufin.close();
        return out.toByteArray();
    }

    /**
     * Missing arguments keep the defaults of 5000 ms for both timeouts, the built-in URL, and
     * standard input as the source.
     */
    public static void main(String[] args) {
        try {
            int readTimeout = 5000;
            int connectTimeout = 5000;
            URL encryptAPI;
            if(args.length > 0) {
                try {
                    encryptAPI = new URL(args[0]);
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Bad argument #1 `encryptAPI`: malformed url <" + args[0] +">.");
                }
            } else {
                encryptAPI = new URL("http://encrypt-service.example/encrypt");
            }
            if(args.length > 1) {
                try {
                    readTimeout = Integer.parseInt(args[1]);
                } catch(NumberFormatException e) {
                    throw new RuntimeException("Bad argument #2 `readTimeout`: integer expected.");
                }
            }
            if(args.length > 2) {
                try {
                    connectTimeout = Integer.parseInt(args[2]);
                } catch(NumberFormatException e) {
                    throw new RuntimeException("Bad argument #3 `connectTimeout`: integer expected.");
                }
            }
            InputStream fis;
            if(args.length > 3) {
                try {
                    fis = new FileInputStream(args[3]);
                } catch(FileNotFoundException e) {
                    throw new RuntimeException("Bad argument #4 `inputFileName`: file `" + args[3] + "` not found.");
                }
            } else {
                fis = System.in;
            }
            // The response bytes are written as they are, with no added newline; the input stream,
            // even System.in, is closed while being read.
            System.out.write(XXTEncript(readInputStreamString(fis, "UTF-8"), encryptAPI, readTimeout, connectTimeout));
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

}
