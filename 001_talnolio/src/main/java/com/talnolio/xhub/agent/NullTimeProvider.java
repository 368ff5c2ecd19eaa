/*
 * Time provider whose start and stop do nothing and whose time is always zero.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.time.TimeProvider;

public class NullTimeProvider implements TimeProvider {

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public long getTime() {
    return 0l;
  }

}
