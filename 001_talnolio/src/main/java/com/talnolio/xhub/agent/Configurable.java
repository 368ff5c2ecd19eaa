/*
 * Lets callers point a visitor chain at one method and give it shared context.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;

interface Configurable {
  MethodVisitor forMethod(String name);

  Configurable withContext(VisitorContext ctx);
}
