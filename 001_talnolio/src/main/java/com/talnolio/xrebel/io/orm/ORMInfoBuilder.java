/*
 * Turns ORM activity into StackInfoAt records: bound queries, session method calls and collection
 * fetches. Each record carries a generated id, a kind, the given type, a short and a long text,
 * and the calling class and method. Queries are bound through the injected QueryBinder in a fixed
 * order: named values, then named list values, then positional values. A call record names the
 * session by the first SESSION_TYPE_NAMES interface found in its type hierarchy, else by its
 * simple class name. Static helpers format entities, entity/id pairs and values for display.
 */
package com.talnolio.xrebel.io.orm;

import com.talnolio.xhub.agent.NamedListValue;
import com.talnolio.xhub.agent.NamedValue;
import com.talnolio.xhub.agent.QueryBinder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.StackInfoAt;
import com.talnolio.xrebel.sdk.io.orm.XrORMQueryParams;
import com.talnolio.xrebel.sdk.protocol.StackInfo;
import com.talnolio.xrebel.sdk.util.UUIDProvider;
import com.talnolio.xrebel.sql.analyzer.SqlKeywords;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@Singleton
public class ORMInfoBuilder {
    /**
     * Fully qualified names that findKnownInterfaceName compares by exact equality; filled once in
     * the static initializer.
     */
    private static final HashSet<String> SESSION_TYPE_NAMES;
    private final QueryBinder binder;
    private static final Pattern BLANK_LINE_PATTERN;

    @Inject
    public ORMInfoBuilder(final QueryBinder binder) {
        this.binder = binder;
    }

    public StackInfoAt buildQueryInfo(final StackInfo.StackInfoType type, String sql, final String className, final String methodName, final XrORMQueryParams qp) {
        // Example: "select *\n  \nfrom t" becomes "select *\nfrom t". This stripped text is the
        // short text and the input to binding.
        sql = ORMInfoBuilder.BLANK_LINE_PATTERN.matcher(sql).replaceAll("");
        String sql2 = sql;
        String filledQuery;
        // With no parameters the bound text is just the stripped SQL.
        if (qp == null) {
            filledQuery = sql;
        }
        else {
            filledQuery = sql2;
            // Each binding step takes the previous step's output, so later steps see text already
            // substituted by earlier ones.
            if (qp.namedValues != null) {
                filledQuery = bindNamedValues(qp, sql2);
            }
            sql2 = filledQuery;
            if (qp.namedListValues != null) {
                sql2 = bindNamedListValues(qp, filledQuery);
            }
            filledQuery = sql2;
            // Positional values go last, with "?" as the placeholder and the whole qp handed to
            // the binder.
            if (qp.values != null) {
                filledQuery = this.binder.bind(sql2, "?", qp);
            }
        }
        return new StackInfoAt(new StackInfo(UUIDProvider.generate(), StackInfo.StackInfoKind.Query, type, sql, filledQuery), className, methodName);
    }

    /**
     * Example: a session implementing org.hibernate.Session, method "find", args {Customer.class,
     * "abc"}, no instance. This gives short "Session.find(Customer.class, ...)" and long "<session
     * class name>.find(com.x.Customer.class, "abc")".
     */
    public StackInfoAt buildCallInfo(final StackInfo.StackInfoType type, final Object session, final String className, final String methodName, final Object[] args, final Object instance) {
        final StringBuilder shortBuffer = new StringBuilder();
        final StringBuilder longBuffer = new StringBuilder();
        this.appendMember(longBuffer, shortBuffer, session, methodName);
        this.appendArguments(longBuffer, shortBuffer, args, instance);
        return new StackInfoAt(new StackInfo(UUIDProvider.generate(), StackInfo.StackInfoKind.Call, type, shortBuffer.toString(), longBuffer.toString()), className, methodName);
    }

    private void appendMember(final StringBuilder longBuffer, final StringBuilder shortBuffer, final Object session, final String methodName) {
        // session must be non-null. Its runtime class gives the long name; its known interface, or
        // failing that its simple name, gives the short one.
        final Class<?> clazz = session.getClass();
        String name = this.findKnownInterfaceName(clazz);
        if (name == null) {
            name = clazz.getSimpleName();
        }
        shortBuffer.append(name).append(".").append(methodName);
        longBuffer.append(clazz.getName()).append(".").append(methodName);
    }

    /**
     * The long text always gets parentheses, even with no arguments. The short text gets a summary
     * only when a class for the first argument resolves.
     */
    private void appendArguments(final StringBuilder longBuffer, final StringBuilder shortBuffer, final Object[] args, final Object instance) {
        longBuffer.append("(");
        if (args != null && args.length > 0) {
            final Class<?> argClass = this.resolveArgClass(args[0], instance);
            final boolean classArg = args[0] instanceof Class;
            this.appendArgSummary(shortBuffer, args, argClass, classArg);
            this.appendArgValues(longBuffer, args, argClass, classArg, instance);
        }
        longBuffer.append(")");
    }

