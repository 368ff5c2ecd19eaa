package com.talnolio.xhub.agent;

/**
 * Strips up to the first colon and trims: " a: b:c " gives "b:c", "7.0" stays "7.0".
 */
class ManifestUtils {

    static String afterColon(String value) {
        int i = value.indexOf(':');
        if (i < 0)
            return value.trim();
        else
            return value.substring(i + 1).trim();
    }
}
