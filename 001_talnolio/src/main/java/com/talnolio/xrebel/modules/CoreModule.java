package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.BoottimeServices;

/**
 * A part of the agent that, once at start-up, registers its class bytecode processors,
 * transformers and dependent modules.
 */
public interface CoreModule {
  void initialize(BoottimeServices services);
}
