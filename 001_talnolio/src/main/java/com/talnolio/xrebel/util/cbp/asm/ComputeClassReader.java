/*
 * Chooses ASM reading and writing options from the class file version and two flags. The
 * constructor reads the major version from the header and fixes both the ClassWriter flags and
 * whether frames are skipped. accept applies that choice, so a writer built with getWriterOptions
 * matches how frames were read.
 */
package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassWriter;

public class ComputeClassReader extends ClassReader {

  private final boolean skipFrames;
  private final int writerOptions;
  private final int classMajorVersion;

  public ComputeClassReader(byte[] b, boolean onServer, boolean isExcludedJ6) {
    super(b);

    // Big-endian major version at bytes 6 and 7, for example 0x00 0x34 gives 52; masking keeps the
    // low byte from sign-extending.
    classMajorVersion = ((b[6] << 8) | (b[7] & 0xFF));
    final boolean isJava7Class = classMajorVersion >= 51;

    //this is for jdk>=1.7
    int writerOptions=ClassWriter.COMPUTE_MAXS;
    // Older versions keep COMPUTE_MAXS, since frames only need recomputing from version 51.
    if (isJava7Class && (isExcludedJ6 || onServer)) {
      writerOptions = ClassWriter.COMPUTE_FRAMES;
    }
    this.writerOptions = writerOptions;
    this.skipFrames = onServer;
  }

  /*
   * Returns true if this is class version 51 (Java 7) or newer.
   */
  public boolean isJava7Class() {
    return classMajorVersion >= 51;
  }

  /*
    * Returns the flags that need to be passed to ClassWriter(int).
    */
  public int getWriterOptions() {
    return writerOptions;
  }

  public boolean hasFrames() {
    return (classMajorVersion >= 50) && (!skipFrames);
  }

  public void accept(ClassVisitor cv) {
    int flags = 0;
    if (skipFrames) {
      flags = SKIP_FRAMES;
    } else {
      flags |= EXPAND_FRAMES;
    }
    super.accept(cv, flags);
  }
}
