/*
 * Holds one bubble's state and keeps its integer bounding box in step with its centre and scale.
 * init works out the scale-1 size from the image and calls setScale. setScale recomputes the half
 * sizes and calls setXY, which rebuilds left, top, right and bottom. moveBounce adds acceleration
 * to velocity and velocity to position each frame, then goes through setXY as well. Any change of
 * size or place has to go through these methods, or contains and the box will disagree.
 */
package com.GarvaVex.BubblePopLibrary;

import android.graphics.drawable.Drawable;

/**
 * One bubble of the engine: its content, its size and place on the canvas, its motion and its
 * state flags. Sizes are in the units of a 480-wide layout times scaleSize, so that a bubble is
 * SIZE wide at scale 1 on a 480-wide canvas whatever the size of the bubble image.
 */
public class Bubble {

	/**
	 * Width of a bubble at scale 1 on a 480-wide canvas.
	 */
	private static final float SIZE = 100.0f;

	public String text;
	public String speech;
	public String speak;
	public int id;
	public int imageId;
	public int icon;
	public int gameId;
	public int stars;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int width;
	public int height;
	public boolean shape;
	public boolean photo;
	public boolean visible;
	public boolean inflate;
	public boolean inflating;
	public boolean drop;
	public boolean pop;
	public boolean red;
	public boolean wrong;
	public float x;
	public float y;
	public float dx;
	public float dy;
	public float ax;
	public float ay;
	public float scale;
	public float scaleMax;
	public float boundW;
	public float boundH;
	public float halfW;
	public float halfH;
	public float qH;
	/**
	 * Canvas units per pixel of the bubble image, before scaleSize.
	 */
	public float dScale;

	// size at scale 1
	private float width1;
	private float height1;

	public Bubble() {
		reset();
	}

	public void init(Drawable image, float scaleSize) {
		// Example: an image 50 pixels wide gives dScale 2, so at scaleSize 1 width1 is 100
		// whatever the image's pixel size, and the height keeps the image's aspect ratio.
		dScale = SIZE / image.getIntrinsicWidth();
		width1 = image.getIntrinsicWidth() * dScale * scaleSize;
		height1 = image.getIntrinsicHeight() * dScale * scaleSize;
		// Until init runs, halfW and halfH are 0 and setXY builds a zero-sized box, so init has to
		// come before the box or contains is relied on.
		setScale(1.0f);
	}

	public void setScale(float s) {
		scale = s;
		// Truncated to int: at width1 100 and s 0.95 the width is 95. The halves are taken from
		// the truncated ints, so the box may be off centre by up to a pixel.
		width = (int) (width1 * s);
		height = (int) (height1 * s);
		halfW = width / 2.0f;
		halfH = height / 2.0f;
		qH = height / 4.0f;
		// Rebuilds the box around the same x and y, so growing or shrinking keeps the centre
		// fixed.
		setXY(x, y);
	}

	public void setXY(float x, float y) {
		this.x = x;
		this.y = y;
		left = (int) (x - halfW);
		top = (int) (y - halfH);
		right = (int) (x + halfW);
		bottom = (int) (y + halfH);
	}

	/**
	 * True when the point lies inside the bubble's ellipse.
	 */
	public boolean contains(float px, float py) {
		// Dividing by the half sizes turns the ellipse into a unit circle. A box corner gives nx
		// and ny of plus or minus 1, a sum of 2, so it is outside.
		float nx = (px - x) / halfW;
		float ny = (py - y) / halfH;
		return nx * nx + ny * ny <= 1.0f;
	}

	/**
	 * Moves the bubble one frame. A bubble that is not dropping bounces off the edges of
	 * boundW by boundH; a dropping one falls freely and true is returned once it is out of sight.
	 */
	public boolean moveBounce() {
		dx += ax;
		dy += ay;
		float nx = x + dx;
		float ny = y + dy;
		// At an edge the position is clamped and the sign is set with abs rather than negated, so
		// a bubble already heading back inward is not turned out again.
		if (!drop) {
			if (nx - halfW < 0) {
				nx = halfW;
				dx = Math.abs(dx);
			} else if (nx + halfW > boundW) {
				nx = boundW - halfW;
				dx = -Math.abs(dx);
			}
			if (ny - halfH < 0) {
				ny = halfH;
				dy = Math.abs(dy);
			} else if (ny + halfH > boundH) {
				ny = boundH - halfH;
				dy = -Math.abs(dy);
			}
		}
		setXY(nx, ny);
		// Only a dropping bubble can return true. With boundH 800 it does so once top passes 800,
		// that is, once the whole bubble is below the bottom edge.
		return drop && top > boundH;
	}

	/**
	 * Clears only the flags, icon, stars and motion. Position, size, text and ids stay as they
	 * were, so a reused slot has to set those again.
	 */
	public void reset() {
		visible = false;
		inflate = false;
		inflating = false;
		drop = false;
		pop = false;
		red = false;
		wrong = false;
		shape = false;
		photo = false;
		icon = -1;
		stars = 0;
		dx = 0.0f;
		dy = 0.0f;
		ax = 0.0f;
		ay = 0.0f;
	}
}
