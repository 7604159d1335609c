/*
 * Runs AnyShareStoreStrategy end to end against a DocServer in the same JVM, reached over loopback
 * HTTP. One server is shared by the class: it is started once before all tests and gives tokens
 * that last an hour and PUT uploads. Two tests start their own server, one for POST uploads and
 * one for one-second tokens, and stop it in finally so it goes away even when an assertion fails.
 * Each test builds a store through store() and checks a path through it: uploads land at the
 * expected folder path (read back through pathOf), downloads return the same bytes, and delete and
 * isExist agree.
 */
package com.melnelor.dcc.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import docserver.DocServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the store's operations against the document server stand-in, started in-process.
 */
class AnyShareStoreStrategyTest {

    /** "secret" and "wrong" as the README's openssl command makes them. */
    private static final String SECRET = "RLnSNTbFxZ2k80JiFF2pJy==";
    private static final String WRONG = "b2YKAVdqCZzsFha0+iNGxg==";

    /**
     * Documents stay in this server's memory until stop, so every test that shares it uploads
     * under its own paths.
     */
    private static DocServer server;

    @BeforeAll
    static void start() throws Exception {
        // With a token life of 3600 seconds, no test on this server needs a new token;
        // expiredTokenIsRefreshed starts its own one-second server for that.
        server = new DocServer(0, "alice", "secret", 3600, "PUT");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Takes the server as a parameter so tests with their own DocServer can point a store at it.
     * The server dispatches only on the method query parameter and the store, download and object
     * path prefixes, so the /api/... path parts are not checked. topDocpath /dcc is why every
     * pathOf result below starts with "/dcc". maxTotal 4 is the count that the download loop in
     * streamUploadDownloadDeleteAndExist goes past.
     */
    private static AnyShareStoreStrategy store(DocServer server, String name, String account, String password) {
        String url = server.url();
        FileStoreConfigDTO config = new FileStoreConfigDTO();
        config.setName(name);
        config.setType("anyshare");
        config.setUsername(account);
        config.setPassword(password);
        config.setDetails("{\"authUrl\": \"" + url + "/api/auth1\", \"fileUrl\": \"" + url + "/api/file\","
                + " \"dirUrl\": \"" + url + "/api/dir\", \"entrydocUrl\": \"" + url + "/api/entrydoc\","
                + " \"storeUrl\": \"" + url + "/\", \"topDocpath\": \"/dcc\", \"maxTotal\": 4}");
        AnyShareStoreStrategy store = new AnyShareStoreStrategy();
        store.setFileStoreConfig(config);
        return store;
    }

    /**
     * Asserts that downLoadFile reports true before returning the collected bytes, so a false
     * result fails the test instead of yielding an empty array.
     */
    private static byte[] download(AnyShareStoreStrategy store, String docid) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(store.downLoadFile(docid, out));
        return out.toByteArray();
    }

    @Test
    void liveOnlyWithGoodCredentials() throws Exception {
        assertTrue(store(server, "live", "alice", SECRET).isLive());
        // With this ciphertext the server answers login with 401.
        AnyShareStoreStrategy wrong = store(server, "wrong", "alice", WRONG);
        assertFalse(wrong.isLive());
        // The same bad login gives false from isLive but a RuntimeException from uploadFile.
        assertThrows(RuntimeException.class,
                () -> wrong.uploadFile("a.txt", new ByteArrayInputStream(new byte[1])));
    }

