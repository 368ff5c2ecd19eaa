/*
 * Patches the resolver's resolveHandlerMethod so that each non-null combined pattern it computes
 * is stored in a per-instance collector, paired with that call's first argument. Just before each
 * bestMatchedPath or bestMatchedPattern call on the two nested info classes, the collected entries
 * are passed, with the resolver, to SpringMvcMappingDiscoveryModule. Clearing at the start of
 * resolveHandlerMethod is added only when the class declares getCombinedPattern.
 */
package com.talnolio.xhub.agent.mappings.springmvc;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xhub.agent.mappings.springmvc.rpi.ThreadLocalStringMap;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Discovers Spring MVC 3.0 annotation adapter mappings, with the user-defined patterns that
 * matched them.
 */
public class ServletHandlerMethodResolverHook extends JavassistClassBytecodeProcessor {

  /**
   * Binary names joined with '$', the form compared with the class of each call to a nested class.
   */
  private static final String requestMappingInfoClass = NoConflict.unshaded("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestMappingInfo");
  private static final String requestSpecificMappingInfoClass = NoConflict.unshaded("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestSpecificMappingInfo");

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private final " + ThreadLocalStringMap.class.getName() + " __xr__userDefinedPatterns = new " + ThreadLocalStringMap.class.getName() + "();", ctClass));

    // resolveHandlerMethod must be declared by this class, else NotFoundException propagates from
    // process after the field was already added.
    CtMethod resolveHandlerMethod = ctClass.getDeclaredMethod("resolveHandlerMethod");

    if (hasCombinedPattern(ctClass)) {
      // clean up only when combined pattern exists
      resolveHandlerMethod.insertBefore("__xr__userDefinedPatterns.clear();");
    }

    // The collector's entries are handed over through removeAll at each discovery, which runs
    // before the best-match call itself.
    final String discover = SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping(this.getClass().getClassLoader(), $0, __xr__userDefinedPatterns.removeAll());";
    resolveHandlerMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The original getCombinedPattern still runs and its result is returned unchanged; only a
        // non-null result is stored, paired with the call's first argument.
        if ("getCombinedPattern".equals(m.getMethodName())) {
          // possible combined pattern, store it
          m.replace("{  String combined = $proceed($$);  if (combined != null) {    __xr__userDefinedPatterns.add(combined, $1);  }  $_ = combined;}");
        } else if ("bestMatchedPath".equals(m.getMethodName()) && requestMappingInfoClass.equals(m.getClassName())) {
          // we have found a possible matching pattern, collect it
          m.replace("{  " + discover + "  $_ = $proceed($$);}");
        } else if ("bestMatchedPattern".equals(m.getMethodName()) && requestSpecificMappingInfoClass.equals(m.getClassName())) {
          // we have found a possible matching pattern, collect it
          m.replace("{  " + discover + "  $_ = $proceed($$);}");
        }
      }
    });
  }

  /**
   * Returns true only when the class itself declares getCombinedPattern.
   */
  private boolean hasCombinedPattern(CtClass clazz) {
    try {
      clazz.getDeclaredMethod("getCombinedPattern");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

}
