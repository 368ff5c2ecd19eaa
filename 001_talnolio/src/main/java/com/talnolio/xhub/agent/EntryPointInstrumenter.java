/*
 * Base for processors that turn a method into a profiled entry point. It registers the class,
 * method, source file and config with EntryPointInfos and copies the original method. It then
 * rewrites the original to call the copy between start and stop calls on CustomEntryPointContext.
 * Subclasses decide which methods qualify and whether isException is set.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.ModifyingClassBytecodeProcessor;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.customprofiling.sdk.CustomEntryPointContext;
import com.talnolio.xrebel.profilingconf.EntryPointConfig;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.util.NoConflict;

public abstract class EntryPointInstrumenter extends ModifyingClassBytecodeProcessor {
  private final EntryPointInfos infos;

  public EntryPointInstrumenter(EntryPointInfos infos) {
    this.infos = infos;
  }

  protected void instrumentMethod(CtClass cc, CtMethod m, EntryPointConfig customEntryPoint, boolean isException) throws CannotCompileException {
    // The source file name is read only from a class that is not frozen; a frozen class registers
    // a null resource.
    String resource = !cc.isFrozen() ? cc.getClassFile().getSourceFile() : null;
    // The id returned by register is written into the generated code as a literal, which ties each
    // runtime start call to this registration.
    int id = infos.register(new EntryPointInfos.EntryPointInfo(cc.getName(), m.getName(), resource, customEntryPoint.entryPoint, isException));

    // The copy keeps the original code under another name. In the new body, $$ forwards all of the
    // original arguments to it, and finally makes stop run even when the copy throws.
    CtMethod mInner = NoConflict.copyMethod(m);

    boolean isVoid;
    try {
      // Void methods need a bare call, while others must return the copy's result; the generated
      // body differs on this flag.
      isVoid = CtClass.voidType == m.getReturnType();
    } catch (NotFoundException e) {
      // An unresolvable return type is treated as non-void.
      isVoid = false;
    }
    // Replace the body of the original method with a call to its copy, wrapped in an entry point context.
    //@formatter:off
    m.setBody("{" +
            "  " + RequestContext.class.getName() + " __xr__ctx = " + CustomEntryPointContext.class.getName() + ".start(" + id + ", " + cc.getName() + ".class); " +
            " try { " +
            ((isVoid) ? "    " + mInner.getName() + "($$);" : "    return " + mInner.getName() + "($$);") +
            "  } finally {" +
            "    " + CustomEntryPointContext.class.getName() + ".stop(__xr__ctx);" +
            "  }" +
            "}");
    //@formatter:on
  }
}
