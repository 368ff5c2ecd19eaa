/*
 * Gives a MongoDB message class a minimal XrMongoDBMessage implementation. It adds a stopwatch
 * started by each constructor that calls super and reads the opcode and collection name from the
 * class's own opCode and collectionName fields. The query and objects are fixed at null and the
 * result count at 0. No existing method of the class is patched.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;

public class MongoDBMessageStubInstrumenter extends JavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        pool.importPackage(com.talnolio.xrebel.sdk.time.Stopwatch.class.getPackage().getName());
        cc.addField(CtField.make("public final Stopwatch __xr__stopwatch;", cc));
        cc.addInterface(pool.get(XrMongoDBMessage.class.getName()));

        CtConstructor[] constructors = cc.getDeclaredConstructors();
        for (CtConstructor constructor : constructors) {
            // Only constructors that call super start the stopwatch, so the final field is
            // assigned once even when constructors delegate to one another.
            if (constructor.callsSuper()) {
                constructor.insertAfter("{" +
                        "  __xr__stopwatch = new Stopwatch();" +
                        "}");
            }
        }

        // Nothing is cached, so every call invokes stop() again. The message instrumenter, by
        // contrast, keeps its first result.
        cc.addMethod(CtMethod.make("public final TimeMeasurement __xr__time() { " +
                "return __xr__stopwatch.stop(); " +
                "}", cc));

        cc.addMethod(CtMethod.make("public Object __xr__query() { " +
                "return null; " +
                "}", cc));

        cc.addMethod(CtMethod.make("public Object __xr__objects() { " +
                "return null; " +
                "}", cc));

        // Compiles only if the class has an opCode field whose type has getValue().
        cc.addMethod(CtMethod.make("public " + XrOpCode.class.getName() + " __xr__opCode() { " +
                "return " + XrOpCode.class.getName() + ".from(opCode.getValue()); " +
                "}", cc));

        // Returns the class's own collectionName field, which must exist and be a String.
        cc.addMethod(CtMethod.make("public String __xr__collectionName() { " +
                "return collectionName; " +
                "}", cc));

        cc.addMethod(CtMethod.make("public final int __xr__resultCount() { " +
                "return 0; " +
                "}", cc));
    }
}
