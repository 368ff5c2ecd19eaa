/*
 * Hands out random-based UUIDs from one shared generator whose java.util.Random is seeded with the
 * clock at class initialization.
 */
package com.talnolio.xrebel.sdk.util;

import com.talnolio.xhub.agent.bundled.com.fasterxml.uuid.Generators;
import com.talnolio.xhub.agent.bundled.com.fasterxml.uuid.NoArgGenerator;

import java.util.Random;
import java.util.UUID;

public class UUIDProvider {

  private static NoArgGenerator generator = Generators.randomBasedGenerator(new Random(System.currentTimeMillis()));

  public static UUID generate() {
    return generator.generate();
  }

}
