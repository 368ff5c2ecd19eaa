/*
 * Turns mangled generated names back into source names: decodeName handles path segments, and
 * decodeClassName handles method-derived names, where some decoders insert a colon.
 */
package com.talnolio.xhub.agent;

public interface NameDecoder {

  public static final NameDecoder JASPER_DECODER = new JasperNameDecoder();
  public static final NameDecoder WAS_DECODER = new WasNameDecoder();
  public static final NameDecoder WEBLOGIC_DECODER = new ResinNameDecoder();
  public static final NameDecoder RESIN_DECODER = new WeblogicNameDecoder();
  
  String decodeName(String name);
  
  String decodeClassName(String className);
}
