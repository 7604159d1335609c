/*
 * Stores files in a remote document service over HTTP, using a JSON method API plus a separate
 * storage server for the file bytes. setFileStoreConfig parses the connection details; each API
 * call then goes through post, which adds the login token from getLoginToken, and request, which
 * runs on a pooled client from getHttpClient. Tokens and connection pools live in static maps
 * keyed by the config name, so instances with the same name share them, and a change in the
 * connection settings replaces the pool and forces a new login. An upload first reserves the file
 * with osbeginupload, then sends the bytes to the returned storage URL, then commits with
 * osendupload.
 */
package com.melnelor.dcc.store;

import com.melnelor.bdf.util.IoUtil;
import com.melnelor.bdf.util.convert.JsonConverter;
import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.http.HttpConnectionManager;
import com.melnelor.bdf.util.json.JSONArray;
import com.melnelor.bdf.util.json.JSONObject;
import com.melnelor.bdf.util.path.PathUtil;
import com.melnelor.bdf.util.security.DecoderUtil;
import com.melnelor.dcc.store.dto.FileStoreConfigDTO;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class AnyShareStoreStrategy extends AbstractStoreStrategy2 {

    private static Log logger = LogFactory.getLog(AnyShareStoreStrategy.class);

    //store 配置
    private FileStoreConfigDTO fileStoreConfig;

    private String userName;

    private String password;

    private String authUrl;

    private String fileUrl;

    private String storeUrl;

    private String dirUrl;

    private String entrydocUrl;

    private int doctype;

    private String topDocpath;

    private String topDocid;

    private int maxTotal;

    private int maxPerRoute;

    private boolean trustSSL;

    /**
     * A semicolon-joined string of every connection setting, built in load; getHttpClient compares
     * it with the cached key to see whether the settings changed.
     */
    private String addressUrl;

    /**
     * Config name to the current pool key (name + "://" + addressUrl).
     */
    private static Map<String, String> configAddressMap = new ConcurrentHashMap<String, String>();

    /**
     * Pool key to its connection manager; a key is removed once a newer key replaces it for the
     * same name.
     */
    private static Map<String, HttpConnectionManager> addressClientMap = new ConcurrentHashMap<String, HttpConnectionManager>();

    /**
     * Config name to the last login or refresh response plus a "login-time" in milliseconds; an
     * empty map means no valid token.
     */
    private static Map<String, Map<String, Object>> loginTokenMap = new ConcurrentHashMap<String, Map<String, Object>>();

    /**
     * @return the fileStoreConfig
     */
    @Override
    public FileStoreConfigDTO getFileStoreConfig() {
        return fileStoreConfig;
    }
    
    /**
     * @param fileStoreConfig the fileStoreConfig to set
     */
    @Override
    public void setFileStoreConfig(FileStoreConfigDTO fileStoreConfig) {
        this.fileStoreConfig = fileStoreConfig;
        // Also set on the superclass because the inherited uploadFile(path, File, map) reads that
        // field.
        super.setFileStoreConfig(fileStoreConfig);
        if(null != this.fileStoreConfig){
            load(fileStoreConfig);
        }
    }

    private void load(FileStoreConfigDTO fileStoreConfig){
        this.userName = fileStoreConfig.getUsername();
        // The stored password is decoded with DecoderUtil.aes256 before use.
        this.password = DecoderUtil.aes256(fileStoreConfig.getPassword());
        try {
            String details = fileStoreConfig.getDetails();
            JSONObject json = new JSONObject(details);
            this.authUrl = json.optString("authUrl");
            this.fileUrl = json.optString("fileUrl");
            this.storeUrl = json.optString("storeUrl","");
            this.dirUrl = json.optString("dirUrl");
            this.entrydocUrl = json.optString("entrydocUrl");
            // Defaults: doctype 1, pool of 1000 connections with 800 per route, SSL not trusted by
            // default.
            this.doctype = json.optInt("doctype", 1);
            this.topDocpath = json.optString("topDocpath");

            this.maxTotal = json.optInt("maxTotal", 1000);
            this.maxPerRoute = json.optInt("maxPerRoute", 800);
            this.trustSSL = json.optBoolean("trustSSL", false);

            // One trailing slash is dropped so that replaceServer does not produce a double slash.
            if(this.storeUrl.endsWith("/")){
                this.storeUrl = this.storeUrl.substring(0, this.storeUrl.length() - 1);
            }

            // A leading slash is dropped because the path is sent as a relative path under the
            // entry document.
            if(this.topDocpath.startsWith("/")){
                this.topDocpath = this.topDocpath.substring(1);
            }

            // The key covers credentials, every URL and the pool settings, so changing any of them
            // makes getHttpClient build a new pool.
            StringBuilder sb = new StringBuilder();
            sb.append(userName).append(";");
            sb.append(password).append(";");
            sb.append(authUrl).append(";");
            sb.append(fileUrl).append(";");
            sb.append(dirUrl).append(";");
            sb.append(entrydocUrl).append(";");
            sb.append(storeUrl).append(";");
            sb.append(trustSSL).append(";");
            sb.append(maxTotal).append(";");
            sb.append(maxPerRoute).append(";");
            addressUrl = sb.toString();


        } catch (Exception e) {
            // A parse failure reaches the caller of setFileStoreConfig.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private String buildRequestUrl(String url, String method){
        Map<String, Object> loginToken = getLoginToken();
        if(null == loginToken || loginToken.size() == 0){
            throw new RuntimeException("loign error!");
        }
        StringBuilder sb = new StringBuilder(url);
        if(url.indexOf("?") != -1){
            sb.append("&method=" + method);
        }else{
            sb.append("?method=" + method);
        }
         sb.append("&userid=" + loginToken.get("userid"));
         sb.append("&tokenid=" + loginToken.get("tokenid"));

         return sb.toString();
    }

    private JSONObject post(String url, String method, JSONObject requestParam){
        try {
            String requestUrl = buildRequestUrl(url, method);
            HttpPost httpPost = new HttpPost(requestUrl);
        // A null or empty parameter object sends a POST with no body.
        if(null != requestParam && requestParam.keySet().size() > 0){
                StringEntity entity = new StringEntity(requestParam.toString(), "UTF-8");
                entity.setContentEncoding("UTF-8");
                entity.setContentType("application/json");
                httpPost.setEntity(entity);
        }
            return request(httpPost);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A 200 response is parsed as JSON, or null when the body is empty. A 201 or 404 is wrapped as
     * {code, content, statusLine} so callers can check "code"; any other status throws with the
     * status line and body.
     */
    private JSONObject request(HttpUriRequest request){
        CloseableHttpClient httpClient = getHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String text = EntityUtils.toString(response.getEntity());
                if(text == null || text.length()==0){
                    return null;
                }
                return new JSONObject(text);
            }else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED || response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
                String text = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject();
                json.put("code", response.getStatusLine().getStatusCode());
                json.put("content", text);
                json.put("statusLine", response.getStatusLine());
                return json;
            } else {
                String text = EntityUtils.toString(response.getEntity());
                    throw new RuntimeException(response.getStatusLine().toString() + "\r\n" + text);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Streams a 200 body into out. A 307 is followed to its Location with a GET while
     * redirectCount stays above zero, each hop using one; any other status, or a 307 once the
     * count is spent, throws.
     */
    private void request(HttpUriRequest request, OutputStream out, int redirectCount){
        CloseableHttpClient httpClient = getHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                IoUtil.write(response.getEntity().getContent(), out);
            } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT && redirectCount > 0){
                Header header = response.getFirstHeader("Location");
                // The redirect body is consumed so the pooled connection is released before the
                // next request.
                EntityUtils.consume(response.getEntity());
                HttpGet httpGet = new HttpGet(header.getValue());
                redirectCount--;
                request(httpGet, out, redirectCount);
            } else {
                String text = EntityUtils.toString(response.getEntity());
                    throw new RuntimeException(response.getStatusLine().toString() + "\r\n" + text);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    /**
     * Logs in when no token is cached for this config name. A token is renewed once its age passes
     * its lifetime less ten minutes: with expires_in 3600 it is refreshed after 3,000,000 ms, that
     * is 50 minutes; a failed refresh falls back to a full login. Returns null when login fails.
     */
    private Map<String, Object> getLoginToken(){
        Map<String, Object> loginToken = loginTokenMap.get(this.fileStoreConfig.getName());
        if(null == loginToken || loginToken.size() == 0){
            if(!this.login()){
                return null;
            }
        }
        // Read again because login stores a new map rather than filling the old one.
        loginToken = loginTokenMap.get(this.fileStoreConfig.getName());

        long expiresIn = Parse.getLong(loginToken.get("expires_in"));
        long loginTime = Parse.getLong(loginToken.get("login-time"));

        if((Calendar.getInstance().getTimeInMillis() - loginTime) > (expiresIn * 1000 - 600000)) {
            String refreshToken = Parse.getString(loginToken.get("refresh_token"), "");
            if(!refresh(refreshToken)){
                if(!this.login()) {
                    return null;
                }
            }
        }

        loginToken = loginTokenMap.get(this.fileStoreConfig.getName());
        return loginToken;

    }

    /**
     * Sends the account and decoded password and stores the response with the current time as
     * "login-time". Checked exceptions are logged and give false; runtime ones, including the
     * errors request raises for unexpected statuses, reach the caller.
     */
    private boolean login(){
        try {
            JSONObject jsonUsr = new JSONObject();
            jsonUsr.put("account", userName);
            jsonUsr.put("password", password);


            JSONObject json = new JSONObject();
            json.put("grant_type", "anyshare_plain");
            json.put("token_type", "short-lived");
            json.put("params", jsonUsr);

            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");

            HttpPost httpPost = new HttpPost(authUrl + "?method=login");
            httpPost.setEntity(entity);
            JSONObject response = request(httpPost);
            Map<String, Object> map = JsonConverter.convertToMap(response);
            map.put("login-time", Calendar.getInstance().getTimeInMillis());
            loginTokenMap.put(this.fileStoreConfig.getName(), map);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Same storage and error handling as login, but trades the refresh token for a new token.
     */
    private boolean refresh(String refreshToken){
        try {
            JSONObject json = new JSONObject();
            json.put("refresh_token", refreshToken);
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");

            HttpPost httpPost = new HttpPost(authUrl + "?method=refresh");
            httpPost.setEntity(entity);
            JSONObject response = request(httpPost);
            Map<String, Object> map = JsonConverter.convertToMap(response);
            map.put("login-time", Calendar.getInstance().getTimeInMillis());
            loginTokenMap.put(this.fileStoreConfig.getName(),map);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Reuses the cached pool while this config name still maps to the same key. Otherwise it
     * builds a pool from maxTotal, maxPerRoute and trustSSL, replaces the token with an empty map
     * so that the next getLoginToken logs in again, and closes and removes the old pool. On the
     * first call the old key is "" and no old pool is found.
     */
    private CloseableHttpClient getHttpClient(){
        String oldAddressKey="";
        if(configAddressMap.containsKey(this.fileStoreConfig.getName())){
            oldAddressKey = configAddressMap.get(this.fileStoreConfig.getName());
        }
        String addressKey = this.fileStoreConfig.getName() + "://" + addressUrl;
        if(addressKey.equals(oldAddressKey)){//配置内容未发生改变
            return addressClientMap.get(addressKey).getHttpClient(); //从缓存中获取
        }else{//配置内容发生改变，重新创建连接池
            HttpConnectionManager oldHcm = addressClientMap.get(oldAddressKey);
            HttpConnectionManager hcm = HttpConnectionManager.createHttpConnectionManager(
                    this.maxTotal, this.maxPerRoute, this.trustSSL);
            addressClientMap.put(addressKey, hcm);
            configAddressMap.put(this.fileStoreConfig.getName(), addressKey);
            loginTokenMap.put(this.fileStoreConfig.getName(), new HashMap<String, Object>());
            if(oldHcm != null){
                addressClientMap.remove(oldAddressKey);
                oldHcm.close();
            }

            return hcm.getHttpClient();
        }
    }

    /**
     * Returns the first document in "docinfos" for the configured doctype.
     */
    private JSONObject getEntryDoc(){
        JSONObject requestParam = new JSONObject();
        requestParam.put("doctype", this.doctype);
        JSONObject resp = post(this.entrydocUrl, "getbytype", requestParam);
        return resp.optJSONArray("docinfos").optJSONObject(0);
    }

    /**
     * Cached per instance after the first call. With no topDocpath the entry document itself is
     * the top; otherwise the path is created under it as a multi-level directory and that
     * directory's id is used.
     */
    private String getTopDocid(){
        if(this.topDocid != null && this.topDocid.length() > 0){
            return this.topDocid;
        }
        JSONObject json = getEntryDoc();
        String docid = json.optString("docid");
        if(this.topDocpath == null || this.topDocpath.length() == 0){
            this.topDocid = docid;
        }else{
            JSONObject requestParam = new JSONObject();
            requestParam.put("docid", docid);
            requestParam.put("path", this.topDocpath);
            JSONObject dir = post(this.dirUrl, "createmultileveldir", requestParam);
            this.topDocid = dir.optString("docid");
        }

        return this.topDocid;
    }

    /**
     * An empty dir means the top document; otherwise the path is created under the top with
     * createmultileveldir, and the id it returns is used.
     */
    private String createDir(String dir){
        if(null == dir || dir.length() ==0) {
            return getTopDocid();
        }
        JSONObject requestParam = new JSONObject();
        requestParam.put("docid", getTopDocid());
        requestParam.put("path", dir);
        JSONObject json = post(this.dirUrl, "createmultileveldir", requestParam);
        return json.optString("docid");
    }

    private JSONObject beginUpload(String fullPath, JSONObject beginParam){
        String dir = PathUtil.getFilePath(fullPath);
        // Backslashes become slashes and one leading slash is dropped, so a directory part such as
        // \a\b is sent as a/b.
        dir = dir.replaceAll("\\\\", "/");
        if(dir.startsWith("/")){
            dir = dir.substring(1);
        }
        String docid = createDir(dir);
        String filename = PathUtil.getFileName(fullPath);
        beginParam.put("docid", docid);
        beginParam.put("name", filename);
        return post(this.fileUrl, "osbeginupload", beginParam);
    }

    /**
     * Splits a "Name: value" string at its first colon and adds it as a header; headername, when
     * given, replaces the name. The value keeps any space after the colon. A null string, one
     * without a colon, or a null request is ignored.
     */
    private void addHeader(HttpUriRequest request, String header, String headername){
        if(null == header || header.indexOf(":") == -1 || null == request) return;
        int pos = header.indexOf(":");
        if(null != headername && headername.length()>0){
            request.addHeader(headername, header.substring(pos+1));
        }else{
            request.addHeader(header.substring(0, pos).trim(), header.substring(pos+1));
        }

    }

    public static String replaceServer(String src, String dest){
        if(null==dest || dest.length()==0) return src;
        if(null==src || src.length()==0) return dest;
        return dest + src.substring(src.indexOf("/", 10));
    }


    @Override
    public String uploadFile(
            String path, InputStream input, Map<String, Object> outputParam) throws Exception {
        // A map is created when none is given so the results below can always be stored.
        if(null == outputParam){
            outputParam = new HashMap<String, Object>();
        }
        outputParam.put("type", this.fileStoreConfig.getType());
        JSONObject beginParam = new JSONObject();
        beginParam.put("length", input.available());
        // Milliseconds times 1000, so the time is sent in microseconds.
        beginParam.put("client_mtime", Calendar.getInstance().getTimeInMillis() * 1000L);
        JSONObject respBegin = beginUpload(path, beginParam);

        String docid = respBegin.optString("docid");
        String name = respBegin.optString("name");
        String rev = respBegin.optString("rev");

        // The entries are read by position: 0 HTTP method, 1 storage URL, 2 content type header, 3
        // date header, 4 authorization header.
        JSONArray authRequest = respBegin.optJSONArray("authrequest");
        String method = authRequest.optString(0);

        String url = replaceServer(authRequest.optString(1), this.storeUrl);
        String contentType = authRequest.optString(2);
        String date = authRequest.optString(3);
        String auth = authRequest.optString(4);

        HttpUriRequest request = null;
        // A PUT sends the raw stream with the given headers; any other method sends a multipart
        // POST with the file part named after the returned name plus name, docid and rev fields.
        if("put".equalsIgnoreCase(method)) {
            HttpPut httpPut = new HttpPut(url);
            addHeader(httpPut, auth, null);
            addHeader(httpPut, date, null);
            addHeader(httpPut, contentType, null);
            InputStreamEntity entity = new InputStreamEntity(input, input.available());
            httpPut.setEntity(entity);
            request = httpPut;
        }else{
            HttpPost httpPost = new HttpPost(url);
            addHeader(httpPost, auth, null);
            addHeader(httpPost, date, null);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .setCharset(Charset.forName("utf-8"))
            .addBinaryBody(name, input)
            .addTextBody("name", name)
            .addTextBody("docid",docid)
            .addTextBody("rev", rev);
            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);
            request = httpPost;
        }
        request(request);

        JSONObject finishParam = new JSONObject();
        finishParam.put("docid",docid);
        finishParam.put("rev",rev);
        // osendupload commits the revision after the bytes reach the storage server.
        post(this.fileUrl, "osendupload",finishParam);
        // The returned docid is what downLoadFile, delete and isExist later take as their path.
        outputParam.put("docid", docid);
        outputParam.put("description", path);
        outputParam.put("rev", rev);

        return docid;
    }

    @Override
    public boolean downLoadFile(
            String path, OutputStream out) throws Exception {
        // The path argument is a docid. With QUERY_STRING the signed storage URL comes back in
        // authrequest[1]; its server is replaced by storeUrl and at most one 307 redirect is
        // followed.
        JSONObject beginParam = new JSONObject();
        beginParam.put("docid", path);
        beginParam.put("authtype", "QUERY_STRING");
        JSONObject respBegin = post(this.fileUrl, "osdownload", beginParam);

        JSONArray authRequest = respBegin.optJSONArray("authrequest");
        String url =  replaceServer(authRequest.optString(1), this.storeUrl);

        HttpGet httpGet = new HttpGet(url);
        // Errors throw, so reaching the return means the content was written to out.
        request(httpGet, out, 1);

        return true;
    }

    @Override
    public boolean delete(String path) throws Exception {
        // The path argument is a docid; errors from the call throw, so true means the request
        // succeeded.
        JSONObject requestParam = new JSONObject();
        requestParam.put("docid", path);

        post(this.fileUrl, "delete", requestParam);
        return true;
    }

    /**
     * getLoginToken may already log in or refresh. A token obtained within the last 60 seconds
     * counts as live; an older one is checked with a refresh, and any exception gives false.
     */
    @Override
    public boolean isLive() {
        try {
            Map<String, Object> loginToken = getLoginToken();
            if(null == loginToken){
                return false;
            }
            long loginTime = Parse.getLong(loginToken.get("login-time"));
            if((Calendar.getInstance().getTimeInMillis() - loginTime) <= 60000){
                return true;
            }

            String refreshToken = Parse.getString(loginToken.get("refresh_token"), "");
            if(refresh(refreshToken)) {
                return true;
            }
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }

        return false;
    }

    @Override
    public boolean isExist(String path) throws Exception {


        JSONObject beginParam = new JSONObject();
        beginParam.put("docid", path);
        beginParam.put("authtype","QUERY_STRING");

        // A 404 reaches here as a wrapper with "code" 404, which means the document does not
        // exist; other failing statuses throw from request.
        JSONObject respBegin = post(this.fileUrl, "osdownload", beginParam);

        System.out.println(respBegin.toString());
        if(respBegin.optInt("code", 0) == HttpStatus.SC_NOT_FOUND){
            return  false;
        }

        return true;
    }
}
