/*
 * Makes the processed class implement XrMongoDBProtocol with accessors typed KILL_CURSOR. Its
 * requests are the class's own cursors field, returned without copying.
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

public class KillCursorInterfaceAdder extends InterfaceAddingCBP {
public KillCursorInterfaceAdder() {
super(XrMongoDBProtocol.class.getName(), true);
}
@Override
protected void addInterface(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
super.addInterface(cp, cc);
cc.addMethod(CtNewMethod.make("public " + XrProtocolType.class.getName() + " __xr__type() {  return " +
XrProtocolType.class.getName() + "." + XrProtocolType.KILL_CURSOR + ";}", cc));
// cursors must be a field of the target that is assignable to List. Callers get that same list
// object.
cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() {  return cursors;}", cc));
// No namespace is reported for this message type. The accessor always returns null, so users of
// __xr__namespace must handle null.
cc.addMethod(CtNewMethod.make("public Object __xr__namespace() {  return null;}", cc));
}
}
