/*
 * Rewrites resolveHandlerMethod in the given class so that matches checked through bestMatchedPath
 * or bestMatchedPattern on the two named classes are reported to SpringMvcMappingDiscoveryModule.
 * Each report carries the combined patterns gathered earlier in the same call. An added
 * ThreadLocalStringMap field carries state between the rewritten call sites: getCombinedPattern
 * sites store their non-null results in it, and the bestMatched sites drain it with removeAll
 * before the original call runs. When the class declares getCombinedPattern, the map is also
 * cleared at the start of each resolveHandlerMethod call.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.SpringMvcMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.ThreadLocalStringMap;
import com.talnolio.xrebel.util.NoConflict;

public class ServletHandlerMethodResolverCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * These fully qualified names are compared with MethodCall.getClassName(). A same-named method
   * called on another class is therefore left untouched.
   */
  private static final String requestMappingInfoClass = NoConflict.unshaded("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestMappingInfo");
  private static final String requestSpecificMappingInfoClass = NoConflict.unshaded("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestSpecificMappingInfo");

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The field initializer runs once per resolver instance, so every resolveHandlerMethod call on
    // that instance uses the same map.
    ctClass.addField(CtField.make("private final " + ThreadLocalStringMap.class.getName() + " __xr__userDefinedPatterns = new " + ThreadLocalStringMap.class.getName() + "();", ctClass));
    
    CtMethod resolveHandlerMethod = ctClass.getDeclaredMethod("resolveHandlerMethod");
    
    // Clearing first drops entries left by an earlier call that never reached a bestMatched call
    // site.
    if (hasCombinedPattern(ctClass)) {
      // clean up only when combined pattern exists
      resolveHandlerMethod.insertBefore("__xr__userDefinedPatterns.clear();");
    }    
    
    resolveHandlerMethod.instrument(new ExprEditor() {
      // Inside replace, $0 is the call's receiver, $1 its first argument, $proceed($$) the
      // original call and $_ the value the rewritten expression yields.
      public void edit(MethodCall m) throws CannotCompileException {
        // The combined result is stored under the call's first argument, and $_ = combined keeps
        // the original return value for the surrounding code.
        if ("getCombinedPattern".equals(m.getMethodName())) {
          // possible combined pattern, store it
          m.replace("{  String combined = $proceed($$);  if (combined != null) {    __xr__userDefinedPatterns.add(combined, $1);  }  $_ = combined;}");
        } else if ("bestMatchedPath".equals(m.getMethodName()) && requestMappingInfoClass.equals(m.getClassName())) {
          // we have found a possible matching pattern, collect it
          m.replace("{  " + SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping($0, __xr__userDefinedPatterns.removeAll());  $_ = $proceed($$);}");
        } else if ("bestMatchedPattern".equals(m.getMethodName()) && requestSpecificMappingInfoClass.equals(m.getClassName())) {
          // we have found a possible matching pattern, collect it
          m.replace("{  " + SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping($0, __xr__userDefinedPatterns.removeAll());  $_ = $proceed($$);}");
        }
      }
    });
  }
  
  /**
   * Returns true only when the class itself declares a method named getCombinedPattern; the
   * lookup's NotFoundException becomes false.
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
