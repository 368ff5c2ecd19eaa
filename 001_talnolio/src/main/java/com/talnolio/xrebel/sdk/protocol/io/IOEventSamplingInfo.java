package com.talnolio.xrebel.sdk.protocol.io;

public class IOEventSamplingInfo {

   public final int count; // how many events this object represents
   public final Long duration; // total duration of this object
   public final Integer resultSize; // total result size of this object

   @SuppressWarnings("unused") // property for Jackson, not meant to be instantiated
   private IOEventSamplingInfo() {
      // A count missing from JSON means the object stands for a single event.
      this.count = 1;
      this.duration = null;
      this.resultSize = null;
   }

   public IOEventSamplingInfo(int count, Long duration, Integer resultSize) {
      this.count = count;
      this.duration = duration;
      this.resultSize = resultSize;
   }
}
