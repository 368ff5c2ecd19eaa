/*
 * Serializes objects to JSON by reflectively calling the static com.mongodb.util.JSON.serialize
 * through the given loader, so the driver class need not be visible to this class's own loader.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;

import java.lang.reflect.Method;

public class MongoDBJsonSerializer implements JSONSerializer {

  private final ClassLoader loader;

  public MongoDBJsonSerializer(ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public String toJSON(Object obj) {
    try {
      // Class and method are looked up on every call. Any failure, including one thrown inside
      // serialize, becomes an XRebelFatalException.
      Class<?> jsonSerializerClass = loader.loadClass("com.mongodb.util.JSON");
      Method method = jsonSerializerClass.getMethod("serialize", Object.class);
      method.setAccessible(true);
      return (String)method.invoke(null, obj);
    } catch (Exception e) {
      throw new XRebelFatalException(e);
    }

  }

}
