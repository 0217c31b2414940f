/*
 * Tests Bubble geometry and motion using the bubble50 drawable at scale 1, centred at 240, 400
 * inside 480 by 800 bounds: the elliptical hit test, bouncing at the edges, and the end of a drop.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {

	private static Bubble bubble() {
		Bubble b = new Bubble();
		b.init(RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.bubble50), 1.0f);
		// Called after init so the box is built from the scaled half sizes, not from zeros.
		b.setXY(240, 400);
		b.boundW = 480;
		b.boundH = 800;
		return b;
	}

	@Test
	public void touchHitsTheRoundShapeOnly() {
		Bubble b = bubble();
		assertTrue(b.contains(b.x + b.halfW * 0.9f, b.y));
		// At left+2, top+2 both normalised offsets are close to -1, so their squares sum to nearly
		// 2 and the point is outside.
		assertFalse(b.contains(b.left + 2, b.top + 2)); // inside the square, outside the circle
	}

	@Test
	public void movingBubbleBouncesOffAnEdgeAndStaysInBounds() {
		Bubble b = bubble();
		b.dx = 30;
		b.dy = -25;
		boolean bounced = false;
		for (int k = 0; k < 20; k++) {
			b.moveBounce();
			assertTrue(b.left >= 0 && b.right <= 480 && b.top >= 0 && b.bottom <= 800);
			// halfW is 50, so x is clamped at 430. Starting at 240 with dx 30, the seventh frame
			// would reach 450, so it clamps x to 430 and makes dx negative.
			bounced |= b.dx < 0;
		}
		assertTrue(bounced);
	}

	@Test
	public void droppingBubbleEndsOutOfSight() {
		Bubble b = bubble();
		b.drop = true;
		b.ay = 2;
		int frames = 0;
		while (!b.moveBounce()) {
			// Starting from rest with ay 2, after n frames y is 400 + n(n+1). top = y − 50 passes
			// 800 at n = 21 (462 > 450), well under the limit of 100.
			assertTrue(++frames < 100);
		}
		assertTrue(b.top > 800);
	}
}
