package com.talnolio.xrebel.orm;

import com.talnolio.xhub.agent.ParamValueSource;
import com.talnolio.xhub.agent.SqlPlaceholderReplacer;
import com.talnolio.xhub.agent.ConstantParamValues;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sql.analyzer.SqlKeywords;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds the ORM query of an ORM operation: a query with its text and the text with its
 * parameters filled in, a method call with its arguments, or a collection fetch.
 */
@Singleton
public class ORMInfoBuilder {
  /**
   * \r?\n matches both line endings. A trailing blank line without a newline is kept.
   */
  private static final Pattern BLANK_LINE_PATTERN = Pattern.compile("(?m)^[ \t]*\r?\n");

  private final SqlPlaceholderReplacer binder;
  private final IOCollector ioCollector;

  @Inject
  public ORMInfoBuilder(SqlPlaceholderReplacer binder, IOCollector ioCollector) {
    this.binder = binder;
    this.ioCollector = ioCollector;
  }

  /**
   * The title is the query without blank lines; the body is the same text with named values, named
   * lists and then positional "?" values filled in.
   */
  public OrmIOQuery buildQuery(IOEvent.EventType type, String query, String className, String methodName, XrORMQueryParams params) {
    String text = BLANK_LINE_PATTERN.matcher(query).replaceAll("");
    String filled = text;
    if (params != null) {
      if (params.namedValues != null) {
        for (Map.Entry<String, Pair<Object, Object>> entry : params.namedValues.entrySet()) {
          filled = binder.replacePlaceholders(filled, toParamName(entry.getKey()), new NamedValue(entry.getValue()));
        }
      }
      if (params.namedListValues != null) {
        for (Map.Entry<String, List<Pair<Object, Object>>> entry : params.namedListValues.entrySet()) {
          filled = binder.replacePlaceholders(filled, toParamName(entry.getKey()), new ConstantParamValues(entry.getValue()));
        }
      }
      if (params.values != null) {
        filled = binder.replacePlaceholders(filled, "?", params);
      }
    }
    return new OrmIOQuery(type, System.currentTimeMillis(), text, filled, className, methodName, ioCollector.stackProvider().getStackSnapshot());
  }

  /**
   * A call on a session, entity manager or query. The entity class is the first argument when it
   * is a Class, or the class of the first argument when its id is known; that argument is then
   * shown as "Class{id=..}".
   */
  public OrmIOQuery buildCall(IOEvent.EventType type, Object session, String className, String methodName, Object[] args, Object entityId) {
    Class<?> entityClass = null;
    List<String> parameters = new ArrayList<String>();
    if (args != null && args.length > 0) {
      Object first = args[0];
      if (first instanceof Class) {
        entityClass = (Class<?>) first;
      } else if (entityId != null && first != null) {
        entityClass = first.getClass();
      }
      for (int i = 0; i < args.length; i++) {
        if (i == 0 && entityId != null && entityClass != null && !(first instanceof Class)) {
          parameters.add(entityClass.getName() + "{id=" + valueToString(entityId) + "}");
        } else {
          parameters.add(valueToString(args[i]));
        }
      }
    }
    OrmIOQuery.MethodCall call = new OrmIOQuery.MethodCall(session.getClass(), methodName, parameters, entityClass);
    return new OrmIOQuery(type, System.currentTimeMillis(), call, className, methodName, ioCollector.stackProvider().getStackSnapshot());
  }

  /**
   * Loading a lazy collection of an entity; role is the collection's role, e.g. "com.a.Order.items".
   */
  public OrmIOQuery buildCollectionCall(IOEvent.EventType type, String className, String methodName, Object entity, Object id, String role) {
    Class<?> entityClass = entity != null ? entity.getClass() : null;
    OrmIOQuery.FetchPersistentCollection fetch = new OrmIOQuery.FetchPersistentCollection(
      entityClass, role != null ? new OrmIOQuery.CollectionRole(entityClass, role) : null);
    return new OrmIOQuery(type, System.currentTimeMillis(), fetch, className, methodName, ioCollector.stackProvider().getStackSnapshot());
  }

  /**
   * With an id the value is an entity and is shown as "User{id=1}"; otherwise the value itself.
   */
  public static String formatParamValue(Object value, Object id) {
    if (id == null || value == null) {
      return describeValue(value);
    }
    return value.getClass().getSimpleName() + "{id=" + describeValue(id) + "}";
  }

  /**
   * A reference to one parameter of a parameter set, e.g. "1:2".
   */
  public static String formatParam(Object paramSetId, Object paramIndex) {
    return paramSetId + ":" + paramIndex;
  }

  /**
   * Null or empty gives "[]". Otherwise each entry is wrapped as "{mark}...{/mark}", e.g.
   * "[{mark}User{id=1}{/mark}, {mark}null{/mark}]".
   */
  public static String formatParams(List<Pair<Object, Object>> params) {
    if (params == null || params.isEmpty()) {
      return "[]";
    }
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    for (Pair<Object, Object> pair : params) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append("{mark}").append(formatParamValue(pair.left, pair.right)).append("{/mark}");
    }
    return sb.append("]").toString();
  }

  /**
   * Text and dates are single-quoted; other immutable values print as they are, anything else by
   * class and identity.
   */
  private static String describeValue(Object value) {
    if (value == null) {
      return "null";
    }
    String simpleName = value.getClass().getSimpleName();
    if (SqlKeywords.QUOTED_TYPE_NAMES.contains(simpleName) || SqlKeywords.OTHER_QUOTED_TYPE_NAMES.contains(simpleName)) {
      return "'" + value + "'";
    }
    return String.valueOf(ImmutableObjectRepr.canRepr(value.getClass()) ? value : ObjectRepr.of(value));
  }

  /**
   * These checks run before canRepr, so the fixed forms win: "Status.ACTIVE",
   * "java.lang.String.class", "\"abc\"" and "'c'".
   */
  private static String valueToString(Object value) {
    if (value == null) {
      return "null";
    }
    if (value instanceof Enum) {
      return value.getClass().getSimpleName() + "." + ((Enum<?>) value).name();
    }
    if (value instanceof Class) {
      return ((Class<?>) value).getName() + ".class";
    }
    if (value instanceof String) {
      return "\"" + value + "\"";
    }
    if (value instanceof Character) {
      return "'" + value + "'";
    }
    if (ImmutableObjectRepr.canRepr(value.getClass())) {
      return ImmutableObjectRepr.of(value).toShortString();
    }
    return ObjectRepr.of(value).toString();
  }

  /**
   * An all-digit key is positional, so "1" becomes "?1", while "id" becomes ":id".
   */
  private static String toParamName(String rawKey) {
    return rawKey.matches("[0-9]+") ? "?" + rawKey : ":" + rawKey;
  }

  /**
   * Every placeholder of one named parameter gets its value, marked.
   */
  private static class NamedValue implements ParamValueSource {
    private final String value;

    NamedValue(Pair<Object, Object> pair) {
      this.value = pair != null ? formatParamValue(pair.left, pair.right) : "null";
    }

    @Override
    public List<String> getParamValues(int count) {
      return new ArrayList<String>(Collections.nCopies(count, value));
    }

    @Override
    public boolean surroundWithMarks() {
      return true;
    }
  }
}
