/*
 * Adds two methods to a Quartz scheduler class that return its name and instance id, then adds the
 * XrScheduler interface. A SchedulerException is logged at debug level and becomes the text "N/A".
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class QuartzSchedulerInterfaceAdder extends InterfaceAddingCBP {
    /**
     * Built once and spliced into both methods. It refers to a variable named error, so it
     * compiles only inside catch blocks that name their exception error.
     */
    private static final String debugLogStatement = LoggerFactory.class.getName() + ".getLogger(\"Quartz\").debug(\"Error while getting scheduler info\", error);";

    public QuartzSchedulerInterfaceAdder() {
        super(XrScheduler.class.getName(), true);
    }

    @Override
    protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
        // Reports the failure as "N/A" instead of propagating it to the caller.
        cc.addMethod(CtMethod.make("public String __getXrSchedulerName() {" +
                "  try {" +
                "    return this.getSchedulerName();" +
                "  } catch (org.quartz.SchedulerException error) {" +
                "    " + debugLogStatement +
                "    return \"N/A\";" +
                "  }" +
                "}", cc));

        cc.addMethod(CtMethod.make("public String __getXrSchedulerInstanceId() {" +
                "  try {" +
                "    return this.getSchedulerInstanceId();" +
                "  } catch (org.quartz.SchedulerException error) {" +
                "    " + debugLogStatement +
                "    return \"N/A\";" +
                "  }" +
                "}", cc));
        // The interface is added after both methods exist.
        super.addInterface(pool, cc);
    }
}
