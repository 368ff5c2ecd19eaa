/*
 * Passes the inherited switching processor two interface-adding processors, one for each trigger
 * interface, together with the method name getPriority, by which it chooses between them for a
 * Quartz trigger class.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ16;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.util.cbp.SwitchingBasedOnMethodNameCBP;

public class QuartzTriggerInterfaceCBP extends SwitchingBasedOnMethodNameCBP {

  public QuartzTriggerInterfaceCBP() {
    super(
        new InterfaceAddingCBP(XrTriggerQ1.class.getName(), true),
        new InterfaceAddingCBP(XrTriggerQ16.class.getName(), true),
        "getPriority"
    );
  }

}
