/*
 * Adds __getXrRepeatIntervalUnit to the trigger class named at construction, then adds the
 * interface.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class TriggerRepeatIntervalInterfaceAdder extends InterfaceAddingCBP {
    public TriggerRepeatIntervalInterfaceAdder(String originalClassName) {
        super(originalClassName, true);
    }

    @Override
    protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
        // String.valueOf turns whatever getRepeatIntervalUnit returns into text, and a null object
        // becomes "null".
        cc.addMethod(CtMethod.make("public String __getXrRepeatIntervalUnit() {" +
                "return String.valueOf(getRepeatIntervalUnit());" +
                "}", cc));
        // Called after the method is added, so the interface is added to a class that already has
        // it.
        super.addInterface(pool, cc);
    }
}
