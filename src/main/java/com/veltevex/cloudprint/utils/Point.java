package com.veltevex.cloudprint.utils;

/**
 * One point of a drawing, holding its position, tool and colour.
 */
class Point {
	float x, y;
	boolean cut = false;
	int tool = PrintPad.pencil;
	/**
	 * Packed ARGB int. The default is opaque black.
	 */
	int color = 0xff000000;

	public String toString() {
		return x + ", " + y;
	}
}
