/*
 * Declares an empty class with no fields or methods.
 */
package com.veltevex.cloudprint.adapter;

public class SambaFileIconStringAdapter {
}
