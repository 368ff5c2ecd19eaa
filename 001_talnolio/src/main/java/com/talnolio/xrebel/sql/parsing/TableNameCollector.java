/*
 * Walks a parsed SQL statement tree as a parser Visitor and records each distinct table name it
 * meets, in first-seen order. visit takes names from data-modification targets, DDL object names
 * and FROM-list tables. skipChildren keeps the walk out of subqueries, so tables used only inside
 * a sub-select are not collected.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.StandardException;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.DDLStatementNode;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.DMLModStatementNode;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.FromSubquery;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.FromTable;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.SubqueryNode;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.TableName;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.Visitable;
import com.talnolio.xhub.agent.bundled.com.foundationdb.sql.parser.Visitor;

import java.util.ArrayList;
import java.util.List;

public class TableNameCollector implements Visitor {

	private final List<String> tableNames = new ArrayList<String>();

	@Override
	public Visitable visit(Visitable node) throws StandardException {
		if (node instanceof DMLModStatementNode) {
			final DMLModStatementNode dmlModStatementNode = (DMLModStatementNode) node;
			addTableName(dmlModStatementNode.getTargetTableName());
		} else if (node instanceof DDLStatementNode) {//CREATE,ALTER,DROP,RENAME
			final DDLStatementNode DdlStatementNode = (DDLStatementNode) node;
			addTableName(DdlStatementNode.getObjectName());
		} else if (node instanceof FromTable) {
			FromTable fromTable = (FromTable) node;
			// The original name is preferred, and getTableName is used only when the parser
			// recorded none.
			TableName tableName = fromTable.getOrigTableName();
			if (tableName == null) {
					tableName = fromTable.getTableName();
			}
			addTableName(tableName);
		}

		return node;
	}

	@Override
	public boolean skipChildren(Visitable node) throws StandardException {
		// omit from sub-select views and tables
		return node instanceof FromSubquery || node instanceof SubqueryNode;
	}

	@Override
	public boolean stopTraversal() {
		return false;
	}

	@Override
	public boolean visitChildrenFirst(Visitable node) {
		return false;
	}

	/**
	 * Returns the live internal list, not a copy; further visits by the same collector change what
	 * callers already hold.
	 */
	public List<String> getTableNames() {
		return this.tableNames;
	}

	/**
	 * Names are compared as exact strings, so users and USERS are both kept, and null names are
	 * ignored; e.g. FROM a JOIN b JOIN a yields [a, b].
	 */
	private void addTableName(TableName tableName) {
		if (tableName != null) {
			final String tableNameString = tableName.getTableName();
			// do not store duplicate table names
			if (!this.tableNames.contains(tableNameString)) {
				this.tableNames.add(tableName.getTableName());
			}
		}
	}
}
