/*
 * Rewrites a MongoDB cursor class with Javassist so that each cursor keeps the query record the
 * collector last saw, keeps that record's batch size current, and stores the first exception
 * thrown while fetching more results. process adds a private field and fills it at the start of
 * constructors that take three or more parameters. It then patches the fetch method (getMore, or
 * _advance when getMore is absent), setBatchSize and throwOnQueryFailure when each is present. The
 * added field is the state that every injected snippet shares, so it is added before any snippet
 * is compiled.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBIOQuery;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MongoDBCursorInstrumenter extends JavassistClassBytecodeProcessor {
    private static final Logger LOG = LoggerFactory.getLogger("MongoDB");

    public MongoDBCursorInstrumenter() {
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        pool.importPackage(MongoDBIOQuery.class.getPackage().getName());
        pool.importPackage(MongoDBCollector.class.getPackage().getName());
        // Must be added before the snippets below are compiled, because each of them refers to
        // this.__xrQuery.
        cc.addField(CtField.make("private MongoDBIOQuery __xrQuery;", cc));

        CtConstructor[] constructors = cc.getDeclaredConstructors();

        for (int i = 0; i < constructors.length; i++) {
            // Fallback when no int parameter is found: $4 is the constructor's fourth parameter.
            int batchSizeParamIndex = 4;

            CtClass[] params = constructors[i].getParameterTypes();
            // Constructors with fewer than three parameters are left alone, so cursors built by
            // them keep a null __xrQuery and the null checks in the later snippets skip them.
            if (params.length >= 3) {
                CtClass intType = pool.getCtClass(Integer.TYPE.getName());

                // The first parameter of primitive int type is taken as the batch size. Javassist
                // numbers parameters from $1, so for parameters (collection, query, int, ...) j is
                // 2 and the snippet reads $3.
                for (int j = 0; j < params.length; j++) {
                    if (intType.equals(params[j])) {
                        batchSizeParamIndex = j + 1;
                        break;
                    }
                }

                try {
                    // findLastQuery may return null, hence the guard before batchSize is set.
                    constructors[i].insertBeforeBody(" {" +
                            "    this.__xrQuery = " + inject(MongoDBCollector.class) + ".findLastQuery();" +
                            "    if (this.__xrQuery != null) {" +
                            "      this.__xrQuery.batchSize = $" + batchSizeParamIndex + ";" +
                            "    }" +
                            "  } ");
                } catch (CannotCompileException e) {
                    // A compile failure in one constructor is only logged, and the loop goes on
                    // with the remaining constructors.
                    LOG.trace("Failed to compile: " + cc.getName() + ": " + e, e);
                }

            }
        }

        CtClass exceptionClass = pool.get("java.lang.Exception");
        try {
            // If neither getMore nor _advance exists, the NotFoundException from the fallback
            // lookup propagates out of process.
            CtMethod old = cc.getDeclaredMethod("getMore");
            addRethrowCatch(old, exceptionClass);
            // Runs at method entry so that the collector treats the fetch about to happen as
            // belonging to this cursor's query.
            old.insertBefore(inject(MongoDBCollector.class) + ".setCurrentQuery(this.__xrQuery);");
        } catch (NotFoundException ignore) {
            // no getMore in this driver version, use _advance instead
            CtMethod _advance = cc.getDeclaredMethod("_advance");
            addRethrowCatch(_advance, exceptionClass);
            _advance.insertBefore(inject(MongoDBCollector.class) + ".setCurrentQuery(this.__xrQuery);");
        }

        try {
            CtMethod setBatchSize = cc.getDeclaredMethod("setBatchSize");
            // $1 is the new batch size; cursors without a query record ignore it.
            setBatchSize.insertBefore("{" +
                    "if(this.__xrQuery != null) this.__xrQuery.batchSize=$1;" +
                    "}");
        } catch (NotFoundException ignore) {
            // setBatchSize is not present in every driver version
        }


        try {
            // Only the catch handler is added here, so failures reported by this method are
            // recorded on the query like fetch failures.
            CtMethod throwOnQueryFailure = cc.getDeclaredMethod("throwOnQueryFailure");
            addRethrowCatch(throwOnQueryFailure, exceptionClass);
        } catch (NotFoundException ignore) {
            // throwOnQueryFailure is not present in every driver version
        }
    }

    /**
     * Adds a handler for Exception around the whole body. It stores only the first exception per
     * query, because an exception already set is kept. The exception is then passed on through
     * Rethrower, so the caller still sees it.
     */
    private void addRethrowCatch(CtMethod getMore, CtClass exceptionClass) throws CannotCompileException {
        getMore.addCatch("{" +
                "  $e.getStackTrace();" +
                "  if (this.__xrQuery != null && this.__xrQuery.exception == null) {" +
                "    this.__xrQuery.exception = $e;" +
                "  }" +
                "  " + Rethrower.class.getName() + ".rethrow($e);" +
                "  return;" +
                "}", exceptionClass);
    }
}
