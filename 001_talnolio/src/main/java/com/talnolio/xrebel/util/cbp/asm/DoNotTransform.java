package com.talnolio.xrebel.util.cbp.asm;

/**
 * Thrown by a visitor to leave the class untouched; AsmClassBytecodeProcessor returns null for it.
 */
public class DoNotTransform extends RuntimeException {
  public DoNotTransform(String message) {
    super(message);
  }
}
