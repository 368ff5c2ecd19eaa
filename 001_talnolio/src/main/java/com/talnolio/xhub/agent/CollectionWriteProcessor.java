/*
 * Instruments a collection class whose bulkWrite overloads take a SingleResultCallback as their
 * last argument. Listed methods are wrapped by name. Then the two bulkWrite overloads are looked
 * up by exact parameter types, each in its own try, so a missing one only logs a warning.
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

public class CollectionWriteProcessor extends AbstractMethodWrapper {

private static final Logger logger = LoggerFactory.getLogger("MongoDB");

@Override
public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
wrapMatchingMethods(cc, Sets.newHashSet("count", "insertOne", "insertMany", "deleteOne", "deleteMany", "replaceOne",
"updateOne", "updateMany", "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate",
"drop", "createIndex", "createIndexes", "dropIndex", "dropIndexes", "renameCollection"));
try {
// This overload gets the standard body. If it returns void, wrapMethod only calls the copy and
// reports no result.
wrapMethod(cc.getDeclaredMethod("bulkWrite", cp.get(new String[]{"java.util.List",
"com.mongodb.async.SingleResultCallback"})));
} catch (NotFoundException e) {
logger.warn("Not able to patch bulkWrite, not found", e);
}

try {
CtMethod method = cc.getDeclaredMethod("bulkWrite", cp.get(new String[]{"java.util.List",
"com.mongodb.client.model.BulkWriteOptions",
"com.mongodb.async.SingleResultCallback"}));

// The copy is taken before setBody, so it holds the current code that the new body invokes.
CtMethod callSuper = NoConflict.copyMethod(method);
// onStartCall also gets $2, the BulkWriteOptions argument. The copy is called as a plain statement
// and the body returns nothing, so the target method must be void. onError gets the fixed name
// bulkWrite, which equals this method's name.
method.setBody("{" +
"  try {" +
"    " + collectorLookup + ".onStartCall(this, $2);" +
"    " + callSuper.getName() + "($$);" +
"  } catch (Exception __xr__ex) {" +
"    " + collectorLookup + ".onError(__xr__ex, \"bulkWrite\");" +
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
