/*
 * Hands out a temporary File for a given integration id.
 */
package com.talnolio.xrebel;

import java.io.File;

/** Provides temporary files. */
public interface TemporaryStorageProvider {

    File getTemporaryFile(String integrationId);

}
