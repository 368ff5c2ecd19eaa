/*
 * Describes an upload target: an endpoint, form fields to post with it, two URL template strings
 * and an expiry time. The fields are final, but the map and the Date are stored as the references
 * passed in and are not copied.
 */
package com.talnolio.xhub.agent.bundled.server.protocol;

import java.net.URI;
import java.util.Date;
import java.util.Map;

public class StorageConfig {

    public final URI endpoint;
    public final Map<String, String> postFormData;

    public final String transactionRootUrlTemplate;
    public final String subEventUrlTemplate;

    /**
     * java.util.Date is mutable, so any holder of the same Date object that changes it changes
     * this config as well.
     */
    public final Date expiresAt;


    private StorageConfig() { // for Json
        this.endpoint = null;
        this.postFormData = null;
        this.transactionRootUrlTemplate = null;
        this.subEventUrlTemplate = null;
        this.expiresAt = null;
    }

    public StorageConfig(URI endpoint,
                         Map<String, String> postFormData,
                         String transactionRootUrlTemplate,
                         String subEventUrlTemplate,
                         Date expiresAt) {
        this.endpoint = endpoint;
        this.postFormData = postFormData;
        this.transactionRootUrlTemplate = transactionRootUrlTemplate;
        this.subEventUrlTemplate = subEventUrlTemplate;
        this.expiresAt = expiresAt;
    }

}
