/*
 * Makes the processed class implement XrMongoDBProtocol with accessors typed GET_MORE. The
 * namespace is read from the namespace field. The requests are a one-element list built from the
 * cursorId and numberToReturn fields.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrGetMore;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class GetMoreInterfaceAdder extends InterfaceAddingCBP {
public GetMoreInterfaceAdder() {
super(XrMongoDBProtocol.class.getName(), true);
}
@Override
protected void addInterface(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
super.addInterface(cp, cc);
cc.addMethod(CtNewMethod.make("public " + XrProtocolType.class.getName() + " __xr__type() {  return " +
XrProtocolType.class.getName() + "." + XrProtocolType.GET_MORE + ";}", cc));
// Each call to __xr__requests builds a new list and a new XrGetMore. Both fields must exist in the
// target class, or this method fails to compile.
cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() {  return java.util.Collections.singletonList(new " +
XrGetMore.class.getName() + "(cursorId, numberToReturn));}", cc));
cc.addMethod(CtNewMethod.make("public Object __xr__namespace() {  return namespace;}", cc));
}
}
