/*
 * Lets a MongoDB command protocol class that may carry a payload report itself through the
 * protocol interface; the type, request and namespace accessors are generated after the inherited
 * step attaches the interface.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 Adds the MongoDB protocol interface to a command protocol class that may carry a payload;
 the payload is merged into the reported command.
 */
public class MongoPayloadProtocolCBP extends InterfaceAddingCBP {

  public MongoPayloadProtocolCBP() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass interfaceClass) throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, interfaceClass);

    // Like the other generated bodies, this one needs the target class to declare the fields it
    // names, here command, payload and namespace, or CannotCompileException is thrown.
    interfaceClass.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" +
      "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.COMMAND + ";" +
      "}", interfaceClass));

    // With no payload, this returns the command alone. Otherwise a fresh BsonDocument copies the
    // command and adds the payload's documents as an array under the payload name, which leaves
    // the original command unchanged. For example, {insert: "c"} with a payload named documents
    // that holds d1 and d2 yields {insert: "c", documents: [d1, d2]}.
    interfaceClass.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {" +
      "  if (payload == null) return java.util.Collections.singletonList(command);" +
      "  org.bson.BsonDocument __xr__command = new org.bson.BsonDocument();" +
      "  __xr__command.putAll(command);" +
      "  __xr__command.put(payload.getPayloadName(), new org.bson.BsonArray(payload.getPayload()));" +
      "  return java.util.Collections.singletonList(__xr__command);" +
      "}", interfaceClass));

    interfaceClass.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {" +
      "   return namespace;" +
      "}", interfaceClass));
  }
}
