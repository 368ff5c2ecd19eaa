/*
 * Rewrites one class file through an ASM visitor chain and returns the new bytes. The factory
 * wraps a ComputeClassWriter, and the reader feeds that chain.
 */
package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.util.MiscUtil;

public class AsmClassBytecodeProcessor<T extends AsmClassBytecodeProcessor.ClassVisitorFactory> implements CbpInstrumentor {

  private static final ConsoleLogger consoleLog = ConsoleLoggerImpl.getInstance();

  protected final T cvf;

  public AsmClassBytecodeProcessor(T factory) {
    this.cvf = factory;
  }

  public byte[] process(ClassLoader l, String className, byte[] bytes) {
    try {
      // Both flags are true, so frames are skipped on reading, and version 51+ classes get frames
      // recomputed by the writer.
      ComputeClassReader cr = new ComputeClassReader(bytes, true, true);
      ClassWriter cw = ComputeClassWriter.create(l, cr);
      cr.accept(cvf.make(cw, className));
      return cw.toByteArray();
    } catch (DoNotTransform e) {
      return null;
    } catch (Throwable e) {
      consoleLog.showError("Class '" + className + "' could not be processed by " + MiscUtil.identityToString(getClass()), e);
      return null;
    }
  }

  public interface ClassVisitorFactory {
    ClassVisitor make(ClassVisitor cv, String className);
  }
}
