/*
 * Mutable x/y pair; toString prints it as x|y.
 */
package com.drarelix.xournal.lib;

public class Point {

	public float x;
	public float y;

	@Override
	public String toString() {
		return this.x + "|" + this.y;
	}
}
