/*
 * Thin HTTP client for the hub server. The constructor checks the base URI, newPost builds an
 * authorized POST, serialize turns a value into a JSON body, execute sends the request, and
 * parseResponse reads a JSON reply. Jackson and Apache HttpClient work is packed into small
 * callable objects and run through Privileged. Those objects read the package-visible mapper and
 * httpClient fields.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.apache.http.HttpEntity;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpUriRequest;
import com.talnolio.xhub.agent.bundled.org.apache.http.entity.ByteArrayEntity;
import com.talnolio.xhub.agent.bundled.org.apache.http.entity.ContentType;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xhub.agent.bundled.org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;

public class HubClient {

    private final URI baseUri;
    final ObjectMapper mapper;
    final CloseableHttpClient httpClient;
    private final String authToken;

    /**
     * The config argument is used only for the scheme check below. A rejected URI makes the
     * constructor throw RuntimeException, so no instance exists for it.
     */
    public HubClient(AgentConfig config, ObjectMapper mapper, URI baseUri, CloseableHttpClient httpClient, String authToken) throws NoSuchAlgorithmException {
        this.mapper = mapper;
        this.baseUri = baseUri;
        this.httpClient = httpClient;
        this.authToken = authToken;

        // https is only allowed to known hosts; plain http only with a matching config
        final String scheme = baseUri.getScheme();
        if ("https".equals(scheme)) {
            final String host = baseUri.getHost();
            if (!host.endsWith(".hub.example")) {
                throw new RuntimeException("Hostname not allowed: " + host);
            }
        } else if(!KeyStores.matchesSigningKey(config)) {
            throw new RuntimeException("http: protocol not allowed");
        }
    }

    <T> T parseResponse(CloseableHttpResponse entity, Class<T> type) throws IOException {
        try {
            // Only an exact 200 passes here, whereas postAndCheck accepts any 2xx; for example,
            // 204 is an IOException in this method. The finally block closes the response on both
            // paths.
            if (200 != entity.getStatusLine().getStatusCode()) {
                throw new IOException("Invalid response from server: " + entity.getStatusLine().getStatusCode());
            }
            // The body stream has to be read completely inside this call, because the finally
            // block closes the response right afterwards.
            return (T) Privileged.callChecked(ReadResponseCall.of(this, entity, type));
        } finally {
            IOUtils.closeQuietly(entity);
        }
    }

    <T> HttpEntity serialize(T object) throws IOException {
        // The whole JSON document is buffered in memory first, so the resulting ByteArrayEntity
        // has a known length and can be sent again.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        Privileged.runChecked(WriteJsonCall.of(this, content, object));
        return new ByteArrayEntity(content.toByteArray(), ContentType.APPLICATION_JSON);
    }

    HttpPost newPost(String url) {
        // The path is joined to baseUri by plain string concatenation, so url needs its leading
        // slash. For example, a base ending in /api plus /metrics gives .../api/metrics. Every
        // POST carries authToken as the raw Authorization header value.
        HttpPost post = new HttpPost(baseUri + url);
        post.addHeader(new BasicHeader("Authorization", authToken));
        return post;
    }

    CloseableHttpResponse execute(HttpUriRequest req) throws IOException {
        // The caller owns the returned response and must close it, as postAndCheck and
        // parseResponse do.
        return (CloseableHttpResponse) Privileged.callChecked(ExecuteRequestCall.of(this, req));
    }
}
