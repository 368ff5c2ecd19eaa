/*
 * Marker that adds a bound class to the LazyCoreModule set binding.
 */
package com.talnolio.xrebel.modules;

public interface LazyCoreModule {}
