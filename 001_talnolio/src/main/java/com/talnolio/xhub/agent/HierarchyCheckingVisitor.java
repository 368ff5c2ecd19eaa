package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;
import com.talnolio.xrebel.util.tuple.Triple;

/**
 * A class visitor which adds each visited class to a shared ClassHierarchyBuilder seeded with Collection types
 * and refuses to transform the class when the builder reports it.
 */
public class HierarchyCheckingVisitor extends ClassVisitor {

  // shared across all instances
  private static final ClassHierarchyBuilder HIERARCHY = new CollectionHierarchyBuilder();

  public HierarchyCheckingVisitor(ClassVisitor next) {
    super(Opcodes.ASM7, next);
  }

  @Override
  public void visit(int version, int access, String className, String signature, String superClass, String[] interfaces) {
    // A true left value rejects the class. Middle and right are put verbatim into the message.
    Triple<Boolean, String, String> result = HIERARCHY.checkAndUpdateAndReport(className, superClass, interfaces);
    if (result.left) {
      // Thrown before super.visit, so the next visitor never sees a rejected class.
      throw new DoNotTransform(String.format("class '%s' %s '%s'", className, result.middle, result.right));
    }
    super.visit(version, access, className, signature, superClass, interfaces);
  }
}
