/*
 * Stand-in for the Seafile Android client library's SeafConnection (com.seafile.seadroid2), which
 * no registry serves: one account's calls to a Seafile server over its web API v2, by plain
 * HttpURLConnection. Written from the app's calls only; stubs/seafile/server/SeafileServer.java
 * answers them. The token is fetched by doLogin(), or by the first call that needs it.
 */
package com.seafile.seadroid2;

import android.util.Pair;

import com.seafile.seadroid2.account.Account;
import com.seafile.seadroid2.data.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SeafConnection {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 8192;

    private final Account account;
    private String token = null;

    public SeafConnection(Account account) {
        this.account = account;
    }

    /** The server address with its scheme and a closing "/": "host:8000" -> "http://host:8000/". */
    private String baseUrl() {
        String s = account.server;
        if (!s.contains("://"))
            s = "http://" + s;
        return s.endsWith("/") ? s : s + "/";
    }

    /**
     * Asks the server for the account's token. False when the server answered without one; a refusal
     * throws a SeafException carrying the HTTP code (400: wrong email or password).
     */
    public boolean doLogin() throws SeafException {
        String form = "username=" + encode(account.email) + "&password=" + encode(account.passwd);
        HttpURLConnection conn = open(baseUrl() + "api2/auth-token/", "POST", false);
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
            String body = readAnswer(conn);
            token = new JSONObject(body).optString("token", null);
            return token != null && token.length() != 0;
        } catch (IOException e) {
            throw ioFailure(e);
        } catch (JSONException e) {
            throw new SeafException(0, "Invalid answer to login: " + e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    /** The account's libraries as the server lists them: a JSON array as text. */
    public String getRepos() throws SeafException {
        return get(baseUrl() + "api2/repos/", null).second;
    }

    /**
     * The entries of folder path of library repoID: the folder's id and a JSON array as text.
     * cachedDirID is accepted as callers pass it; every call lists the folder afresh.
     */
    public Pair<String, String> getDirents(String repoID, String path, String cachedDirID) throws SeafException {
        return get(baseUrl() + "api2/repos/" + repoID + "/dir/?p=" + encode(path), "oid");
    }

    /**
     * Downloads file path of library repoID to localPath; monitor (may be null) is told of the bytes
     * received. cachedFileID is accepted as callers pass it; every call downloads afresh.
     */
    public File getFile(String repoID, String path, String localPath, String cachedFileID,
            ProgressMonitor monitor) throws SeafException {
        String link = linkFrom(get(baseUrl() + "api2/repos/" + repoID + "/file/?p=" + encode(path), null).second);
        File file = new File(localPath);
        HttpURLConnection conn = open(link, "GET", false);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new SeafException(code, readError(conn));
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (monitor != null) {
                        if (monitor.isCancelled())
                            throw new SeafException(0, "Download cancelled");
                        monitor.onProgressNotify(done);
                    }
                }
                out.close();
            } catch (IOException | SeafException e) {
                // no half file stays behind
                out.close();
                file.delete();
                throw e;
            } finally {
                in.close();
            }
            return file;
        } catch (IOException e) {
            throw ioFailure(e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Uploads filePath into folder dir of library repoID under fileName (the file's own name when
     * null) and gives the new file's id; monitor is told of the bytes sent. conversion is accepted as
     * callers pass it; the server stores the bytes as they are.
     */
    public String uploadFile(String repoID, String dir, String filePath, String fileName, int conversion,
            ProgressMonitor monitor) throws SeafException {
        String link = linkFrom(get(baseUrl() + "api2/repos/" + repoID + "/upload-link/", null).second);
        File file = new File(filePath);
        String boundary = "----seafstub" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        formField(head, boundary, "parent_dir", dir);
        if (fileName != null)
            formField(head, boundary, "file_name", fileName);
        write(head, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = open(link, "POST", false);
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(head.size() + file.length() + tail.length);
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                out.write(head.toByteArray());
                byte[] buf = new byte[BUFFER_SIZE];
                long sent = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    sent += n;
                    if (monitor != null) {
                        if (monitor.isCancelled())
                            throw new SeafException(0, "Upload cancelled");
                        monitor.onProgressNotify(sent);
                    }
                }
                out.write(tail);
            } finally {
                in.close();
                out.close();
            }
            return readAnswer(conn).trim();
        } catch (IOException e) {
            throw ioFailure(e);
        } finally {
            conn.disconnect();
        }
    }

    /** GET with the token: the header named header (null: none) and the answer's text. */
    private Pair<String, String> get(String url, String header) throws SeafException {
        if (token == null && !doLogin())
            throw new SeafException(0, "Login failed");
        HttpURLConnection conn = open(url, "GET", true);
        try {
            String body = readAnswer(conn);
            return new Pair<String, String>(header == null ? null : conn.getHeaderField(header), body);
        } catch (IOException e) {
            throw ioFailure(e);
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method, boolean withToken) throws SeafException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            if (withToken)
                conn.setRequestProperty("Authorization", "Token " + token);
            return conn;
        } catch (IOException e) {
            throw ioFailure(e);
        }
    }

    /** the answer's text; any code but 200 throws a SeafException carrying it */
    private static String readAnswer(HttpURLConnection conn) throws IOException, SeafException {
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
            throw new SeafException(code, readError(conn));
        return readText(conn.getInputStream());
    }

    private static String readError(HttpURLConnection conn) throws IOException {
        InputStream err = conn.getErrorStream();
        String text = err == null ? "" : readText(err);
        return "HTTP " + conn.getResponseCode() + (text.length() == 0 ? "" : ": " + text);
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];
        int n;
        try {
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** the server answers a download or upload link as a JSON string */
    private static String linkFrom(String answer) throws SeafException {
        try {
            Object v = new JSONTokener(answer).nextValue();
            if (v instanceof String)
                return (String) v;
        } catch (JSONException e) {
            // falls through
        }
        throw new SeafException(0, "Invalid link from server: " + answer);
    }

    private static void formField(ByteArrayOutputStream out, String boundary, String name, String value) {
        write(out, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SeafException ioFailure(IOException e) {
        if (e instanceof SSLException)
            return SeafException.sslException;
        return new SeafException(0, "Network error: " + e.toString());
    }
}
