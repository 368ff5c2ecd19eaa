/*
 * Looks up the table names for a SQL string in a size-bounded cache and, on a miss, runs
 * TableNameExtractor on the shared executor, returning a Future either way. The task stores its
 * result in the cache, so the same text arriving after that task finishes gets an
 * already-completed future.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xhub.agent.bundled.com.google.common.cache.Cache;
import com.talnolio.xhub.agent.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xhub.agent.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Повертає імена таблиць, які фігурують у SQL.
 */
@Singleton
public class TableNamesParserFacade {
	private final TableNameExtractor tableNameExtractor;
	private final XRebelExecutorService executor;
	private Cache<String, List<String>> cache;

	@Inject
	public TableNamesParserFacade(TableNameExtractor tableNameExtractor, XRebelExecutorService executor, RebelConfiguration conf) {
		this.tableNameExtractor = tableNameExtractor;
		this.executor = executor;
		// Entries are evicted once conf.tableNamesCacheSize is exceeded; keys are the raw SQL
		// text, so statements differing only in whitespace or literal values take separate
		// entries.
		this.cache = CacheBuilder.newBuilder().maximumSize(conf.tableNamesCacheSize).build();
	}

	public Future<List<String>> getTableNamesAsync(final String sql) {
		final List<String> tables;
		if ((tables = cache.getIfPresent(sql)) != null) {
			return Futures.<List<String>>immediateFuture(tables);
		}

		return executor.getExecutor().submit(new Callable<List<String>>() {
			@Override
			public List<String> call() throws Exception {
				List<String> result = tableNameExtractor.extractTableNames(sql);
				cache.put(sql, result);
				return result;
			}
		});
	}

}
