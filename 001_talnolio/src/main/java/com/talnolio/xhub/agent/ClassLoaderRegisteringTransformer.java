/*
 * Uses the transformer hook only to observe class loaders: each class passing through hands its
 * defining loader to the shared registrar, and its bytes are never changed.
 */
package com.talnolio.xhub.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Wrapping ClassFileTransformer used for invoking ClassLoaderRegistrar.
 */
public class ClassLoaderRegisteringTransformer implements ClassFileTransformer {

  private final ClassLoaderRegistrar classLoaderRegistrar;

  public ClassLoaderRegisteringTransformer(ClassLoaderRegistrar classLoaderRegistrar) {
    this.classLoaderRegistrar = classLoaderRegistrar;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer)
      throws IllegalClassFormatException {
    // A null return leaves the bytes as they are; the registrar ignores the null loader that boot
    // classes report.
    classLoaderRegistrar.registerClassLoader(loader);
    return null;
  }

}
