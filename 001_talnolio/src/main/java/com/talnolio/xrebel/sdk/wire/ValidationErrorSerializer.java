/*
 * Writes a ValidationError as a JSON object with two string fields, "field" and then "error".
 */
package com.talnolio.xrebel.sdk.wire;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.JsonSerializer;
import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ValidationErrorSerializer extends JsonSerializer<ValidationError> {

	@Override
	public void serialize(ValidationError value,
			JsonGenerator gen,
			SerializerProvider serializers)
					throws IOException {
		gen.writeStartObject();

		// coalesce swaps a null for an empty string, so a missing value is written as "" rather
		// than JSON null. For example, a null field with the error "required" gives
		// {"field":"","error":"required"}.
		gen.writeStringField("field", coalesce(value.field, ""));
		gen.writeStringField("error", coalesce(value.error, ""));

		gen.writeEndObject();

	}

	private static String coalesce(String... s) {
		for (String string : s) {
			if (string != null) {
				return string;
			}
		}

		return null;
	}
}
