/*
 * Adds XrMongoDBMessage accessors to a class that holds an updates collection of
 * com.mongodb.ModifyRequest. The query accessor and the objects accessor each build a new list in
 * the same order as updates, and the opcode accessor always returns OP_UPDATE.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;

public class MongoDBUpdateInstrumenter extends JavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        // Makes List, ArrayList and Iterator resolve in the source strings below.
        pool.importPackage("java.util");

        // Uses raw types, an explicit iterator and a cast, because the Javassist compiler does not
        // accept generics. Entry i matches update i, and an empty updates collection gives an
        // empty list.
        cc.addMethod(CtMethod.make("public final Object __xr__query() { " +
                " List list = new ArrayList(updates.size());" +
                " for (Iterator iter = updates.iterator(); iter.hasNext();) {" +
                "   list.add(((com.mongodb.ModifyRequest) iter.next()).getQuery());" +
                " }" +
                " return list;" +
                "}", cc));

        // Same traversal as the query list, so index i in both lists refers to the same request.
        cc.addMethod(CtMethod.make("public final Object __xr__objects() { " +
                " List list = new ArrayList(updates.size());" +
                " for (Iterator iter = updates.iterator(); iter.hasNext();) {" +
                "   list.add(((com.mongodb.ModifyRequest) iter.next()).getUpdateDocument());" +
                " }" +
                " return list;" +
                "}", cc));

        cc.addMethod(CtMethod.make("public final " + XrOpCode.class.getName() + " __xr__opCode() { " +
                "return " + XrOpCode.class.getName() + ".OP_UPDATE; " +
                "}", cc));
    }
}
