/*
 * Runs early one-time setup from its constructor. The steps are optional class dumping for the
 * configured filter, the SecurityManager patch, forced initialization of SystemUtils, a patch for
 * one SASL provider class plus eager loading of security providers, and then charset, class-loader
 * and VM-argument logging. Privileged.useUnrestricted is switched on only when modifyClass reports
 * success, and before the privileged actions that follow.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.SystemUtils;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.nio.charset.Charset;
import java.security.Security;

/**
 * Misc. early core setup.
 *
 */
public class CoreSetup {

  public CoreSetup(CoreInstrumenter ins, RebelConfiguration conf, SystemInfoLogger sysLogger, ClassDumper cache) {
    classlevelPatches(ins, conf, sysLogger, cache);
  }

  private void classlevelPatches(CoreInstrumenter ins, RebelConfiguration conf, SystemInfoLogger sysLogger, ClassDumper cache) {
    // With a null filter, no dump transformer is registered.
    if (null != conf.classFilter) {
      ins.registerRetransformer(new ClassDumpTransformer(cache, conf.classFilter));
    }

    // Security manager isActive checks will prevent permission checks
    if (ins.modifyClass(SecurityManager.class, new SecurityManagerPatcher())) {
      Privileged.useUnrestricted();
    }

    Privileged.runAction(new SimpleAction() {
      @Override
      public void run() {
        // Constructing an instance forces SystemUtils' static initialization inside a privileged
        // action.
        new SystemUtils();
      }
    });

    installProviderPatches(ins);

    try {
      // Called only for its side effect of loading charsets; a failure is logged and setup
      // continues.
      Charset.availableCharsets();
    } catch (Exception e) {
      sysLogger.logCharsetLoadFailure(e);
    }
    sysLogger.logClassLoaders();
    sysLogger.logVmArguments();
  }

  private void installProviderPatches(final CoreInstrumenter ins) {
    // Make IBMSASL's logger initialization throw instead of creating a logger
    ins.addClassInstrumentation("com.ibm.security.sasl.IBMSASL", new JavassistClassBytecodeProcessor() {
      @Override
      public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException {
        try {
          ctClass.getDeclaredMethod("initLogger").setBody("{ throw new UnsupportedOperationException(); }");
        } catch (NotFoundException nfe) {
          // no such method, nothing to patch
        }
      }
    });

    // Load all the security providers up front
    Security.getProviders();
  }
}
