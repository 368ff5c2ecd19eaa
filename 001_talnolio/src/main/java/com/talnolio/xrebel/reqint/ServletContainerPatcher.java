package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;

/**
 * Registers the class processors that hook one servlet container's request handling.
 */
public interface ServletContainerPatcher {
  void patch(RebelConfiguration conf, BoottimeServices services);
}
