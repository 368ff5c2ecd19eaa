/*
 * Makes the HTTP Client 3 connection class implement HttpClient3Connection and gives it a port
 * accessor. The superclass adds the interface, and this override then adds __xr__getPort.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3Connection;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/** Adds the HttpClient3Connection interface and a port accessor to the connection class. */
public class HttpClient3ConnectionPortAdder extends InterfaceAddingCBP {
  public HttpClient3ConnectionPortAdder() {
    super(HttpClient3Connection.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc)
      throws NotFoundException, CannotCompileException {
    super.addInterface(pool, cc);

    // The added accessor prefers the open socket's port. When getSocket() returns null, for
    // example before connecting, it falls back to the class's own getPort().
    cc.addMethod(
        CtMethod.make(
            "public int __xr__getPort() {"
                + "  if (getSocket() != null) {"
                + "     return getSocket().getPort();"
                + "  }"
                + "  return getPort();"
                + "}",
            cc));
  }
}
