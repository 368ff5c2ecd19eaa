/*
 * Configurable form of the interface adders. The constructor fixes the protocol type and how the
 * request list is found. addInterface makes the target implement XrMongoDBProtocol, then compiles
 * __xr__type, __xr__requests and __xr__namespace against it. The namespace always comes from
 * getNamespace.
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

public class ProtocolInterfaceAdder extends InterfaceAddingCBP {
    private final XrProtocolType type;
    private final String requestsFieldName;
    private final String requestExpression;

    public ProtocolInterfaceAdder(XrProtocolType type, String requestsFieldName, String requestExpression) {
        super(XrMongoDBProtocol.class.getName(), true);
        this.type = type;
        this.requestsFieldName = requestsFieldName;
        this.requestExpression = requestExpression;
    }

    @Override
    protected void addInterface(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
        super.addInterface(cp, cc);
        // type is inserted by its string form, which must equal the constant's field name for the
        // generated return statement to compile.
        cc.addMethod(CtNewMethod.make("public " + XrProtocolType.class.getName() + " __xr__type() {  return " +
                XrProtocolType.class.getName() + "." + type + ";}", cc));
        // A field named requestsFieldName is preferred and returned as is. Only when cc.getField
        // finds no such field is requestExpression wrapped in a one-element list. For example,
        // with no field requests and the expression requestMessage, the generated body returns
        // java.util.Collections.singletonList(requestMessage).
        try {
            cc.getField(requestsFieldName);
            cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() {  return " + requestsFieldName + ";}", cc));
        } catch (NotFoundException e) {
            if (requestExpression != null) {
                cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() {  return java.util.Collections.singletonList(" + requestExpression + ");}", cc));
            } else {
                // With neither a field nor an expression, the NotFoundException leaves
                // addInterface after the interface and __xr__type were already added.
                throw e;
            }
        }
        cc.addMethod(CtNewMethod.make("public Object __xr__namespace() {  return getNamespace();}", cc));
    }
}
