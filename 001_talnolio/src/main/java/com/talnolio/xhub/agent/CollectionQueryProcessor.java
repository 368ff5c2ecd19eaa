/*
 * Instruments a collection class by wrapping its query, write, index and drop methods, listed by
 * name. It also wraps two bulkWrite overloads, looked up by exact parameter types. Each overload
 * is handled in its own try block, so a class lacking one still gets the other patched and only a
 * warning is logged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.NoConflict;

public class CollectionQueryProcessor extends AbstractMethodWrapper {

    private static final Logger logger = LoggerFactory.getLogger("MongoDB");

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
        // bulkWrite is not in this set. Its overloads are matched below by signature, so the
        // options overload can get its own body.
        wrapMatchingMethods(cc, Sets.newHashSet("count", "distinct", "find", "aggregate", "mapReduce",
                "insertOne", "insertMany", "deleteOne", "deleteMany", "replaceOne", "replaceMany", "updateOne", "updateMany",
                "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate", "createIndex", "createIndexes", "listIndexes",
                "dropIndex", "dropIndexes", "drop", "renameCollection"));
        try {
            // The one-argument overload gets the standard wrapper. A NotFoundException, whether
            // from the lookup or from resolving types inside wrapMethod, lands in the catch below.
            wrapMethod(cc.getDeclaredMethod("bulkWrite", cp.get(new String[]{"java.util.List"})));
        } catch (NotFoundException e) {
            logger.warn("Not able to patch bulkWrite, not found", e);
        }

        try {
            CtMethod method = cc.getDeclaredMethod("bulkWrite", cp.get(new String[]{"java.util.List",
                    "com.mongodb.client.model.BulkWriteOptions"}));

            // The copy is made before the body is replaced, so it still holds the current code
            // that the new body calls by name.
            CtMethod callSuper = NoConflict.copyMethod(method);
            // Unlike wrapMethod, onStartCall also receives $2, the BulkWriteOptions argument. The
            // copy's result is returned directly, with no onReturn call. Because of that return
            // statement, the method must have a non-void return type.
            method.setBody("{" +
                    "  try {" +
                    "    " + collectorLookup + ".onStartCall(this, $2);" +
                    "    return " + callSuper.getName() + "($$);" +
                    "  } catch (Exception __xr__ex) {" +
                    "    " + collectorLookup + ".onError(__xr__ex, \"" + method.getName() + "\");" +
                    "    throw __xr__ex;" +
                    "  } finally {" +
                    "    " + collectorLookup + ".onEndCall();" +
                    "  }" +
                    "}");
        } catch (NotFoundException e) {
            logger.warn("Not able to patch bulkWrite, not found", e);
        }
    }
}
