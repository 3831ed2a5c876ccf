/*
 * Callback that receives the position of a selected menu entry.
 */
package com.veltevex.cloudprint.fragment;

public interface MenuSelectionListener {
	public void select(int position);
}
