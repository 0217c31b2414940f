/*
 * Replaces SurfaceView.getHolder with a holder whose lockCanvas wraps the static screen bitmap, so
 * the app's paint thread draws into a bitmap that tests can read. Every SurfaceView draws into the
 * same static bitmap. Each shadow's holder is also the object that tests synchronize on.
 */
package com.GarvaVex.BubblePopLibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part for a SurfaceView: a holder whose canvas draws into a Bitmap of the view's
 * size, which is what a real surface gives the app's paint thread.
 */
@Implements(SurfaceView.class)
public class BitmapSurface extends ShadowSurfaceView {

	/**
	 * Volatile because the test thread sets it while the paint thread reads it. Null makes
	 * lockCanvas return null.
	 */
	public static volatile Bitmap screen;

	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static class Holder extends FakeSurfaceHolder {
		@Override
		public Canvas lockCanvas() {
			return screen == null ? null : new Canvas(screen);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored, and a canvas over the whole bitmap is returned.
			return lockCanvas();
		}
	}
}
