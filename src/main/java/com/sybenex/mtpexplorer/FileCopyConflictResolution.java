/*
 * Choices for a name clash at the import destination: replace the existing file, or skip the
 * object.
 */
package com.sybenex.mtpexplorer;

public enum FileCopyConflictResolution {
    Overwrite,
    Skip
}
