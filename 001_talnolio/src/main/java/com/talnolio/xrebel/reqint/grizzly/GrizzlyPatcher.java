package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.cbp.CbpInstrumentor;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;

import java.nio.charset.StandardCharsets;

/**
 * Grizzly HTTP server: raw requests from HttpHandler.runService, a trace around each handler's own
 * service method, and the response and its output buffer.
 */
public class GrizzlyPatcher implements ServletContainerPatcher {

  private static final String HTTP_HANDLER = "org/glassfish/grizzly/http/server/HttpHandler";

  /**
   * Descriptor of service(Request, Response): only classes whose constant pool holds it can declare
   * that method, so only those are handed to CustomHttpHandlersCBP.
   */
  private static final byte[] SERVICE_DESCRIPTOR =
      "(Lorg/glassfish/grizzly/http/server/Request;Lorg/glassfish/grizzly/http/server/Response;)V".getBytes(StandardCharsets.US_ASCII);

  @Override
  public void patch(RebelConfiguration conf, BoottimeServices bootTimeServices) {
    bootTimeServices.addClassInstrumentation("org.glassfish.grizzly.http.server.HttpHandler", new HttpHandlerCBP());
    bootTimeServices.addClassInstrumentation("org.glassfish.grizzly.http.server.Response", new ResponseCBP());
    bootTimeServices.addClassInstrumentation("org.glassfish.grizzly.http.io.OutputBuffer", new OutputBufferCBP());

    final CustomHttpHandlersCBP customHandlers = new CustomHttpHandlersCBP();
    bootTimeServices.addInstrumentation(new CbpInstrumentor() {
      @Override
      public byte[] process(ClassLoader loader, String className, byte[] bytes) {
        if (className == null || HTTP_HANDLER.equals(className.replace('.', '/')) || !contains(bytes, SERVICE_DESCRIPTOR)) {
          return null;
        }
        return customHandlers.process(loader, className, bytes);
      }
    });
  }

  private static boolean contains(byte[] bytes, byte[] part) {
    outer:
    for (int i = 0; i <= bytes.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (bytes[i + j] != part[j]) {
          continue outer;
        }
      }
      return true;
    }
    return false;
  }
}
