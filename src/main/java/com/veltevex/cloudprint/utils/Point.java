/*
 * A 2D coordinate with cut flag, tool and color; toString gives "x, y".
 */
package com.veltevex.cloudprint.utils;

import android.graphics.Color;

class Point {
	float x, y;
	boolean cut = false;
	int tool = PrintPad.pencil;
	int color = Color.BLACK;

	public String toString() {
		return x + ", " + y;
	}
}
