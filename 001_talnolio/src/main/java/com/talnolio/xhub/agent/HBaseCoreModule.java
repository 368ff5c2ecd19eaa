/*
 * Registers the two HBase bytecode processors at boot time, one for the admin client class and one
 * for the table client class.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class HBaseCoreModule implements CoreModule {

  public void initialize(BoottimeServices boottime) {
    boottime.addClassInstrumentation("org.apache.hadoop.hbase.client.HBaseAdmin", new HBaseAdminProcessor());
    boottime.addClassInstrumentation("org.apache.hadoop.hbase.client.HTable", new HTableProcessor());
  }

}
