package com.talnolio.xrebel.sdk.settings;

import java.util.HashMap;

/**
 * The settings of one application as read from JSON, e.g. its "thresholds" by request.
 */
public class AppSettings extends HashMap<String, Object> {
}
