/*
 * Builds Apache HttpClient proxy credentials from the standard JVM proxy system properties.
 * createProxyCredentialsProvider returns null whenever proxy authentication cannot be set up, so
 * callers must handle a null provider.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.http.auth.AuthScope;
import com.talnolio.xhub.agent.bundled.org.apache.http.auth.Credentials;
import com.talnolio.xhub.agent.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.CredentialsProvider;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

public class ProxyAuth {

	private static final Logger LOG = LoggerFactory.getLogger("Proxy");
	
    public static CredentialsProvider createProxyCredentialsProvider() {
        // Host and port come only from the https.* properties, while the user and password fall
        // back to http.*. Host, port and user must all be present.
        final String proxyHost = System.getProperty("https.proxyHost");
        final String proxyPort = System.getProperty("https.proxyPort");
        final Credentials credentials = getProxyCredentials();
        if (credentials == null || proxyHost == null || proxyPort == null) {
            return null;
        }
        try {
            BasicCredentialsProvider cp = new BasicCredentialsProvider();
            // A non-numeric port such as https.proxyPort=abc makes Integer.valueOf throw
            // NumberFormatException. That exception is logged and turned into a null result.
            cp.setCredentials(new AuthScope(proxyHost, Integer.valueOf(proxyPort)), credentials);
            return cp;
        } catch (Exception e) {
            LOG.error("Error configuring proxy authentication", e);
            return null;
        }
    }

    private static Credentials getProxyCredentials() {
        String proxyUser = System.getProperty("https.proxyUser", System.getProperty("http.proxyUser"));
        // The password defaults to an empty string when neither property is set, so a user without
        // a password still yields credentials.
        String proxyPass = System.getProperty("https.proxyPassword", System.getProperty("http.proxyPassword", ""));

        return proxyUser != null ? new UsernamePasswordCredentials(proxyUser, proxyPass) : null;
    }

}
