/*
 * Writes transformed class files with ASM and works out common superclasses for frame computation
 * from class bytes rather than by loading classes. create either shares the reader's constant pool
 * or, on the JVMs named below, starts empty. It also records the loader, the reader and the
 * class's dotted name. Superclass queries go through a per-writer ClassInfo cache: the class being
 * written is described from its own reader, other classes from .class resources found through the
 * loader, and classes that cannot be read are treated as java.lang.Object.
 */
package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.JvmInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class ComputeClassWriter extends ClassWriter {
  // On these JVMs the constant pool of the original class is not copied into the writer.
  private static final boolean disablePoolCopy =
      JvmInfo.isIbmOrOpenJ9
          || (JvmInfo.isJRockit && JvmInfo.jvmVersion.compareTo("R27.6.0") > 0);

  public static final String TYPE_OBJECT = "java/lang/Object";

  private ClassLoader cl;
  private ClassReader currentReader;
  private String className;
  private boolean mustCompute;

  private ComputeClassWriter(ComputeClassReader cr) {
    super(cr, cr.getWriterOptions());
  }

  private ComputeClassWriter(int flags) {
    super(flags);
  }

  public static ComputeClassWriter create(ClassLoader cl, ComputeClassReader cr) {
    final ComputeClassWriter cw;
    if (disablePoolCopy) {
      cw = new ComputeClassWriter(cr.getWriterOptions());
    } else {
      cw = new ComputeClassWriter(cr);
    }
    cw.cl = cl;
    cw.currentReader = cr;
    cw.className = cr.getClassName().replace('/', '.');
    // For classes below version 51, every common-superclass query answers java/lang/Object without
    // any lookup.
    cw.mustCompute = cr.isJava7Class();
    return cw;
  }


  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    if (!mustCompute) {
      return TYPE_OBJECT;
    }
    return doGetCommonSuperClass(type1, type2);
  }

  /**
   * Takes slash-separated names and looks them up in dotted form. Example: for java/util/ArrayList
   * and java/util/LinkedList, neither is assignable from the other and neither is an interface, so
   * ArrayList's ancestors are climbed until java/util/AbstractList, which LinkedList extends.
   */
  protected String doGetCommonSuperClass(String type1, String type2) {
    if (type1.equals(type2)) {
      return type1;
    }
    if (TYPE_OBJECT.equals(type1) || TYPE_OBJECT.equals(type2)) {
      return TYPE_OBJECT;
    }
    ClassInfo first = getClassInfo(type1.replace('/', '.'), this.cl);
    ClassInfo second = getClassInfo(type2.replace('/', '.'), this.cl);
    if (first.isAssignableFrom(second)) {
      return first.getName().replace('.', '/');
    }
    if (second.isAssignableFrom(first)) {
      return second.getName().replace('.', '/');
    }
    // A superclass walk would only end at Object here anyway, through the interface rule in
    // isAssignableFrom.
    if (first.isInterface() || second.isInterface()) {
      return TYPE_OBJECT;
    }
    do {
      first = first.getSuperclass();
    } while (!first.isAssignableFrom(second));
    return first.getName().replace('.', '/');
  }

  /**
   * Keyed by dotted name and shared by AsmClassInfo's superclass and interface resolution, so each
   * name is read at most once per writer.
   */
  private Map<String, ClassInfo> classInfos = new HashMap<String, ClassInfo>(1);

  private ClassInfo getClassInfo(String className, ClassLoader l) {
    ClassInfo ci = classInfos.get(className);
    if (ci == null) {
      ci = getClassInfoImpl(className, l);
      classInfos.put(className, ci);
    }
    return ci;
  }

  private ClassInfo getClassInfoImpl(String className, ClassLoader l) {
    // The class under transformation is described from the bytes being processed, not from
    // whatever the loader finds under that name.
    if (this.className.equals(className)) {
      return new AsmClassInfo(currentReader, className, l);
    } else {
      ClassReader cr = getClassReader(className, l);
      if (cr != null) {
        return new AsmClassInfo(cr, className, l);
      } else {
        // A class that cannot be read is treated as java.lang.Object, so its real ancestors and
        // interfaces are ignored.
        return new ClassClassInfo(Object.class);
      }
    }
  }

  private static ClassReader getClassReader(String className, ClassLoader loader) {
    String classFileName = className.replace('.', '/') + ".class";
    InputStream stream = loader == null
        ? ClassLoader.getSystemResourceAsStream(classFileName)
        : loader.getResourceAsStream(classFileName);
    if (stream == null) {
      return null;
    }
    try {
      return new ClassReader(IOUtils.toByteArray(stream));
    } catch (IOException e) {
      // A read failure gives null, which getClassInfoImpl turns into the Object fallback.
      return null;
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  abstract static class ClassInfo {
    abstract ClassInfo getSuperclass();

    abstract boolean isInterface();

    abstract String getName();

    abstract ClassInfo[] getInterfaces();

    /**
     * Matches by name along the whole superclass chain, recursing into superinterfaces; for
     * example ArrayList matches Collection through List.
     */
    boolean implementsInterface(ClassInfo ii) {
      for (ClassInfo c = this; c != null; c = c.getSuperclass()) {
        ClassInfo[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
          final ClassInfo classInfo = interfaces[i];
          if (classInfo.getName().equals(ii.getName()) || classInfo.implementsInterface(ii)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Only strict ancestors are compared by name, so a class is not its own subclass;
     * isAssignableFrom checks identity separately.
     */
    boolean isSubclassOf(ClassInfo info) {
      for (ClassInfo smj = this; smj != null; smj = smj.getSuperclass()) {
        final ClassInfo parent = smj.getSuperclass();
        if (parent != null) {
          if (parent.getName().equals(info.getName())) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Besides subclassing and interface implementation, also treats
     * java.lang.Object as assignable from any interface.
     */
    boolean isAssignableFrom(ClassInfo target) {
      if (this == target) {
        return true;
      }
      if (target.isSubclassOf(this)) {
        return true;
      }
      if (this.isInterface() && target.implementsInterface(this)) {
        return true;
      }
      // Needed for interfaces built from Class objects, whose getSuperclass is null, so the
      // superclass walk never reaches Object.
      if (target.isInterface() && "java.lang.Object".equals(this.getName())) {
        return true;
      }

      return false;
    }
  }

  static class ClassClassInfo extends ClassInfo {
    Class<?> cls;

    ClassClassInfo(Class<?> cls) {
      this.cls = cls;
    }

    ClassInfo getSuperclass() {
      Class superclass = cls.getSuperclass();
      if (superclass != null) {
        return new ClassClassInfo(superclass);
      }
      return null;
    }

    boolean isInterface() {
      return cls.isInterface();
    }

    @Override
    ClassInfo[] getInterfaces() {
      Class[] ifaces = cls.getInterfaces();
      ClassInfo[] infos = new ClassInfo[ifaces.length];
      for (int i = 0; i < infos.length; ++i) {
        infos[i] = new ClassClassInfo(ifaces[i]);
      }
      return infos;
    }

    String getName() {
      return cls.getName();
    }

    /**
     * Two Class-backed infos are decided by Class.isAssignableFrom; mixed pairs use the name-based
     * rules.
     */
    boolean isAssignableFrom(ClassInfo info) {
      if (info instanceof ClassClassInfo) {
        return cls.isAssignableFrom(((ClassClassInfo) info).cls);
      }
      return super.isAssignableFrom(info);
    }
  }

  /**
   * Built from the class-file header alone. The superclass and interfaces are resolved lazily
   * through the enclosing writer's cache, so this is an inner class.
   */
  private class AsmClassInfo extends ClassInfo {
    ClassLoader l;
    String dotClassName;
    String superClass;
    String[] interfaces;
    int access;

    AsmClassInfo(ClassReader cr, String className, ClassLoader l) {
      this.l = l;
      this.dotClassName = className;
      this.superClass = cr.getSuperName();
      this.interfaces = cr.getInterfaces();
      access = cr.getAccess();
    }

    String getName() {
      return dotClassName;
    }

    int getModifiers() {
      return access;
    }

    ClassInfo getSuperclass() {
      if (superClass == null) {
        return null;
      }
      return getClassInfo(superClass.replace('/', '.'), l);
    }

    ClassInfo[] getInterfaces() {
      if (interfaces == null) {
        return new ClassInfo[0];
      }
      ClassInfo[] infos = new ClassInfo[interfaces.length];
      for (int i = 0; i < infos.length; ++i) {
        infos[i] = getClassInfo(interfaces[i].replace('/', '.'), l);
      }
      return infos;
    }

    boolean isInterface() {
      return (getModifiers() & Opcodes.ACC_INTERFACE) != 0;
    }
  }
}
