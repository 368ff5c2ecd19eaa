/*
 * Carries the HTTP methods and matched path read by reflection from an older mapping object;
 * either value may be null.
 */
package com.talnolio.xhub.agent.springmvc.mvc3;

import org.springframework.web.bind.annotation.RequestMethod;

public class RequestMappingData {

  public final RequestMethod[] methods;
  public final String bestMatchedPath;

  public RequestMappingData(RequestMethod[] methods, String bestMatchedPath) {
    this.methods = methods;
    this.bestMatchedPath = bestMatchedPath;
  }

}
