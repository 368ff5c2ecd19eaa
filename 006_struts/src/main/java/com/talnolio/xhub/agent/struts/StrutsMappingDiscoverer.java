/*
 * Turns a Struts action configuration into HTTP mapping info: the allowed methods plus a path
 * built from the namespace and the action name. The namespace comes from the ActionMapping stored
 * in the ActionContext, unless there is none or the package name contains '#', in which case the
 * package name's tail after '#' is used.
 */
package com.talnolio.xhub.agent.struts;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.config.entities.ActionConfig;
import com.talnolio.xhub.agent.mappings.rpi.EventMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.HttpMappingInfo;
import com.talnolio.xhub.agent.mappings.rpi.MappingDiscoverer;

import java.util.Collections;
import java.util.Set;

import org.apache.struts2.dispatcher.mapper.ActionMapping;

public class StrutsMappingDiscoverer extends MappingDiscoverer {

  /**
   * Context key whose value is cast to ActionMapping.
   */
  private static final String STRUTS_ACTION_MAPPING = "struts.actionMapping";

  @Override
  public EventMappingInfo discoverMapping(Object mapping, Object context) {
    ActionMapping actionMapping = null;
    if (context instanceof ActionContext) {
      ActionContext ctx = (ActionContext) context;
      actionMapping = (ActionMapping) ctx.get(STRUTS_ACTION_MAPPING);
    }
    if (mapping instanceof ActionConfig) {
      return getHttpMapping((ActionConfig) mapping, actionMapping);
    }
    return null;
  }

  /**
   * Returns mapping info built from given action configuration.
   */
  private HttpMappingInfo getHttpMapping(ActionConfig actionConfig, ActionMapping actionMapping) {
    Set<String> methods = actionConfig.getAllowedMethods();
    // A single wildcard is reported as an empty set rather than a literal "*".
    if (methods.size() == 1 && methods.contains("*")) { // method independent
      methods = Collections.emptySet();
    }

    String action = actionConfig.getName(); // action name

    // Take the namespace from the action mapping, or else from the package name
    // (the part after its last '#').
    String packageName = actionConfig.getPackageName();
    String namespace;
    if (actionMapping != null && !packageName.contains("#")) {
      namespace = actionMapping.getNamespace();
    } else {
      namespace = packageName;
      if (namespace != null) {
        int nsStart = namespace.lastIndexOf('#');
        if (nsStart >= 0) {
          // keep only the part after the last '#'
          namespace = namespace.substring(nsStart + 1);
        }
      }
    }
    if (namespace != null && namespace.length() > 0) { // prepend namespace
      // Inserts '/' only when neither side supplies one: namespace "/admin" with "list" gives
      // "/admin/list", and with "/list" also gives "/admin/list".
      if (action.startsWith("/") || namespace.endsWith("/")) {
        action = namespace + action;
      } else {
        action = namespace + "/" + action;
      }
    }

    return new HttpMappingInfo(methods, action);
  }
}
