package com.talnolio.xrebel.util.cbp;

/**
 * Marker added to a patched class by PatchOnceHelper so it is not patched a second time.
 */
public interface AlreadyPatched {
}
