/*
 * Immutable bundle of upload destinations (a deprecated base URL plus two URL templates), an S3
 * bucket name and a Credentials object, all set once by the five-argument constructor.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

import java.net.URI;

public class S3UploadCredentials {

    @Deprecated
    public final URI s3BaseUrl;

    public final URI transactionRootUrlTemplate;

    public final URI subEventUrlTemplate;

    public final String s3BucketName;

    public final Credentials credentials;

    /**
     * Private and called nowhere in the class, hence the unused suppression; it assigns null to
     * each final field because Java requires every final field to be set in every constructor.
     */
    @SuppressWarnings("unused")
    private S3UploadCredentials() {
        this.s3BaseUrl = null;
        this.transactionRootUrlTemplate = null;
        this.subEventUrlTemplate = null;
        this.s3BucketName = null;
        this.credentials = null;
    }

    public S3UploadCredentials(URI s3BaseUrl, URI transactionRootUrlTemplate, URI subEventUrlTemplate, String s3BucketName, Credentials credentials) {
        this.s3BaseUrl = s3BaseUrl;
        this.transactionRootUrlTemplate = transactionRootUrlTemplate;
        this.subEventUrlTemplate = subEventUrlTemplate;
        this.s3BucketName = s3BucketName;
        this.credentials = credentials;
    }
}
