/*
 * Checks how BootTimeRetransformTransformer combines its processors with the transformers chained
 * after it, using Throwable as the one class that has a processor. The chained transformers here
 * ignore their input and return fixed bytes, so the result shows whose output came back. The
 * processor's bytes come back when the chained transformers return null. A chained transformer's
 * bytes come back when it returns some. Null comes back for classes without a processor and for
 * first loads.
 */
package com.talnolio.xhub.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.talnolio.xrebel.cbp.CbpInstrumentor;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * Retransforming a boot-time class: the processors' result survives chained transformers that
 * leave the class alone (the tracing transformer returns null for every JDK class).
 */
public class BootTimeRetransformTransformerTest {

  /**
   * One-byte tags that only tell apart whose output came back; nothing here parses them as class
   * files.
   */
  private static final byte[] ORIGINAL = {1};
  private static final byte[] PATCHED = {2};
  private static final byte[] TRACED = {3};

  /**
   * Keyed by Class: only Throwable has a processor, and it returns PATCHED whatever its input.
   */
  private final Map<Class<?>, List<CbpInstrumentor>> processors = Collections.<Class<?>, List<CbpInstrumentor>>singletonMap(
      Throwable.class, Collections.<CbpInstrumentor>singletonList(new CbpInstrumentor() {
        @Override
        public byte[] process(ClassLoader loader, String className, byte[] bytes) {
          return PATCHED;
        }
      }));

  /**
   * A transformer that ignores its input; a null result stands for no change.
   */
  private static ClassFileTransformer returning(final byte[] result) {
    return new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        return result;
      }
    };
  }

  @Test
  public void aChainedTransformerThatChangesNothingKeepsThePatch() throws Exception {
    BootTimeRetransformTransformer transformer = new BootTimeRetransformTransformer(processors, Arrays.asList(returning(null)));
    assertArrayEquals(PATCHED, transformer.transform(null, "java/lang/Throwable", Throwable.class, null, ORIGINAL));
  }

  @Test
  public void chainedTransformersWorkOnThePatchedClass() throws Exception {
    BootTimeRetransformTransformer transformer = new BootTimeRetransformTransformer(processors, Arrays.asList(returning(null), returning(TRACED)));
    assertArrayEquals(TRACED, transformer.transform(null, "java/lang/Throwable", Throwable.class, null, ORIGINAL));
  }

  @Test
  public void classesWithoutProcessorsAndFirstLoadsAreLeftAlone() throws Exception {
    BootTimeRetransformTransformer transformer = new BootTimeRetransformTransformer(processors, Arrays.asList(returning(TRACED)));
    // Thread has no processor, so null comes back even though the chained transformer would return
    // TRACED.
    assertNull(transformer.transform(null, "java/lang/Thread", Thread.class, null, ORIGINAL));
    // A null redefined class, as on a first load, gives null even for Throwable.
    assertNull(transformer.transform(null, "java/lang/Throwable", null, null, ORIGINAL));
  }
}
