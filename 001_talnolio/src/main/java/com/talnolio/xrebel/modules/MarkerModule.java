/*
 * Empty marker interface that declares no methods.
 */
package com.talnolio.xrebel.modules;

public interface MarkerModule {

}
