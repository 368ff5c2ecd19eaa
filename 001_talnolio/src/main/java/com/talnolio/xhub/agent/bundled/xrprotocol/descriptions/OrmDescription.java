/*
 * Describes an ORM event through up to three parts. The first is a Query. The second is a
 * MethodCall on an EndpointMethod, with string parameters and an entity class. The third is a
 * FetchCollection, which names an entity class and a CollectionRole. The type is passed in rather
 * than fixed, so this one class records both jpa and hibernate events, as EventDescription's
 * subtype list expects.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.EndpointMethod;

import java.util.List;

public class OrmDescription extends EventDescription {
    /**
     * Identifies a collection by an entity class and a name.
     */
    public static class CollectionRole {
        public final String entityClass;
        public final String name;

        private CollectionRole() {
            this.entityClass = null;
            this.name = null;
        }

        public CollectionRole(String entityClass, String name) {
            this.entityClass = entityClass;
            this.name = name;
        }
    }

    public static class MethodCall {
        public final EndpointMethod target;

        public final List<String> parameters;

        public final String entityClass;

        private MethodCall() {
            this.target = null;
            this.parameters = null;
            this.entityClass = null;
        }

        public MethodCall(EndpointMethod target, List<String> parameters, String entityClass) {
            this.target = target;
            this.parameters = parameters;
            this.entityClass = entityClass;
        }
    }

    public static class FetchCollection {
        public final String entityClass;
        public final CollectionRole role;

        private FetchCollection() {
            this.entityClass = null;
            this.role = null;
        }

        public FetchCollection(String entityClass, CollectionRole role) {
            this.entityClass = entityClass;
            this.role = role;
        }
    }

    public final Query query;

    public final MethodCall methodCall;
    public final FetchCollection fetchCollection;

    private OrmDescription() {
        super(null);

        this.query = null;
        this.methodCall = null;
        this.fetchCollection = null;
    }

    /**
     * Unlike the sibling descriptions, this one lets the caller choose the EventType, which must
     * be jpa or hibernate for the JSON subtype lookup to read it back as OrmDescription. query,
     * methodCall and fetchCollection are stored without null checks.
     */
    public OrmDescription(EventType type, Query query, MethodCall methodCall, FetchCollection fetchCollection) {
        super(type);

        this.query = query;
        this.methodCall = methodCall;
        this.fetchCollection = fetchCollection;
    }
}
