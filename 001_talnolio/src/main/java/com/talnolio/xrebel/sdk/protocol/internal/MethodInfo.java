/*
 * Describes one method for display: an id, the package, class and method names, the source file,
 * and a fully qualified class name derived from them. The constructor fills in defaults, and
 * isRoot and isConstructor classify the method from its id and name.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

// contains the information we send back to the UI when we want to show data about a method
public class MethodInfo {

    /**
     * Sentinel id; isRoot compares methodId against it.
     */
    public final static long ROOT_ID = -1;
    public final long methodId;
    public final String className; // class name, e.g. MyClass
    public final String packageName; // package name
    public final String methodName;
    public final String sourceFile;
    public final String fqnClassName; // fully qualified class name, e.g. com.example.MyClass

    private final static String UNKNOWN_SRC = "Unknown source";

    private MethodInfo() {
        this.methodId = 0;
        this.packageName = null;
        this.className = null;
        this.methodName = null;
        this.fqnClassName = null;
        this.sourceFile = null;
    }

    public MethodInfo(long methodId, String packageName, String className, String methodName, String sourceFile) {
        this.methodId = methodId;
        this.className = className;
        this.packageName = packageName;
        this.methodName = methodName;
        // A null source file is replaced by "Unknown source", so sourceFile is never null after
        // this constructor.
        this.sourceFile = sourceFile == null ? UNKNOWN_SRC : sourceFile;

        // A null or empty package gives just the class name, e.g. ("", "Foo") yields Foo while
        // ("com.example", "Foo") yields com.example.Foo.
        if (packageName != null && packageName.length() > 0) {
            this.fqnClassName = packageName + "." + className;
        } else {
            this.fqnClassName = className;
        }
    }

    @Override
    public String toString() {
        // Unlike fqnClassName, an empty but non-null package still adds a dot here, so ("", "Foo",
        // "bar") prints ".Foo.bar".
        return (packageName != null ? packageName + "." : "") + className + "." + methodName;
    }

    public boolean isRoot() {
        return methodId == ROOT_ID;
    }

    public boolean isConstructor() {
        // The JVM names every constructor <init>.
        return "<init>".equals(methodName);
    }


}
