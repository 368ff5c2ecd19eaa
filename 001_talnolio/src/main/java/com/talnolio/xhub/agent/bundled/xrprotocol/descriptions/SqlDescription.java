/*
 * SQL event with a query, the table names it touches, and a result count.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

import java.util.List;

public class SqlDescription extends CountableResultEventDescription {
	public final Query query;
	public final List<String> tableNames;

	@SuppressWarnings("unused")
	private SqlDescription() {
		super(null, 0);
		this.query = null;
		this.tableNames = null;
	}

	/**
	 * The event type comes from the caller rather than being fixed, so this one class serves more
	 * than one EventType.
	 */
	public SqlDescription(EventType type, Query query, List<String> tableNames, int count) {
		super(type, count);
		this.query = query;
		this.tableNames = tableNames;
	}
}
