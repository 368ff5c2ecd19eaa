/*
 * Chooses between adding XrNthIncludedDayTriggerQ1 and XrNthIncludedDayTriggerQ16 to a trigger
 * class, with SwitchingBasedOnMethodNameCBP making the choice from a method named getTimeZone.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ16;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.util.cbp.SwitchingBasedOnMethodNameCBP;

public class TimeZoneSwitchingTriggerInstrumenter extends SwitchingBasedOnMethodNameCBP {
    public TimeZoneSwitchingTriggerInstrumenter() {
        super(new InterfaceAddingCBP(XrNthIncludedDayTriggerQ1.class.getName(), true), new InterfaceAddingCBP(XrNthIncludedDayTriggerQ16.class.getName(), true), "getTimeZone");
    }
}
