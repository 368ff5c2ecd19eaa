package com.talnolio.xrebel.customprofiling;

import com.talnolio.xrebel.sdk.HttpRequestData;

/**
 * What a name template can refer to: the HTTP request and the entry point method. Either may be
 * null.
 */
public class TemplateContext {
  public final HttpRequestData httpRequestData;
  public final EntryPointInfos.EntryPointInfo entryPointInfo;

  public TemplateContext(HttpRequestData httpRequestData, EntryPointInfos.EntryPointInfo entryPointInfo) {
    this.httpRequestData = httpRequestData;
    this.entryPointInfo = entryPointInfo;
  }
}
