/*
 * Holds an access key, secret key, session token and expiry value as immutable public fields, set
 * either by the JSON mapper or by the four-argument constructor.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

public class Credentials {

    public final String accessKey;
    public final String secretKey;
    public final String sessionToken;
    public final long  expiration;        // becomes invalid at this time

    /**
     * On the JSON path every string starts null and the expiration starts at 0.
     */
    private Credentials() { // for json
        this.accessKey = null;
        this.secretKey = null;
        this.sessionToken = null;
        this.expiration = 0;
    }

    public Credentials(String accessKey,
                       String secretKey,
                       String sessionToken,
                       long expiration) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.expiration = expiration;
    }

}
