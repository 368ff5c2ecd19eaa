/*
 * Wraps a single storage upload request as a ThrowingCallable so that it can be run through
 * Privileged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpPost;

final class UploadCallable implements ThrowingCallable {
  private final StorageUploader uploader;
  private final HttpPost request;

  private UploadCallable(StorageUploader uploader, HttpPost request) {
    this.uploader = uploader;
    this.request = request;
  }

  @Override
  public Object call() {
    try {
      // Whatever execute throws, checked IOException included, leaves call unchanged and
      // unwrapped, even though call declares no checked exceptions.
      return uploader.httpClient.execute(request);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public static ThrowingCallable create(StorageUploader uploader, HttpPost request) {
    return new UploadCallable(uploader, request);
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Because of type erasure this cast does nothing at run time, so the original throwable is
    // thrown as is and the declared return value is never produced.
    throw (T) thrown;
  }
}
