/*
 * Describes a Cassandra call through a single Statement, a Batch of Statements, or both, as the
 * caller supplies. Each Statement is a query string with its parameters as strings, and a result
 * count comes from CountableResultEventDescription.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

import java.util.List;

public class CassandraDescription extends CountableResultEventDescription {
    /**
     * Holds a query string and its parameter values, each rendered as a string.
     */
    public static class Statement {
        public final String query;
        public final List<String> parameters;

        private Statement() {
            this.query = null;
            this.parameters = null;
        }

        public Statement(String query, List<String> parameters) {
            this.query = query;
            this.parameters = parameters;
        }
    }

    public static class Batch {
        public final List<Statement> statements;

        private Batch() {
            this.statements = null;
        }

        public Batch(List<Statement> statements) {
            this.statements = statements;
        }
    }

    /**
     * statement and batch are separate fields, and the constructor stores both without checking
     * which one is set.
     */
    public final Statement statement;

    public final Batch batch;

    private CassandraDescription() {
        super(null, 0);
        this.statement = null;
        this.batch = null;
    }

    /**
     * The type is fixed to cassandra, and resultCount goes to the field shared through the parent
     * class.
     */
    public CassandraDescription(Statement statement, Batch batch, int resultCount) {
        super(EventType.cassandra, resultCount);
        this.statement = statement;
        this.batch = batch;
    }
}
