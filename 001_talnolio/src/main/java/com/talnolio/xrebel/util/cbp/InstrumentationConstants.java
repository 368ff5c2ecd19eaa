package com.talnolio.xrebel.util.cbp;

/**
 * Shared by the bytecode processors that implement it; it holds no members the processors use
 * today.
 */
public interface InstrumentationConstants {
}
