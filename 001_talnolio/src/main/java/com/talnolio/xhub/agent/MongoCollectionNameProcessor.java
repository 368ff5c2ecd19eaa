/*
 * Adds a public final __xr__collectionName method to the processed class that returns
 * writeNamespace.getCollectionName(), so the collection name can be read through one fixed method
 * name.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class MongoCollectionNameProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass outputStream) throws CannotCompileException,
                                                                                        NotFoundException {
      CtMethod method
              = CtMethod.make("public final String __xr__collectionName() { return writeNamespace.getCollectionName(); }", outputStream);
      outputStream.addMethod(method);
  }
}
