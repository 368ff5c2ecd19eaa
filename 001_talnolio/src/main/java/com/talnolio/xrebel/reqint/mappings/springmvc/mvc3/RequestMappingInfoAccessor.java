/*
 * Turns a mapping-info object into RequestMappingData holding the HTTP method names and the
 * matched pattern or path. It tries the more specific interface first. If reading it throws, a
 * warning is logged and control falls through to the second check. Null comes back when neither
 * interface applies or both reads fail.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.mvc3;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerMappingInfo;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerSpecificMappingInfo;

public class RequestMappingInfoAccessor {

	private static final Logger logger = LoggerFactory.getLogger("Spring MVC 3 Support");

	public static RequestMappingData extractRequestMappingInfo(Object __xr__mappingInfo) {
		if (__xr__mappingInfo instanceof XRebelInnerSpecificMappingInfo) {
			try {
				XRebelInnerSpecificMappingInfo info = (XRebelInnerSpecificMappingInfo) __xr__mappingInfo;
				return new RequestMappingData(info.methodNames(), info.bestMatchedPattern());
			} catch (Exception ex) {
				logger.warn("Unable to find Spring MVC 3.1.x mapping info", ex);
			}
		}

		// Also reached when the first branch threw, so an object implementing both interfaces is
		// retried through the older accessors.
		if (__xr__mappingInfo instanceof XRebelInnerMappingInfo) {
			try {
				XRebelInnerMappingInfo info = (XRebelInnerMappingInfo) __xr__mappingInfo;
				return new RequestMappingData(info.__xr__getMethods(), info.bestMatchedPath());
			} catch (Exception ex) {
				logger.warn("Unable to find Spring MVC 3.x mapping info", ex);
			}
		}

		return null;
	}
}
