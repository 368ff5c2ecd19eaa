/*
 * Receives each executed JDBC query and turns it into an IO event for the IOCollector.
 * registerQuery first drops SHOW WARNINGS when configured to, then lets the first custom
 * JdbcQueryHandler that supports the connection take the query instead. Only when none does is an
 * SqlDBIOQuery built, with its table names handed over as a Future rather than parsed here.
 */
package com.talnolio.xrebel.sql.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.JdbcDriverName;
import com.talnolio.xrebel.sql.parsing.TableNamesParserFacade;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Singleton
public final class SQLCollector {
	public final IOCollector collector;
	private final boolean skipShowWarnings;

	private final Set<JdbcQueryHandler> customHandlers;
	private final TableNamesParserFacade tableNamesParserFacade;

	@Inject
	public SQLCollector(IOCollector collector,
						RebelConfiguration rebelConfiguration,
						Set<JdbcQueryHandler> customHandlers, TableNamesParserFacade tableNamesParserFacade) {
		this.collector = collector;
		this.skipShowWarnings = rebelConfiguration.skipShowWarnings;
		this.customHandlers = customHandlers;
		this.tableNamesParserFacade = tableNamesParserFacade;
	}

	public void registerQuery(Object jdbcConnection, IOEvent.EventType type, String statement, Map<String, String> stackSnapshot, TimeMeasurement start, TimeMeasurement duration, ProcessingInfo processingInfo, Exception exception) {
		// Matches only an event type whose constant name is exactly sql and a statement equal to
		// SHOW WARNINGS apart from letter case, so a trailing semicolon or space is still
		// recorded.
		if ("sql".equals(type.name()) && skipShowWarnings && statement.toUpperCase(Locale.ENGLISH).equals("SHOW WARNINGS")) {
			return;
		}

		// A claiming handler gets only type, statement, duration, processing info and exception,
		// not the start time or stack snapshots; when several handlers support a connection, the
		// Set's iteration order decides which one takes it.
		JdbcQueryHandler handler = findCustomHandler(jdbcConnection);
		if (handler != null) {
			handler.handleQuery(type, statement, duration, processingInfo, exception);
			return;
		}

		SqlDBIOQuery ioQuery = new SqlDBIOQuery(type, start, duration,
												tableNamesParserFacade.getTableNamesAsync(statement),
												statement,
												collector.stackProvider().getStackSnapshot(),
												JdbcDriverName.fromClassName(jdbcConnection.getClass().getName())
														.name(),
												stackSnapshot,
												processingInfo);
		ioQuery.exception = exception;
		collector.add(ioQuery);
	}

	private JdbcQueryHandler findCustomHandler(Object jdbcConnection) {
		for (JdbcQueryHandler handler : customHandlers) {
			if (handler.supports(jdbcConnection)) {
				return handler;
			}
		}

		return null;
	}

}