    /**
     * A Class argument is its own class. Any other argument yields its runtime class only when an
     * instance is given; otherwise the result is null, which suppresses the summary and the id
     * form.
     */
    private Class<?> resolveArgClass(final Object arg, final Object instance) {
        Class<?> argClass = null;
        if (arg instanceof Class) {
            argClass = (Class<?>)arg;
        }
        else if (instance != null && arg != null) {
            argClass = arg.getClass();
        }
        return argClass;
    }

    /**
     * Summarises by the first argument only: "(Customer)" or "(Customer.class)", with ", ..."
     * before the closing parenthesis when more arguments follow.
     */
    private void appendArgSummary(final StringBuilder shortBuffer, final Object[] args, final Class<?> argClass, final boolean classArg) {
        if (argClass != null) {
            shortBuffer.append("(").append(argClass.getSimpleName());
            if (classArg) {
                shortBuffer.append(".class");
            }
            if (args.length > 1) {
                shortBuffer.append(", ...");
            }
            shortBuffer.append(")");
        }
    }

    /**
     * When an instance is given and the first argument is a non-Class object, that slot shows the
     * argument's class name with the instance as id, e.g. "com.x.Customer{id=...}". Other slots
     * show each value.
     */
    private void appendArgValues(final StringBuilder longBuffer, final Object[] args, final Class<?> argClass, final boolean classArg, final Object instance) {
        boolean first = true;
        for (final Object arg : args) {
            if (!first) {
                longBuffer.append(", ");
            }
            if (first && instance != null && argClass != null && !classArg) {
                longBuffer.append(argClass.getName()).append("{id=").append(this.valueToString(instance)).append("}");
            }
            else {
                longBuffer.append(this.valueToString(arg));
            }
            if (first) {
                first = false;
            }
        }
    }

    /**
     * Both texts start with "Fetch collection: " and the kind is Query. Three cases follow: a
     * known role, an entity without a role, or neither.
     */
    public StackInfoAt buildCollectionInfo(final StackInfo.StackInfoType type, final String className, final String methodName, final Object entity, final Object id, final String collectionRole) {
        final StringBuilder shortBuffer = new StringBuilder("Fetch collection: ");
        final StringBuilder longBuffer = new StringBuilder("Fetch collection: ");
        final Class entityClass = (entity != null) ? entity.getClass() : null;
        if (collectionRole != null) {
            String shortName = collectionRole;
            if (entityClass != null) {
                // Walks the entity class and its superclasses up to Object, shortening the role at
                // the first class whose full name prefixes it. Example: role
                // "com.x.Customer.orders" on a com.x.VipCustomer subclass of com.x.Customer
                // becomes "Customer.orders". With no match the full role stays.
                for (Class clazz = entityClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
                    final String clazzName = clazz.getName();
                    if (shortName.startsWith(clazzName)) {
                        shortName = clazz.getSimpleName() + shortName.substring(clazzName.length());
                        break;
                    }
                }
            }
            shortBuffer.append(shortName);
            longBuffer.append(collectionRole);
        }
        else if (entityClass != null) {
            // Example: short "Customer.?", long "com.x.Customer.? (unknown collection)".
            shortBuffer.append(entityClass.getSimpleName()).append(".?");
            longBuffer.append(entityClass.getName()).append(".? (unknown collection)");
        }
        else {
            shortBuffer.append("?");
            longBuffer.append("? (unknown collection)");
        }
        return new StackInfoAt(new StackInfo(UUIDProvider.generate(), StackInfo.StackInfoKind.Query, type, shortBuffer.toString(), longBuffer.toString()), className, methodName);
    }

    /**
     * Depth-first search: each direct interface is checked by name, then its superinterfaces,
     * before moving on to the superclass. Returns the match's simple name, e.g. "Session", or null
     * once the chain reaches null or Object.
     */
    public String findKnownInterfaceName(Class<?> clazz) {
        if (clazz == null || clazz == Object.class) {
            return null;
        }
        Class<?>[] interfaces;
        for (int length = (interfaces = clazz.getInterfaces()).length, i = 0; i < length; ++i) {
            final Class<?> interfaze = interfaces[i];
            final String name = interfaze.getName();
            if (ORMInfoBuilder.SESSION_TYPE_NAMES.contains(name)) {
                return interfaze.getSimpleName();
            }
            final String subInterfaceName = this.findKnownInterfaceName(interfaze);
            if (subInterfaceName != null) {
                return subInterfaceName;
            }
        }
        clazz = clazz.getSuperclass();
        return this.findKnownInterfaceName(clazz);
    }

