/*
 * Makes the processed class implement XrMongoDBProtocol and adds three accessors, compiled from
 * source against that class. The type is always GENERIC_WRITE. The requests are a one-element list
 * holding the requestMessage field, and the namespace comes from getNamespace.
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

public class GenericWriteInterfaceAdder extends InterfaceAddingCBP {
public GenericWriteInterfaceAdder() {
super(XrMongoDBProtocol.class.getName(), true);
}
@Override
protected void addInterface(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
// The interface is added first, then the methods. requestMessage and getNamespace must exist in
// the target class, or CtNewMethod.make fails with CannotCompileException.
super.addInterface(cp, cc);
cc.addMethod(CtNewMethod.make("public " + XrProtocolType.class.getName() + " __xr__type() {  return " +
XrProtocolType.class.getName() + "." + XrProtocolType.GENERIC_WRITE + ";}", cc));
cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() {  return java.util.Collections.singletonList(requestMessage);}", cc));
cc.addMethod(CtNewMethod.make("public Object __xr__namespace() {  return getNamespace();}", cc));
}
}
