package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * Registered as a retransformer, so it runs after the agent's own transformer and sees the final
 * bytes of each class; dumps the classes that match the filter and changes nothing.
 */
public class ClassDumpTransformer implements ClassFileTransformer {

  private final ClassDumper dumper;
  private final ClassNameFilter classFilter;

  public ClassDumpTransformer(ClassDumper dumper, ClassNameFilter classFilter) {
    this.dumper = dumper;
    this.classFilter = classFilter;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    if (className != null && classFilter.matches(className)) {
      dumper.dumpClass(className, classfileBuffer);
    }
    return null;
  }
}
