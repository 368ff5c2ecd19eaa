/*
 * Two name-keyed lists of processors, one for ordinary processors and one for redefine processors,
 * both filled through addTo. Keys are stored in slash form, so lookups must use internal names
 * such as java/lang/String; the getters return null for a name with no entries.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.cbp.CbpInstrumentor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessorRegistry {
  /**
   * Package-private, so other classes in this package can read the maps directly.
   */
  final Map<String, List<CbpInstrumentor>> processors = new HashMap<String, List<CbpInstrumentor>>();
  final Map<String, List<CbpInstrumentor>> redefineProcessors = new HashMap<String, List<CbpInstrumentor>>();

  public boolean hasRedefineProcessors(String className) {
    return redefineProcessors.containsKey(className);
  }

  public List<CbpInstrumentor> getProcessors(String className) {
    return processors.get(className);
  }

  public List<CbpInstrumentor> getRedefineProcessors(String className) {
    return redefineProcessors.get(className);
  }

  public void addProcessor(String cls, CbpInstrumentor proc) {
    addTo(cls, proc, processors);
  }

  public void addRedefineProcessor(String cls, CbpInstrumentor proc) {
    addTo(cls, proc, redefineProcessors);
  }

  private void addTo(String cls, CbpInstrumentor proc, Map<String, List<CbpInstrumentor>> map) {
    // normalize class name first
    cls = cls.replace('.', '/');
    List<CbpInstrumentor> instrumentors = map.get(cls);
    if (null == instrumentors) {
      instrumentors = new ArrayList<CbpInstrumentor>(1);
      map.put(cls, instrumentors);
    }
    instrumentors.add(proc);
  }
}
