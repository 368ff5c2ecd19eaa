/*
 * Adds to Spring MVC's PatternsRequestCondition a record of the pattern entries seen while a
 * request is matched. Each pattern the matching code adds is also stored, with its match, in a
 * per-instance collector. When getMatchingCondition builds the condition it returns, the
 * collector's contents move into that new object's field, which the added interface getter
 * exposes.
 */
package com.talnolio.xhub.agent.mappings.springmvc;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xhub.agent.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xhub.agent.mappings.springmvc.rpi.ThreadLocalStringMap;
import com.talnolio.xhub.agent.mappings.springmvc.rpi.XRebelPatternsRequestCondition;
import com.talnolio.xrebel.util.NoConflict;

public class PatternsRequestConditionHook extends JavassistClassBytecodeProcessor {
  
  /**
   * Compared with the class of each constructor call in getMatchingCondition to find where the
   * returned condition is created.
   */
  private static final String patternsRequestConditionClass = NoConflict.unshaded("org", "springframework.web.servlet.mvc.condition.PatternsRequestCondition");

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(classPool.getCtClass(XRebelPatternsRequestCondition.class.getName()));
    ctClass.addField(CtField.make("private final " + ThreadLocalStringMap.class.getName() + " __xr__userDefinedPatterns = new " + ThreadLocalStringMap.class.getName() + "();", ctClass));
    ctClass.addField(CtField.make("private java.util.Map __xr__foundUserDefinedPatterns;", ctClass));
    // Returns null until this instance has been created by an instrumented getMatchingCondition.
    ctClass.addMethod(CtNewMethod.make("public java.util.Map __xr__getUserDefinedPatterns() {  return __xr__foundUserDefinedPatterns;}", ctClass));

    // Legacy is chosen when the class does not declare getMatchingPatterns; a
    // CannotCompileException while editing that method is not caught and ends process.
    boolean legacy;
    try {
      CtMethod getMatchingPatterns = ctClass.getDeclaredMethod("getMatchingPatterns");
      getMatchingPatterns.insertBefore("{  __xr__userDefinedPatterns.clear();}");
      getMatchingPatterns.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Any call named add is edited, whatever its receiver; match and pattern must be locals
          // of the patched method or the replacement does not compile.
          if ("add".equals(m.getMethodName())) {
            // possible pattern, store it
            m.replace("{  __xr__userDefinedPatterns.add(match, pattern);  $_ = $proceed($$);}");
          }
        }
      });
      
      legacy = false;
    } catch (NotFoundException e) {
      legacy = true;
    }
    
    // Final copy for the anonymous editor, since legacy is assigned on two paths.
    final boolean legacyCopy = legacy;
    ctClass.getDeclaredMethod("getMatchingCondition").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (legacyCopy) {
          if ("getLookupPathForRequest".equals(m.getMethodName())) {
            // cleanup
            m.replace("{  __xr__userDefinedPatterns.clear();  $_ = $proceed($$);}");
          } else if ("add".equals(m.getMethodName())) {
            // possible pattern, store it
            m.replace("{  __xr__userDefinedPatterns.add(match, pattern);  $_ = $proceed($$);}");
          }
        }
      }
      
      public void edit(NewExpr n) throws CannotCompileException {
        // This happens in both modes: the new condition stores whatever removeAll returns from
        // this instance's collector.
        if ((patternsRequestConditionClass.equals(n.getClassName()))) {
          // new copy, clean up thread
          n.replace(
                "{" + 
                "  org.springframework.web.servlet.mvc.condition.PatternsRequestCondition copy = $proceed($$);" +
                "  copy.__xr__foundUserDefinedPatterns = __xr__userDefinedPatterns.removeAll();" +
                "  $_ = copy;" + 
                "}"
            );
        }
      }
    });
  }

}
