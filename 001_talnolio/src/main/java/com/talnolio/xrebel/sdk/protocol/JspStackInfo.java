/*
 * Immutable description of a JSP location: the file name and folder, either of which may be null,
 * plus the tag name and its attribute map.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.Map;

@SuppressWarnings("unused")
public class JspStackInfo {

    public final String filename; // nullable
    public final String folder; // nullable

    public final String tagName;
    public final Map<String,String> tagAttributes;

    /**
     * Private, so only the four-argument constructor is public; every field is set to null.
     */
    private JspStackInfo() {
        this.filename = null;
        this.folder = null;
        this.tagName = null;
        this.tagAttributes = null;
    }

    public JspStackInfo(final String filename, final String folder, final String tagName, final Map<String, String> tagAttributes) {
        this.filename = filename;
        this.folder = folder;
        this.tagName = tagName;
        // The map reference is stored as given, so later changes the caller makes to that map show
        // through here.
        this.tagAttributes = tagAttributes;
    }
}
