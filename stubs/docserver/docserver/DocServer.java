/*
 * Stand-in for the document server that AnyShareStoreStrategy talks to, which can't be had here.
 * One account, documents in memory, on 127.0.0.1 only. Start: DocServer PORT ACCOUNT PASSWORD
 */
package docserver;

import com.melnelor.bdf.util.IoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class DocServer {

    /** A folder or a file; a file exists once its upload has ended. */
    static class Doc {
        String parent, name, rev, auth;
        byte[] data;
        boolean folder, ended;
    }

    private static final String MISSING = "{\"errmsg\":\"no such document\"}";

    private final Map<String, Doc> docs = new ConcurrentHashMap<String, Doc>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> signatures = new ConcurrentHashMap<String, String>();
    private final String account, password, uploadMethod, userid = id(), refreshToken = id(), rootid = id();
    private final long expiresIn;
    private final HttpServer server;

    /**
     * @param port 0 for any free port
     * @param uploadMethod PUT or POST, the storage request that uploads hand back
     */
    public DocServer(int port, String account, String password, long expiresIn, String uploadMethod)
            throws IOException {
        this.account = account;
        this.password = password;
        this.expiresIn = expiresIn;
        this.uploadMethod = uploadMethod;
        Doc root = new Doc();
        root.folder = true;
        root.name = account;
        docs.put(rootid, root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DocServer server = new DocServer(Integer.parseInt(args[0]), args[1], args[2], 3600, "PUT");
        System.out.println("document server stand-in on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The folders and name from the root down to docid, joined by "/". */
    public String pathOf(String docid) {
        Doc doc = docs.get(docid);
        return doc.parent == null ? "" : pathOf(doc.parent) + "/" + doc.name;
    }

    private void handle(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int pos = pair.indexOf('=');
            query.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 3 && path[1].matches("store|download|object")) {
            storage(exchange, path[1], path[2], query.get("sig"));
            return;
        }
        String method = query.get("method");
        JSONObject body = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        if ("login".equals(method)) {
            JSONObject params = body.getJSONObject("params");
            boolean good = account.equals(params.optString("account")) && password.equals(params.optString("password"));
            send(exchange, good ? 200 : 401, good ? token() : "{\"errmsg\":\"bad account or password\"}");
            return;
        }
        if ("refresh".equals(method)) {
            boolean good = refreshToken.equals(body.optString("refresh_token"));
            send(exchange, good ? 200 : 401, good ? token() : "{\"errmsg\":\"unknown refresh token\"}");
            return;
        }
        Long expiry = tokens.get(String.valueOf(query.get("tokenid")));
        if (!userid.equals(query.get("userid")) || expiry == null || expiry < System.currentTimeMillis()) {
            send(exchange, 401, "{\"errmsg\":\"bad token\"}");
            return;
        }
        Doc doc = docs.get(body.optString("docid"));
        JSONObject answer = new JSONObject();
        if ("getbytype".equals(method)) {
            answer.put("docinfos", new JSONArray().put(new JSONObject().put("docid", rootid).put("name", account)));
        } else if (doc == null || doc.folder != method.matches("createmultileveldir|osbeginupload")) {
            send(exchange, 404, MISSING);
            return;
        } else if ("createmultileveldir".equals(method)) {
            String docid = body.getString("docid");
            for (String name : body.getString("path").split("/")) {
                if (!name.isEmpty()) {
                    docid = child(docid, name);
                }
            }
            answer.put("docid", docid);
        } else if ("osbeginupload".equals(method)) {
            Doc file = new Doc();
            file.parent = body.getString("docid");
            file.name = body.getString("name");
            file.rev = id();
            file.auth = "DOC " + id();
            String docid = id();
            docs.put(docid, file);
            String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(new Date());
            answer.put("docid", docid).put("rev", file.rev).put("name", file.name).put("authrequest", new JSONArray()
                    .put(uploadMethod).put(url() + "/store/" + docid)
                    .put("Content-Type: application/octet-stream").put("X-Doc-Date: " + date)
                    .put("Authorization: " + file.auth));
        } else if ("osendupload".equals(method) && doc.rev.equals(body.optString("rev")) && doc.data != null) {
            doc.ended = true;
        } else if ("osdownload".equals(method) && doc.ended) {
            String sig = id();
            signatures.put(sig, body.getString("docid"));
            answer.put("authrequest", new JSONArray().put("GET").put(url() + "/download/" + body.getString("docid") + "?sig=" + sig));
        } else if ("delete".equals(method) && doc.ended) {
            docs.remove(body.getString("docid"));
        } else {
            send(exchange, 404, MISSING);
            return;
        }
        send(exchange, 200, answer.toString());
    }

    /** PUT or POST to /store/DOCID stores bytes; GET /download/DOCID?sig= redirects to /object/, which answers them. */
    private void storage(HttpExchange exchange, String kind, String docid, String sig) throws Exception {
        Doc doc = docs.get(docid);
        if ("store".equals(kind)) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (doc == null || doc.ended || auth == null || !auth.trim().equals(doc.auth)) {
                send(exchange, 403, "bad signature");
                return;
            }
            if ("PUT".equals(exchange.getRequestMethod())) {
                doc.data = read(exchange.getRequestBody());
            } else {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] boundary = type.replaceAll(".*boundary=([^;]+).*", "$1").getBytes(StandardCharsets.ISO_8859_1);
                MultipartStream parts = new MultipartStream(exchange.getRequestBody(), boundary, 8192, null);
                parts.setHeaderEncoding("UTF-8");
                for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
                    boolean file = parts.readHeaders().contains("name=\"" + doc.name + "\"");
                    ByteArrayOutputStream part = new ByteArrayOutputStream();
                    parts.readBodyData(part);
                    if (file) {
                        doc.data = part.toByteArray();
                    }
                }
            }
            send(exchange, 200, "");
        } else if (doc == null || !doc.ended || !docid.equals(signatures.get(String.valueOf(sig)))) {
            send(exchange, 403, "bad signature");
        } else if ("download".equals(kind)) {
            exchange.getResponseHeaders().set("Location", url() + "/object/" + docid + "?sig=" + sig);
            send(exchange, 307, "{}");
        } else {
            exchange.sendResponseHeaders(200, doc.data.length);
            exchange.getResponseBody().write(doc.data);
            exchange.close();
        }
    }

    /** The docid of folder name under parent, made when missing. */
    private synchronized String child(String parent, String name) {
        for (Map.Entry<String, Doc> entry : docs.entrySet()) {
            Doc doc = entry.getValue();
            if (doc.folder && parent.equals(doc.parent) && name.equals(doc.name)) {
                return entry.getKey();
            }
        }
        Doc folder = new Doc();
        folder.folder = true;
        folder.parent = parent;
        folder.name = name;
        String docid = id();
        docs.put(docid, folder);
        return docid;
    }

    private String token() {
        String tokenid = id();
        tokens.put(tokenid, System.currentTimeMillis() + expiresIn * 1000);
        return new JSONObject().put("userid", userid).put("tokenid", tokenid)
                .put("expires_in", expiresIn).put("refresh_token", refreshToken).toString();
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IoUtil.write(input, output);
        return output.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        exchange.close();
    }
}
