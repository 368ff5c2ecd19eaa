/*
 * Runs the methods of one class through a single shared visitor chain and stores each method's
 * outcome in the caller's results map. The chain is built once in the constructor. visitMethod
 * keys each method by name plus descriptor (for example "hashCode()I"), resets the chain through
 * forMethod and returns it.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.util.Map;

public class TracingClassVisitor extends ClassVisitor {

  private static final Logger LOG = LoggerFactory.getLogger("Trace");

  private final Configurable methodVisitor;

  private final boolean traceEnabled;

  public TracingClassVisitor(boolean traceEnabled, Map<String,MethodResult> results) {
    // No next ClassVisitor is given, so class-level events go nowhere and only method bodies reach
    // the chain.
    super(Opcodes.ASM7);
    this.traceEnabled = traceEnabled;

    VisitorContext ctx = new VisitorContext(results, traceEnabled, LOG);

    methodVisitor = new MethodCounterVisitor(new PredicateChainVisitor(new EqualsHashCodeVisitor()))
        .withContext(ctx);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String description, final String signature, final String[] exceptions) {
    String key = name + description;
    if (traceEnabled) {
      LOG.debug("method = " + key);
    }
    return methodVisitor.forMethod(key);
  }
}
