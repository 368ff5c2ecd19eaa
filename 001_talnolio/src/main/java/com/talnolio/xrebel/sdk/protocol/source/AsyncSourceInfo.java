/*
 * Marks a request as coming from asynchronous work, linked to its parent context, and records
 * whether that work completed or timed out.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import java.util.UUID;

public class AsyncSourceInfo extends SourceInfo {

   public String parentContextId;
   public AsyncStatus status;

   public AsyncSourceInfo(UUID parentContextId, AsyncStatus status) {
      super(SourceInfoType.async);
      // parentContextId must not be null, since it is stored in its string form.
      this.parentContextId = parentContextId.toString();
      this.status = status;
   }

   @SuppressWarnings("unused") // property for Jackson
   public AsyncSourceInfo() {
      this.parentContextId = null;
   }

   public enum AsyncStatus { COMPLETED, TIMED_OUT }
}
