/*
 * Makes a MongoDB driver message class implement XrMongoDBMessage. It adds fields for a result
 * count, result objects, a stopwatch started when each instance is built, and an end time, then
 * adds the interface's accessor methods. When the class has reset or _appendQuery, those methods
 * are patched to store the opcode, collection name and query in added fields, and the accessors
 * read those fields. Otherwise the accessors read the class's own _opCode, _collection and _query.
 * The accessor source strings are chosen before the accessors are compiled, so the patching steps
 * must come first.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.NamespaceHelper;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

public class MongoDBMessageInstrumenter extends JavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        pool.importPackage(com.talnolio.xrebel.sdk.time.Stopwatch.class.getPackage().getName());
        // The class may already declare __xr__count. In that case the duplicate error is ignored
        // and the existing field is used.
        try {
            cc.addField(CtField.make("public int __xr__count;", cc));
        } catch (DuplicateMemberException ignore) {
        }

        cc.addField(CtField.make("public Object __xr__objects;", cc));
        // Final, so it must be assigned exactly once per instance; the constructor loop below does
        // this.
        cc.addField(CtField.make("private final Stopwatch __xr__stopwatch;", cc));
        cc.addField(CtField.make("private " + TimeMeasurement.class.getName() + " __xr__end;", cc));

        cc.addInterface(pool.get(XrMongoDBMessage.class.getName()));

        // Default opcode source, replaced when reset exists.
        String opCodeMethod = "_opCode.getValue()";

        try {
            // When reset exists, its first argument is taken as the opcode and stored after each
            // reset.
            CtMethod reset = cc.getDeclaredMethod("reset");
            opCodeMethod = "__xr__opCode";
            cc.addField(CtField.make("public int __xr__opCode;", cc));
            reset.insertAfter("{" +
                    "  __xr__opCode = $1;" +
                    "}");
        } catch (NotFoundException ignore) {
        }

        // The null check keeps __xr__collectionName() from throwing when no collection is set.
        String collectionNameExp = "_collection != null ? _collection.getName() : null";
        String queryExp = "_query";

        try {
            CtMethod appendQuery = cc.getDeclaredMethod("_appendQuery");
            collectionNameExp = "__xr__collectionName";
            cc.addField(CtField.make("public String __xr__collectionName;", cc));
            queryExp = "__xr__query";
            cc.addField(CtField.make("public com.mongodb.DBObject __xr__query;", cc));
            // remember the collection name (namespace without its first part) and the query
            appendQuery.insertAfter("{" +
                    "  __xr__collectionName = " + NamespaceHelper.class.getName() + ".dropFirst($2);" +
                    "  __xr__query = $5;" +
                    "}");
        } catch (NotFoundException ignore) {
        }

        CtConstructor[] constructors = cc.getDeclaredConstructors();
        for (CtConstructor constructor : constructors) {
            // Only constructors that call super, not this(...), start the stopwatch. A this(...)
            // chain ends in one of those, so the final field is assigned once per object.
            if (constructor.callsSuper()) {
                constructor.insertAfter("{" +
                        "  __xr__stopwatch = new Stopwatch();" +
                        "}");
            }
        }

        // Required: if doneWithMessage is missing, NotFoundException ends process. The end time is
        // taken when the driver finishes with the message.
        CtMethod doneWithMessage = cc.getDeclaredMethod("doneWithMessage");
        doneWithMessage.insertAfter("{" +
                "  __xr__end = __xr__stopwatch.stop();" +
                "}");

        cc.addMethod(CtMethod.make("public final Object __xr__objects() { " +
                "return __xr__objects; " +
                "}", cc));

        // If doneWithMessage has not run yet, the first call stops the stopwatch and caches the
        // result, and later calls return that same measurement.
        cc.addMethod(CtMethod.make("public final TimeMeasurement __xr__time() { " +
                "if (__xr__end == null) { __xr__end = __xr__stopwatch.stop(); } " +
                "return __xr__end; " +
                "}", cc));

        // opCodeMethod is either the stored int field or _opCode.getValue(), depending on whether
        // reset was found.
        cc.addMethod(CtMethod.make("public final " + XrOpCode.class.getName() + " __xr__opCode() { " +
                "return " + XrOpCode.class.getName() + ".from(" + opCodeMethod + "); " +
                "}", cc));

        cc.addMethod(CtMethod.make("public final String __xr__collectionName() { " +
                "return " + collectionNameExp + "; " +
                "}", cc));

        cc.addMethod(CtMethod.make("public final Object __xr__query() { " +
                "return " + queryExp + "; " +
                "}", cc));

        // Nothing in this class assigns __xr__count, so it stays 0 unless other code sets it.
        cc.addMethod(CtMethod.make("public final int __xr__resultCount() { " +
                "return __xr__count; " +
                "}", cc));
    }
}
