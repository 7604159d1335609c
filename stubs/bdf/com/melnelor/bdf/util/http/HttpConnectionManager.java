/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 */
package com.melnelor.bdf.util.http;

import javax.net.ssl.SSLContext;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

/**
 * A pooled HttpClient that follows no redirect by itself.
 */
public class HttpConnectionManager {

    private final PoolingHttpClientConnectionManager pool;

    private final CloseableHttpClient httpClient;

    private HttpConnectionManager(PoolingHttpClientConnectionManager pool) {
        this.pool = pool;
        this.httpClient = HttpClients.custom().setConnectionManager(pool)
                .disableRedirectHandling().build();
    }

    /**
     * With trustSSL, HTTPS accepts any certificate and host name; without it the JDK's defaults hold.
     */
    public static HttpConnectionManager createHttpConnectionManager(int maxTotal, int maxPerRoute,
            boolean trustSSL) {
        SSLConnectionSocketFactory ssl = SSLConnectionSocketFactory.getSocketFactory();
        if (trustSSL) {
            try {
                SSLContext context = SSLContexts.custom()
                        .loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
                ssl = new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", ssl).build());
        pool.setMaxTotal(maxTotal);
        pool.setDefaultMaxPerRoute(maxPerRoute);
        return new HttpConnectionManager(pool);
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void close() {
        pool.close();
    }
}
