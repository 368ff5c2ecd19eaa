/*
 * Instruments a MongoDB driver class so that its protocol operations report to a collector. The
 * listed operations are wrapped through the inherited helper. Each executeProtocol method, and
 * each executeProtocolAsync method when async tracking is on, has its original body moved to a
 * copy and replaced by a body that brackets the call with onStartCall and onEndCall. The protocol
 * argument is reported only when it implements the protocol interface that the command protocol
 * processors add; any other class is logged as unsupported.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Sets;
import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.util.NoConflict;

public class MongoProtocolInstrumenter extends AbstractMethodWrapper {
  /**
   * When false, executeProtocolAsync methods keep their bodies, but the async names in the wrapped
   * set are still passed to the helper.
   */
  private final boolean trackAsync;

  public MongoProtocolInstrumenter(boolean trackAsync) {
    this.trackAsync = trackAsync;
  }

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    wrapMatchingMethods(ctClass, Sets.newHashSet(
      "insert",
      "update",
      "delete",
      "insertCommand",
      "updateCommand",
      "deleteCommand",
      "command",
      "query",
      "getMore",
      "killCursor",
      "insertAsync",
      "updateAsync",
      "deleteAsync",
      "insertCommandAsync",
      "updateCommandAsync",
      "deleteCommandAsync",
      "commandAsync",
      "queryAsync",
      "getMoreAsync",
      "killCursorAsync")
    );

    for (CtMethod m : ctClass.getDeclaredMethods("executeProtocol")) {
      // The copy keeps the original code under a new name, so the replacement body can call it
      // with $$, which stands for the original arguments.
      CtMethod copyOfM = NoConflict.copyMethod(m);

      // In this synchronous body, onExecute runs after the call returns and onReturn then receives
      // the result. Any Exception goes to onError along with the method name and is rethrown, and
      // onEndCall runs in every case.
      final String code = "{" +
        "  try {" +
        "    " + collectorLookup + ".onStartCall(this);" +
        "    " + copyOfM.getReturnType().getName() + " retval = " + copyOfM.getName() + "($$);" +
        "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" +
        "      " + collectorLookup + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" +
        "    } else {" +
        "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" +
        "    }" +
        "    " + collectorLookup + ".onReturn(retval);" +
        "    return retval;" +
        "  } catch (Exception __xr__ex) {" +
        "    " + collectorLookup + ".onError(__xr__ex, \"executeProtocol\");" +
        "    throw __xr__ex;" +
        "  } finally {" +
        "    " + collectorLookup + ".onEndCall();" +
        "  }" +
        "}";

      m.setBody(code);
    }

    if (trackAsync) {
      for (CtMethod m : ctClass.getDeclaredMethods("executeProtocolAsync")) {
        CtMethod copyOfM = NoConflict.copyMethod(m);

        // Unlike the synchronous body, this one calls onExecute before delegating and returns the
        // result without calling onReturn.
        final String code = "{" +
          "  try {" +
          "    " + collectorLookup + ".onStartCall(this);" +
          "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" +
          "      " + collectorLookup + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" +
          "    } else {" +
          "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" +
          "    }" +
          "    return " + copyOfM.getName() + "($$);" +
          "  } catch (Exception __xr__ex) {" +
          "    " + collectorLookup + ".onError(__xr__ex, \"executeProtocolAsync\");" +
          "    throw __xr__ex;" +
          "  } finally {" +
          "    " + collectorLookup + ".onEndCall();" +
          "  }" +
          "}";

        m.setBody(code);
      }
    }
  }
}
