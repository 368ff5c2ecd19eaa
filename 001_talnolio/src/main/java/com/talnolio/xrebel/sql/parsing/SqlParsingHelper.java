/*
 * Holds, as a Guice singleton, a regex for the leading run of word characters and a joiner that
 * separates items with a comma and a space.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Joiner;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

import java.util.regex.Pattern;

@Singleton
public class SqlParsingHelper {
	private static final Pattern wordPattern = Pattern.compile("^\\w*");

	private final Joiner commaJoiner;

	@Inject
	public SqlParsingHelper() {
		this.commaJoiner = Joiner.on(", ");
	}
}
