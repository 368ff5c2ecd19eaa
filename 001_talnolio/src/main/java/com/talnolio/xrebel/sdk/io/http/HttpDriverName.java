package com.talnolio.xrebel.sdk.io.http;

public enum HttpDriverName {
    httpclient,
    urlConnection;

    /**
     * Maps the class name of the originating request to a driver name.
     *
     * @param className of originating request.
     * @return the matching driver name, or the class name itself if none matches.
     */
    public static String fromClassName(String className) {
        // This check runs first, so any class name containing HttpURLConnection maps to
        // urlConnection, even under the Apache HTTP package.
        if (className.contains("HttpURLConnection")) {
            return urlConnection.toString();
        }

        if (className.startsWith("org.apache.http")) {
            return httpclient.toString();
        }

        return className;
    }
}
