/*
 * Lets a MongoDB command protocol class report itself through the protocol interface: the
 * inherited step attaches the interface, and then three methods are generated with javassist.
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
 Adds the MongoDB protocol interface to a command protocol class, together with accessors for
 its type, requests and namespace.
 */
public class MongoCommandProtocolCBP extends InterfaceAddingCBP {

  public MongoCommandProtocolCBP() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass interfaceClass) throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, interfaceClass);

    // The concatenation puts COMMAND's string form into the generated source, so that text must
    // name the constant for the body to compile.
    interfaceClass.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" +
      "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.COMMAND + ";" +
      "}", interfaceClass));

    // The generated bodies read the target class's own command and namespace fields, so if either
    // field is absent, compilation fails with CannotCompileException. The requests are always a
    // one-element list.
    interfaceClass.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {" +
      "  return java.util.Collections.singletonList(command);" +
      "}", interfaceClass));

    interfaceClass.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {" +
      "   return namespace;" +
      "}", interfaceClass));
  }
}
