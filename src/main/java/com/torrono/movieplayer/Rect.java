/*
 * Integer pixel rectangle; the float-array constructor truncates elements 0 to 3 into x, y, width
 * and height.
 */
package com.torrono.movieplayer;

public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(float[] rect) {
		this.x = (int)rect[0];
		this.y = (int)rect[1];
		this.width = (int)rect[2];
		this.height = (int)rect[3];
	}
}
