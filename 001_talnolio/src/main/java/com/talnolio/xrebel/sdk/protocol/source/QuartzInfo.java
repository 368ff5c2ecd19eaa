package com.talnolio.xrebel.sdk.protocol.source;

/**
 * Source of a request that is a Quartz job run. No request data builds one today; it stands in the
 * type list so such a source can be read back.
 */
public class QuartzInfo extends SourceInfo
{
   public QuartzInfo() {
      super(SourceInfoType.quartz);
   }
}
