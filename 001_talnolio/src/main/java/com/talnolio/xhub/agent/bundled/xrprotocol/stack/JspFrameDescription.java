/*
 * One JSP frame: file name, folder, tag name and the tag's attributes.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.stack;

import java.util.Map;

public class JspFrameDescription {
	public final String filename;
	public final String folder;
	public final String tagName;
	/**
	 * Attribute names map to their values as strings.
	 */
	public final Map<String, String> tagAttributes;

	@SuppressWarnings("unused")
	private JspFrameDescription() {
		this.filename = null;
		this.folder = null;
		this.tagName = null;
		this.tagAttributes = null;
	}

	public JspFrameDescription(String filename, String folder, String tagName, Map<String, String> tagAttributes) {
		this.filename = filename;
		this.folder = folder;
		this.tagName = tagName;
		this.tagAttributes = tagAttributes;
	}
}
