package com.talnolio.xrebel.cbp;

/**
 * A class bytecode processor: gets the bytes of one class as it is loaded or retransformed and
 * returns the changed bytes, or null to leave the class as it is.
 */
public interface CbpInstrumentor {
  /**
   * @param loader the defining loader, null for the bootstrap loader
   * @param className the class name, in slash or dot form depending on the caller
   */
  byte[] process(ClassLoader loader, String className, byte[] bytes);
}
