/*
 * Reads the raw .class bytes of a given class as a resource of the system class loader, inside a
 * privileged action.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedAction;

public abstract class ClassBytesReader {

  public static byte[] readClassBytes(Class<?> rootClass) {
    // getName keeps the $ of nested classes, so a.b.Outer$Inner maps to a/b/Outer$Inner.class.
    final String resourceName = rootClass.getName().replace('.', '/') + ".class";
    return Privileged.runPrivileged(new PrivilegedAction<byte[]>() {
      public byte[] readBytes() {
        return readResourceBytes(resourceName);
      }

      @Override
      public byte[] run() {
        return readBytes();
      }
    });
  }

  private static byte[] readResourceBytes(String resourceName) {
    final InputStream stream = ClassLoader.getSystemResourceAsStream(resourceName);
    // Returns null when the system loader has no such resource. Read failures are rethrown as
    // XRebelFatalException rather than returned.
    if (stream == null) {
      return null;
    }
    try {
      return IoUtil.toByteArrayAndClose(new BufferedInputStream(stream));
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    }
  }
}