    /**
     * Turns a stall while waiting for a pooled connection into a failure after 10 seconds.
     */
    @Test
    @Timeout(10)
    void streamUploadDownloadDeleteAndExist() throws Exception {
        AnyShareStoreStrategy store = store(server, "stream", "alice", SECRET);
        byte[] bytes = "stored bytes".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> output = new HashMap<String, Object>();
        // Backslashes and a slash are mixed and the path has a leading separator, and pathOf shows
        // that both kinds separate folders and that the leading one is dropped. The output map
        // receives the path exactly as given under description.
        String docid = store.uploadFile("\\reports\\2026/q1.txt", new ByteArrayInputStream(bytes), output);
        assertEquals("/dcc/reports/2026/q1.txt", server.pathOf(docid));
        assertEquals("anyshare", output.get("type"));
        assertEquals(docid, output.get("docid"));
        assertEquals("\\reports\\2026/q1.txt", output.get("description"));
        assertFalse(output.get("rev").toString().isEmpty());
        // The overload without an output map, with a bare name that lands directly under /dcc.
        String second = store.uploadFile("q2.txt", new ByteArrayInputStream(bytes));
        assertEquals("/dcc/q2.txt", server.pathOf(second));

        assertTrue(store.isExist(docid));
        // The pool holds 4 connections: each must come back after the download's redirect.
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(bytes, download(store, docid));
        }
        assertTrue(store.delete(docid));
        assertFalse(store.isExist(docid));
        // The server holds no such docid, and isExist must answer false rather than throw.
        assertFalse(store.isExist("never-stored"));
    }

    @Test
    void fileUploadAndMissingFile(@TempDir File dir) throws Exception {
        AnyShareStoreStrategy store = store(server, "file", "alice", SECRET);
        File file = new File(dir, "f.bin");
        // Bytes 0 and 255 make any text decoding or signed-byte slip show up in the downloaded
        // array.
        Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 255});
        String docid = store.uploadFile("bin/f.bin", file);
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, download(store, docid));
        Map<String, Object> output = new HashMap<String, Object>();
        docid = store.uploadFile("bin/f2.bin", file, output);
        assertEquals("anyshare", output.get("type"));
        assertEquals(docid, output.get("docid"));
        assertEquals("bin/f2.bin", output.get("description"));
        assertFalse(output.get("rev").toString().isEmpty());
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, download(store, docid));
        // A missing local file surfaces as FileNotFoundException, not wrapped the way the
        // bad-credential failure above is.
        assertThrows(FileNotFoundException.class, () -> store.uploadFile("bin/g.bin", new File(dir, "none")));
    }

    @Test
    void multipartPostWithNonLatinPasswordAndPath() throws Exception {
        // On this server the upload comes back as a POST, and storage reads the body as multipart,
        // keeping the part whose headers carry the file name. The non-Latin password checks that
        // the login body reaches the server as UTF-8.
        DocServer post = new DocServer(0, "alice", "密码", 3600, "POST");
        try {
            // "密码" as the README's openssl command makes it
            AnyShareStoreStrategy store = store(post, "post", "alice", "kL5qrYipnoEeMjFA1xa0bw==");
            assertTrue(store.isLive());
            // CRLF followed by "--" is how multipart boundary lines begin, so content that broke
            // the framing would change the downloaded bytes.
            byte[] bytes = "posted\r\n--bytes".getBytes(StandardCharsets.UTF_8);
            // Non-Latin folder and file names must survive folder creation and the multipart part
            // header, which the server reads as UTF-8.
            String docid = store.uploadFile("报告/季度.txt", new ByteArrayInputStream(bytes));
            assertEquals("/dcc/报告/季度.txt", post.pathOf(docid));
            assertArrayEquals(bytes, download(store, docid));
        } finally {
            post.stop();
        }
    }

    @Test
    void expiredTokenIsRefreshed() throws Exception {
        // Tokens from this server last one second.
        DocServer shortLived = new DocServer(0, "alice", "secret", 1, "PUT");
        try {
            AnyShareStoreStrategy store = store(shortLived, "refresh", "alice", SECRET);
            assertTrue(store.isLive());
            // After 1.5 seconds the login token has expired, so the upload, and after the second
            // sleep isLive and the download, succeed only if the store obtains a new token.
            Thread.sleep(1500);
            String docid = store.uploadFile("r.txt", new ByteArrayInputStream(new byte[] {7}));
            Thread.sleep(1500);
            assertTrue(store.isLive());
            assertArrayEquals(new byte[] {7}, download(store, docid));
        } finally {
            shortLived.stop();
        }
    }

    @Test
    void descriptionsAreNoOps() throws Exception {
        // No config is set and no server is reached: these calls must work on a bare store, and
        // closeAll must not throw before anything has been opened.
        AnyShareStoreStrategy store = new AnyShareStoreStrategy();
        Map<String, Object> description = new HashMap<String, Object>();
        store.saveDescription(description);
        store.saveDescription("id", 1, description);
        assertNull(store.getDescription("id", 1));
        assertNull(store.getDescription(description));
        store.closeAll();
    }

    @Test
    void replaceServerSwapsSchemeAndHost() {
        assertEquals("http://localhost:8090/store/x?sig=1",
                AnyShareStoreStrategy.replaceServer("https://docs.example.com:9029/store/x?sig=1", "http://localhost:8090"));
        // An empty base leaves the URL as it is.
        assertEquals("https://docs.example.com/a", AnyShareStoreStrategy.replaceServer("https://docs.example.com/a", ""));
    }
}
