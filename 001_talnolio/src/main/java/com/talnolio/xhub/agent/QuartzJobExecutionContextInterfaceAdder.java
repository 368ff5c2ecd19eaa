/*
 * Adds accessors to a Quartz JobExecutionContext class so that its scheduler, job detail, trigger
 * and merged job data map can be read through an added interface. The job detail and trigger class
 * names are supplied by the caller and used as return types. If either the jobDetail or the
 * trigger field is missing, it logs a warning and adds nothing, not even the interface.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import java.util.Map;

public class QuartzJobExecutionContextInterfaceAdder extends InterfaceAddingCBP {
    private static final Logger LOG = LoggerFactory.getLogger("Quartz");

    private final String jobDetailClassName;
    private final String triggerClassName;

    public QuartzJobExecutionContextInterfaceAdder(String originalClassName, String jobDetailClassName, String triggerClassName) {
        super(originalClassName, true);
        this.jobDetailClassName = jobDetailClassName;
        this.triggerClassName = triggerClassName;
    }

    @Override
    protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
        // Both fields are read by the added methods, so their absence would break compilation; the
        // lookup fails early instead.
        try {
            cc.getDeclaredField("jobDetail");
            cc.getDeclaredField("trigger");
        } catch (NotFoundException e) {
            LOG.warn("Instrumentation skipped because required JobExecutionContext fields are missing: " + e.toString());
            return;
        }

        cc.addMethod(CtMethod.make(
                "public " + XrScheduler.class.getName() + " __getXrScheduler() {" +
                        " return this.getScheduler();" +
                        "}", cc));

        cc.addMethod(CtMethod.make(
                "public " + this.jobDetailClassName + " __getXrJobDetail() {" +
                        " return this.jobDetail;" +
                        "}", cc));

        cc.addMethod(CtMethod.make(
                "public " + this.triggerClassName + " __getXrTrigger() {" +
                        " return this.trigger;" +
                        "}", cc));
        // CtMethod.make throws CannotCompileException when getMergedJobDataMap cannot be resolved.
        try {
            cc.addMethod(CtMethod.make("public " + Map.class.getName() + " __getXrMergedJobDataMap() {" +
                    " return this.getMergedJobDataMap();" +
                    "}", cc));
        } catch (CannotCompileException e) {
            // no getMergedJobDataMap available, merge the job and trigger data maps by hand
            cc.addMethod(CtMethod.make("public " + Map.class.getName() + " __getXrMergedJobDataMap() {" +
                    Map.class.getName() + " tmpMap = new org.quartz.JobDataMap();" +
                    " tmpMap.putAll(this.jobDetail.getJobDataMap());" +
                    " tmpMap.putAll(this.trigger.getJobDataMap());" +
                    " return tmpMap;" +
                    "}", cc));
        }
        // Runs last, once all the accessor methods exist, and is skipped when the early return
        // above is taken.
        super.addInterface(pool, cc);
    }
}
