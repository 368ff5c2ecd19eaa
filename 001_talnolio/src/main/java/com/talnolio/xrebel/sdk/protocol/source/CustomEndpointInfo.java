package com.talnolio.xrebel.sdk.protocol.source;

/**
 * Source of a request that started at a configured custom entry point.
 */
public class CustomEndpointInfo extends SourceInfo
{
   public final String endpointClass;
   public final String endpointMethod;

   @SuppressWarnings("unused") // property for Jackson, not meant to be instantiated
   private CustomEndpointInfo() {
      this.endpointClass = null;
      this.endpointMethod = null;
   }

   public CustomEndpointInfo(String endpointClass, String endpointMethod) {
      super(SourceInfoType.custom);
      this.endpointClass = endpointClass;
      this.endpointMethod = endpointMethod;
   }

   @Override
   public String labelString() {
      return endpointClass + "." + endpointMethod;
   }
}
