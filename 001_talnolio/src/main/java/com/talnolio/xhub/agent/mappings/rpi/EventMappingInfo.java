/*
 * Empty marker type shared by HTTP and method mapping records, and returned by discoverers.
 */
package com.talnolio.xhub.agent.mappings.rpi;

public interface EventMappingInfo {

}