    /**
     * With an id, the entity must be non-null and shows as its simple class name plus the id, e.g.
     * "Customer{id=...}". Without an id the entity itself is described.
     */
    public static String describeEntity(final Object entity, final Object id) {
        if (id == null) {
            return describeValue(entity);
        }
        return entity.getClass().getSimpleName() + "{id=" + describeValue(id) + "}";
    }

    /**
     * Null or empty gives "[]". Otherwise each entity/id pair is wrapped in {mark}...{/mark},
     * comma-separated: "[{mark}A{/mark}, {mark}B{/mark}]".
     */
    public static String describePairs(final List<Pair<Object, Object>> pairs) {
        if (pairs == null || pairs.size() == 0) {
            return "[]";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        for (final Pair<Object, Object> pair : pairs) {
            if (!first) {
                sb.append(", ");
            }
            else {
                first = false;
            }
            sb.append("{mark}");
            sb.append(describeEntity(pair.left, pair.right));
            sb.append("{/mark}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Types whose simple name is in either SqlKeywords list are single-quoted. Values that
     * ImmutableObjectRepr can represent print as they are; others go through ObjectRepr.of.
     */
    protected static String describeValue(final Object value) {
        if (value == null) {
            return "null";
        }
        if (SqlKeywords.QUOTED_TYPE_NAMES.contains(value.getClass().getSimpleName()) || SqlKeywords.OTHER_QUOTED_TYPE_NAMES.contains(value.getClass().getSimpleName())) {
            return "'" + value + "'";
        }
        return String.valueOf(ImmutableObjectRepr.canRepr(value.getClass()) ? value : ObjectRepr.of(value));
    }

    /**
     * Each value must be a Pair whose halves feed NamedValue. Each bind takes the previous result,
     * following the map's iteration order.
     */
    private String bindNamedValues(final XrORMQueryParams qp, String filledQuery) {
        for (final Map.Entry entry : qp.namedValues.entrySet()) {
            final String key = toParamName((String) entry.getKey());
            filledQuery = this.binder.bind(filledQuery, key, new NamedValue(((Pair) entry.getValue()).left, ((Pair) entry.getValue()).right));
        }
        return filledQuery;
    }

    /**
     * Same chaining for list parameters; each value must be a List.
     */
    private String bindNamedListValues(final XrORMQueryParams qp, String filledQuery) {
        for (final Map.Entry entry : qp.namedListValues.entrySet()) {
            final String key = toParamName((String) entry.getKey());
            filledQuery = this.binder.bind(filledQuery, key, new NamedListValue((List) entry.getValue()));
        }
        return filledQuery;
    }

    /**
     * Digit-only keys become positional placeholders: "1" gives "?1", while "id" gives ":id".
     */
    private String toParamName(final String rawKey) {
        String key = ":" + rawKey;
        if (rawKey.matches("[0-9]+")) {
            key = "?" + rawKey;
        }
        return key;
    }

    /**
     * The plain strings that toRepr builds, and reprs that are not immutable, are rendered with
     * toString.
     */
    private String valueToString(final Object value) {
        final Object repr = this.toRepr(value);
        if (repr == ObjectRepr.NULL) {
            return "null";
        }
        if (repr instanceof ImmutableObjectRepr) {
            return ((ImmutableObjectRepr)repr).toShortString();
        }
        return repr.toString();
    }

    /**
     * Checks run in order, so enums, classes, strings and characters get fixed formats before the
     * generic repr. Examples: Color.RED, com.x.Customer.class, "abc" in double quotes, 'c' in
     * single quotes.
     */
    private Object toRepr(final Object value) {
        if (value == null) {
            return ObjectRepr.NULL;
        }
        if (value instanceof Enum) {
            return value.getClass().getSimpleName() + "." + ((Enum)value).name();
        }
        if (value instanceof Class) {
            return ((Class)value).getName() + ".class";
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        if (value instanceof Character) {
            return "'" + value + "'";
        }
        if (ImmutableObjectRepr.canRepr(value.getClass())) {
            return ImmutableObjectRepr.of(value);
        }
        return ObjectRepr.of(value);
    }

    static {
        (SESSION_TYPE_NAMES = new HashSet<String>()).add("javax.persistence.EntityManager");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("javax.persistence.EntityTransaction");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("javax.persistence.StoredProcedureQuery");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("org.hibernate.Session");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("org.hibernate.StatelessSession");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("org.hibernate.Query");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("org.hibernate.Criteria");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("org.hibernate.procedure.ProcedureCall");
        ORMInfoBuilder.SESSION_TYPE_NAMES.add("org.hibernate.Session$LockRequest");
        // (?m) lets ^ match after every line break, so whitespace-only lines anywhere are removed
        // together with their \n or \r\n.
        BLANK_LINE_PATTERN = Pattern.compile("(?m)^[ \t]*\r?\n");
    }
}
