/*
 * Declares an empty class in the file provider package, with no members.
 */
package com.veltevex.cloudprint.fileprovider;

public class SambaFileSystemProvider {}
