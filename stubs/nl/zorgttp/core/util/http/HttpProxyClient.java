/*
 * Stand-in for the ZorgTTP core library's HTTP client factory, which cannot be had here: only
 * the member that PVM calls, handing on to Apache httpclient5.
 */
package nl.zorgttp.core.util.http;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

/**
 * Makes HTTP clients that follow the proxy settings of the JVM (http.proxyHost and the like).
 */
public class HttpProxyClient {
    public CloseableHttpClient createHttpClient() {
        return HttpClients.createSystem();
    }
}
