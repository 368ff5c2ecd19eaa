/*
 * Makes the processed class implement XrMongoDBProtocol with accessors typed QUERY. The namespace
 * field is the namespace, and the queryDocument field is wrapped in a one-element list as the only
 * request.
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

public class QueryInterfaceAdder extends InterfaceAddingCBP {
public QueryInterfaceAdder() {
super(XrMongoDBProtocol.class.getName(), true);
}
@Override
protected void addInterface(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
super.addInterface(cp, cc);
cc.addMethod(CtNewMethod.make("public " + XrProtocolType.class.getName() + " __xr__type() {  return " +
XrProtocolType.class.getName() + "." + XrProtocolType.QUERY + ";}", cc));
// The list is built on each call and holds the field's current value. The target must declare
// queryDocument and namespace, or compiling these methods fails.
cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() {  return java.util.Collections.singletonList(queryDocument);}", cc));
cc.addMethod(CtNewMethod.make("public Object __xr__namespace() {  return namespace;}", cc));
}
}
