/*
 * Registers boot-time bytecode instrumentation that times class loading and servlet or JSP loading
 * inside several application servers and the JDT compiler. initialize hands each target class,
 * given by Class object, by name or by a list of names, to one of three processors.
 * loadClassProcessor wraps loadClass(String); processors from matchingMethods wrap methods with
 * the listed names; nonPrivateProcessor wraps every non-private method. All three extend
 * TimedMethodProcessor, so each matched method is bracketed by WarmupContext start and stop calls.
 * The two processor fields are single instances shared by every registration that uses them.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class AppServerClassLoaderModule implements CoreModule {

    /**
     * One shared instance; matches every method whose access flags lack ACC_PRIVATE, constructors
     * included unless InstrumentationFlags.excludeConstructors is set.
     */
    private final NonPrivateMethodProcessor nonPrivateProcessor = new NonPrivateMethodProcessor();
    /**
     * One shared instance; matches only the one-argument loadClass(String) overload, so
     * loadClass(String, boolean) is not wrapped.
     */
    private final LoadClassProcessor loadClassProcessor = new LoadClassProcessor();

    @Override
    public void initialize(BoottimeServices bs) {
        // The JDK ClassLoader is given as a Class object, unlike the other targets, which are
        // given by name.
        bs.addInstrumentationForClass(ClassLoader.class, loadClassProcessor);
        registerJasperHooks(bs);
        registerTomcatHooks(bs);
        registerJettyHooks(bs);
        registerWebLogicHooks(bs);
        registerWebSphereHooks(bs);
        registerJdtHooks(bs);
    }

    private void registerJasperHooks(BoottimeServices bs) {
        bs.addClassInstrumentation("org.apache.jasper.servlet.JasperLoader", loadClassProcessor);
        bs.addClassInstrumentation("org.apache.jasper.JspCompilationContext", matchingMethods("compile"));
    }

    private void registerTomcatHooks(BoottimeServices bs) {
        bs.addClassInstrumentation("org.apache.catalina.loader.WebappClassLoaderBase", loadClassProcessor);
        // Matching is by name only, so every overload of allocate, load and loadServlet is wrapped
        // whatever its descriptor.
        bs.addClassInstrumentation("org.apache.catalina.core.StandardWrapper", matchingMethods("allocate", "load", "loadServlet"));
    }

    private void registerJettyHooks(BoottimeServices bs) {
        // Both package names of the same class are listed, so either of the two package layouts is
        // covered by one registration.
        bs.addInstrumentationForNameArray(
                new String[]{"org.eclipse.jetty.webapp.WebAppClassLoader",
                        "org.mortbay.jetty.webapp.WebAppClassLoader"}, loadClassProcessor);
        bs.addInstrumentationForNameArray(
                new String[]{"org.eclipse.jetty.servlet.ServletHolder",
                        "org.mortbay.jetty.servlet.ServletHolder"}, matchingMethods("initServlet"));
    }

    /**
     * WebLogic
     */
    private void registerWebLogicHooks(BoottimeServices bs) {
        // Nested classes use the binary name with '$', as the WLUserConfigCompatabilityClassLoader
        // entry shows.
        bs.addInstrumentationForNameArray(
                new String[]{"weblogic.utils.classloaders.GenericClassLoader",
                        "weblogic.utils.classloaders.FilteringClassLoader",
                        "weblogic.utils.classloaders.ChangeAwareClassLoader",
                        "weblogic.ejb.container.deployer.RemoteBizIntfClassLoader",
                        "weblogic.management.security.internal.compatibility.SecurityDataInUserConfigMigrationProcessor$WLUserConfigCompatabilityClassLoader",
                        "weblogic.servlet.jsp.JspClassLoader",
                        "weblogic.servlet.jsp.TagFileClassLoader"
                }, loadClassProcessor);
        bs.addClassInstrumentation("weblogic.servlet.internal.ServletStubImpl", matchingMethods("prepareServlet", "checkForReload"));

        bs.addInstrumentationForNameArray(
                new String[]{
                        "weblogic.servlet.jsp.JavelinxJSPStub",
                        "weblogic.servlet.jsp.JspStub"}, nonPrivateProcessor);
    }

    /**
     * WebSphere
     */
    private void registerWebSphereHooks(BoottimeServices bs) {

        // "$1" is the binary name of the first anonymous class inside SystemBundleLoader.
        bs.addInstrumentationForNameArray(
                new String[]{
                        "org.eclipse.osgi.internal.loader.SystemBundleLoader$1",
                        "org.eclipse.osgi.internal.composite.CompositeClassLoader",
                        "com.ibm.ws.classloader.ReloadableClassLoader",
                        "com.ibm.wkplc.extensionregistry.ExtensionClassLoader",
                        "com.ibm.ws.classloader.ProtectionClassLoader"
                }, loadClassProcessor);

        bs.addInstrumentationForNameArray(
                new String[]{"weblogic.servlet.jsp.JavelinxJSPStub",
                        "weblogic.servlet.jsp.JspStub"}, nonPrivateProcessor);


        bs.addClassInstrumentation(
                "com.ibm.ws.webcontainer.servlet.ServletWrapperImpl",
                matchingMethods("init")
        );
        bs.addClassInstrumentation(
                "com.ibm.ws.webcontainer.servlet.ServletWrapper",
                matchingMethods("load")
        );

        // Every non-private method of this class is timed, not only named ones.
        bs.addClassInstrumentation(
                "com.ibm.ws.jsp.webcontainerext.AbstractJSPExtensionProcessor",
                nonPrivateProcessor
        );

        bs.addClassInstrumentation(
                "com.ibm.ws.jsp.webcontainerext.AbstractJSPExtensionServletWrapper",
                matchingMethods("checkForTranslation", "translateJsp")
        );
    }

    /**
     * JDT - Java Development Tools
     */
    private void registerJdtHooks(BoottimeServices bs) {
        // All non-private methods of the JDT compiler are timed, covering compilation work done
        // through it.
        bs.addClassInstrumentation("org.eclipse.jdt.internal.compiler.Compiler", nonPrivateProcessor);
    }

    /**
     * Each call builds a new processor with its own name set, so the name lists of different
     * targets never mix.
     */
    private NamedMethodProcessor matchingMethods(String... names) {
        return new NamedMethodProcessor(names);
    }
}
