/*
 * Checks plug-in activation at three levels. PluginModuleDependency decides on trigger classes.
 * ModuleLoaderImpl tracks which application loaders a module was activated in.
 * ClassLoaderResourceSource looks up a trigger class file. CountingStub accepts every loader and
 * records the DependentModuleClassLoader each activation receives, so the loader test can count
 * activations and compare the loaders given to two plug-ins. The trigger test writes a small file
 * at a class-file path and probes it through loaders with and without parents.
 */
package com.talnolio.xrebel.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.xhub.agent.PluginModuleDependency;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.modules.sdk.DependentModule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

/**
 * The rules plug-in activation rests on: a plug-in activates when any one of its trigger classes
 * is present, at most once per class loader, and only in a loader that itself holds the trigger.
 */
public class ModuleLoadingRulesTest {

  /**
   * A host core module with an empty initialize, used only as the dependency's host.
   */
  private static final CoreModule HOST = new CoreModule() {
    @Override
    public void initialize(BoottimeServices services) {
    }
  };

  @Test
  public void anyOneTriggerClassActivatesPlugin() {
    // After the jar name come three class names; the checks below show that each of the last two
    // suffices alone.
    PluginModuleDependency<CoreModule> dependency = new PluginModuleDependency<CoreModule>(HOST, "xhub-plugin-resteasy.jar",
        "some.Discoverer", "org.jboss.resteasy.core.ResourceMethod", "org.jboss.resteasy.core.ResourceMethodInvoker");

    // The lambda answers whether a class name is present, so no real loader is needed.
    assertTrue(dependency.shouldActivateIn(null, name -> name.equals("org.jboss.resteasy.core.ResourceMethodInvoker")));
    assertTrue(dependency.shouldActivateIn(null, name -> name.equals("org.jboss.resteasy.core.ResourceMethod")));
    // No trigger class present means no activation.
    assertFalse(dependency.shouldActivateIn(null, name -> false));
  }

  @Test
  public void activatesOncePerLoaderAndNeverInItsOwnLoaders() throws Exception {
    ModuleLoaderImpl loader = new ModuleLoaderImpl(temporaryStorage());
    CountingStub early = new CountingStub();
    // Registered before any application loader is seen.
    loader.registerModule(early);

    ClassLoader app1 = new URLClassLoader(new URL[0]);
    ClassLoader app2 = new URLClassLoader(new URL[0]);
    loader.initializeClassLoader(app1);
    // Initializing app1 a second time adds nothing: 2 activations, one for app1 and one for app2.
    loader.initializeClassLoader(app1);
    loader.initializeClassLoader(app2);
    assertEquals(2, early.activations.size());

    // registered after the loaders were seen: activated in each of them once
    CountingStub late = new CountingStub();
    loader.registerModule(late);
    // Initializing app2 alone also activates the late module in app1, since the count reaches 2.
    loader.initializeClassLoader(app2);
    assertEquals(2, late.activations.size());

    // both plug-ins share one module class loader per application loader, which itself gets none
    assertEquals(new HashSet<DependentModuleClassLoader>(early.activations), new HashSet<DependentModuleClassLoader>(late.activations));
    // Initializing one of the module loaders themselves adds no activation.
    loader.initializeClassLoader(early.activations.get(0));
    assertEquals(2, early.activations.size());
  }

  @Test
  public void triggerIsLookedUpInTheLoaderItselfNotItsParents() throws Exception {
    File dir = Files.createTempDirectory("trigger").toFile();
    File classFile = new File(dir, "org/example/Trigger.class");
    classFile.getParentFile().mkdirs();
    // Only the class-file magic bytes: the class is never defined, only its presence as a resource
    // is checked.
    Files.write(classFile.toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});

    // A null parent means no delegation, so only the temporary directory is searched.
    URLClassLoader holder = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
    URLClassLoader child = new URLClassLoader(new URL[0], holder);
    assertTrue(new ClassLoaderResourceSource(holder).hasResource("org.example.Trigger"));
    // The child's own URL list is empty, and the lookup does not reach its parent holder.
    assertFalse(new ClassLoaderResourceSource(child).hasResource("org.example.Trigger"));

    // a loader that is no URLClassLoader is asked through its own findResource
    ClassLoader plainChild = new ClassLoader(holder) {
    };
    // No parent; findResource forwards to the URL search of holder.
    ClassLoader plainHolder = new ClassLoader(null) {
      @Override
      protected URL findResource(String name) {
        return holder.findResource(name);
      }
    };
    assertFalse(new ClassLoaderResourceSource(plainChild).hasResource("org.example.Trigger"));
    assertTrue(new ClassLoaderResourceSource(plainHolder).hasResource("org.example.Trigger"));
  }

  private static TemporaryStorageProvider temporaryStorage() throws IOException {
    final File dir = Files.createTempDirectory("modules").toFile();
    return new TemporaryStorageProvider() {
      @Override
      public File getTemporaryFile(String integrationId) {
        // One file per integration id inside the temporary directory.
        return new File(dir, integrationId);
      }
    };
  }

  /** Activates everywhere and records the module class loader of each activation. */
  private static class CountingStub implements DependentModuleStub<CoreModule> {
    final List<DependentModuleClassLoader> activations = new ArrayList<DependentModuleClassLoader>();

    @Override
    public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource resourceSource) {
      return true;
    }

    @Override
    public DependentModule<CoreModule> activateIn(DependentModuleClassLoader classLoader, TemporaryStorageProvider storageProvider) throws MalformedURLException {
      activations.add(classLoader);
      // Returns a module whose initialization does nothing.
      return coreModule -> { };
    }
  }
}
