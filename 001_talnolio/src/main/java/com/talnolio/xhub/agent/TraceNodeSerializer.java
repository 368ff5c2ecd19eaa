/*
 * Writes a TraceNode as one JSON object and recurses into its children through this same method,
 * so the whole tree is emitted in one pass, nested as deep as the tree. Timing and the hidden flag
 * are always written; the string fields, line, jsp, eventIds and asyncPoints appear only when set,
 * the last three through the provider's default serializers.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.SerializerProvider;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.TraceNode;

import java.io.IOException;

/**
 * Writes a trace node with only the fields that are set, its children nested under "traces".
 */
public class TraceNodeSerializer extends StdSerializer<TraceNode> {

  /**
   * Registers TraceNode as the handled type with StdSerializer.
   */
  public TraceNodeSerializer() {
    super(TraceNode.class);
  }

  @Override
  public void serialize(TraceNode node, JsonGenerator gen, SerializerProvider provider) throws IOException {
    gen.writeStartObject();
    if (node.clazz != null) {
      gen.writeStringField("class", node.clazz);
    }
    if (node.method != null) {
      gen.writeStringField("method", node.method);
    }
    if (node.file != null) {
      gen.writeStringField("file", node.file);
    }
    if (node.line != null) {
      gen.writeNumberField("line", node.line);
    }
    // Written even when zero, unlike the optional fields above.
    gen.writeNumberField("cumulativeTime", node.cumulativeTime);
    gen.writeNumberField("ownTime", node.ownTime);
    gen.writeBooleanField("hidden", node.hidden);
    if (node.jsp != null) {
      gen.writeFieldName("jsp");
      provider.defaultSerializeValue(node.jsp, gen);
    }
    if (node.eventIds != null && !node.eventIds.isEmpty()) {
      gen.writeFieldName("eventIds");
      provider.defaultSerializeValue(node.eventIds, gen);
    }
    if (node.asyncPoints != null && !node.asyncPoints.isEmpty()) {
      gen.writeFieldName("asyncPoints");
      provider.defaultSerializeValue(node.asyncPoints, gen);
    }
    if (node.traces != null && !node.traces.isEmpty()) {
      gen.writeArrayFieldStart("traces");
      for (TraceNode child : node.traces) {
        // Calls itself directly instead of going through the provider, so children get this format
        // whatever serializer is registered for TraceNode.
        serialize(child, gen, provider);
      }
      gen.writeEndArray();
    }
    gen.writeEndObject();
  }
}
