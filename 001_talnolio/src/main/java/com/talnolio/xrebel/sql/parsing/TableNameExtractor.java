/*
 * Turns a SQL string into the list of tables it touches by normalizing it, parsing it and walking
 * the tree with a TableNameCollector. When parsing fails, a regex fallback picks at most one name
 * from the leading keyword, so the result is a list, possibly empty, never null.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.SQLParser;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.StatementNode;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Strings;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
public class TableNameExtractor {
	// this pattern is used when parser cannot parse (or does not support) SQL statements like "SELECT * FROM TABLE (PLSQL_PCKG.PROC ('CONSTANTS', '',?,?,?)) as ALIAS"
	private static final Pattern aliasPattern = Pattern.compile("\\(.+?\\)\\s+?as", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

	public List<String> extractTableNames(String sql) {
		if (Strings.isNullOrEmpty(sql))
			return Collections.emptyList();

		sql = SqlNormalizer.normalize(sql);
		try {
			SQLParser parser = new SQLParser();
			StatementNode stmt = parser.parseStatement(sql);
			TableNameCollector tableNameCollector = new TableNameCollector();
			stmt.accept(tableNameCollector);
			return tableNameCollector.getTableNames();
		} catch (Exception e) {
			// Any exception from parsing or visiting lands here, and the fallback works on the
			// normalized text, not the caller's original.
			String table = fallbackTableName(sql);
			if (table != null) {
				return Collections.singletonList(table);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Extracts table in really hacky fashion when exception occurs in {@link #extractTableNames(String)}
	 *
	 * @param sql sql
	 * @return table name, or null
	 */
	protected String fallbackTableName(String sql) {
		// Locale.ENGLISH keeps the keyword test independent of the default locale; the text must
		// begin with one of these keywords, otherwise the result is null.
		String upperCaseSql = sql.toUpperCase(Locale.ENGLISH);
		if (upperCaseSql.startsWith("SELECT")) {
			// For FROM TABLE (PKG.PROC ('C', '',?,?,?)) as ALIAS, the first ')' is followed by
			// another ')', so the strip runs to ')) as' and leaves FROM TABLE ALIAS, giving TABLE
			// (...).
			String table = findTableAfterKeyword("FROM", stripParenthesizedAliases(sql));
			if (table != null && "TABLE".equals(table.toUpperCase(Locale.ENGLISH))) {
				return "TABLE (...)";
			}
			return table;
		} else if (upperCaseSql.startsWith("UPDATE")) {
			return findTableAfterKeyword("UPDATE", sql);
		} else if (upperCaseSql.startsWith("INSERT")) {
			return findTableAfterKeyword("INTO", sql);
		} else if (upperCaseSql.startsWith("UPSERT")) {
			return findTableAfterKeyword("INTO", sql);
		} else if (upperCaseSql.startsWith("DELETE")) {
			return findTableAfterKeyword("FROM", sql);
		} else {
			return null;
		}
	}

	private String findTableAfterKeyword(String keyword, String sql) {
		// The keyword must start the text or follow whitespace, then the first run of word
		// characters and dots is captured without backticks; e.g. UPDATE `db.users` SET x = 1
		// gives db.users.
		Matcher subSelectTableMatcher = Pattern.compile("(?:^|\\s+)" + keyword + "\\s+`?([\\w.]+)`?.*?", Pattern.CASE_INSENSITIVE)
											   .matcher(sql);

		if (subSelectTableMatcher.find()) {
			return subSelectTableMatcher.group(1);
		}

		return null;
	}

	private String stripParenthesizedAliases(String sql) {
		return aliasPattern.matcher(sql).replaceAll("");
	}
}
