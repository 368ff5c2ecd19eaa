package com.talnolio.xrebel.sdk.protocol.source;

/**
 * Source of work that belongs to no known request, named by a label such as the thread name.
 */
public class UnidentifiedSourceInfo extends SourceInfo
{
   public final String label;

   @SuppressWarnings("unused") // property for Jackson, not meant to be instantiated
   private UnidentifiedSourceInfo() {
      this.label = null;
   }

   public UnidentifiedSourceInfo(String label) {
      super(SourceInfoType.unidentified);
      this.label = label;
   }

   @Override
   public String labelString() {
      return label;
   }
}
