package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Registers each message the MongoDB 2.x driver sends with MongoDBCollector: queries and commands
 * (DBTCPConnector.innerCall, with the number of documents the reply holds), legacy writes
 * (DBTCPConnector.say, with the documents inserted) and write commands
 * (DBCollectionImpl.writeWithCommandProtocol).
 */
public class MongoDBSendInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // MongoDBMessageInstrumenter adds these fields to the loaded OutMessage; this pool reads the
    // driver's own bytes, so its copy gets them too, for compiling the snippets below only.
    CtClass message = pool.get("com.mongodb.OutMessage");
    declare(message, "public int __xr__count;");
    declare(message, "public Object __xr__objects;");

    if (cc.getName().equals("com.mongodb.DBTCPConnector")) {
      CtMethod innerCall = cc.getDeclaredMethod("innerCall");
      innerCall.insertAfter("$3.__xr__count = $_.size();");
      MongoDBInstrumentationUtil.addExceptionTracking(innerCall, pool, "3");

      CtMethod say = cc.getDeclaredMethod("say", new CtClass[] { pool.get("com.mongodb.DB"), message,
          pool.get("com.mongodb.WriteConcern"), pool.get("com.mongodb.DBPort") });
      say.insertAfter("$2.__xr__count = $2.getNumDocuments();");
      MongoDBInstrumentationUtil.addExceptionTracking(say, pool, "2");
    } else {
      // the documents of a legacy insert, as they are put into its message
      MongoDBInstrumentationUtil.replaceMethodCall(cc.getDeclaredMethod("insertWithWriteProtocol"), "com.mongodb.OutMessage", "putObject",
          "{" +
          "  $_ = $proceed($$);" +
          "  if ($0.__xr__objects == null) { $0.__xr__objects = new java.util.ArrayList(); }" +
          "  ((java.util.List) $0.__xr__objects).add($1);" +
          "}");
      MongoDBInstrumentationUtil.addExceptionTracking(cc.getDeclaredMethod("writeWithCommandProtocol"), pool, "3");
    }
  }

  private static void declare(CtClass cc, String field) throws CannotCompileException {
    try {
      cc.addField(CtField.make(field, cc));
    } catch (DuplicateMemberException ignore) {
    }
  }
}
