package com.GarvaVex.BubblePopLibrary;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Game loop: each pass updates the engine, draws one frame, then sleeps so a pass takes about
 * delay ms.
 */
public class PaintThread extends Thread {
	
	private BubblePopView bubblePopView;
	private SurfaceHolder surfaceHolder;
	private Canvas canvas;
	private BubblePopGameEngine gEngine;
	/**
	 * Target frame period in ms; 70 ms is about 14 frames per second.
	 */
	private long delay = 70L; 
	private long sleepTime;
	
	private volatile boolean running;
	
	public PaintThread(SurfaceHolder surfaceHolder, BubblePopView bubblePopView) {
		this.surfaceHolder = surfaceHolder;
		this.bubblePopView = bubblePopView;	
		
		// link in main view game engine
		gEngine = bubblePopView.gEngine;
	}

	public void setRunning(boolean run) {
		running = run;
	}
	
	public boolean getRunning() {
		return running;
	}
	
	@Override
	public void run() {
		
		long beforeTime;
		
		while (running) {
			
			beforeTime = System.nanoTime();
			
			// updates all the game logic, under the lock that input takes too
			synchronized (surfaceHolder) {
				gEngine.Update();
			}
			
			canvas = null;
			try {

				// insures that only one canvas is being requested at time
				canvas = this.surfaceHolder.lockCanvas(null);
               	// The touch and key handlers take the same holder lock, so input waits until the
               	// frame has been updated and drawn.
               	synchronized (surfaceHolder) {

               		// we have lock on the canvas, do stuff on it
               		gEngine.Draw(canvas);
               }
			} finally {
				// lockCanvas returns null when the surface is unavailable; only a locked canvas is
				// posted.
				if (canvas != null) {
					
					// Unlock the canvas and render the game
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			
		    // The sleep is whatever is left of the frame: a 30 ms pass sleeps 70 - 30 = 40 ms. An
		    // overrun gives a negative value and no sleep.
		    sleepTime = delay - ((System.nanoTime() - beforeTime) / 1000000L);
			    
		    try {
		    	if (sleepTime > 0)
		        sleep(sleepTime);
		    	
		    } catch (InterruptedException e) {
		    	Log.e(Global.LOG_TAG, e.toString());
		    }	
			
			
		}
	}
	
	void doTouchDown(float x, float y, float dx, float dy) {
		synchronized (surfaceHolder) {
			// main thread lock this 
			gEngine.touch(x, y, dx, dy);
		}
	}
	
	boolean doTouchMove(float x, float y, float dx, float dy) {
		synchronized (surfaceHolder) {
			// main thread lock this
			gEngine.drag(x, y, dx, dy);
		}
		return true;
	}    
    
    boolean doKeyBack() {
	    // keyBack runs under the lock, once any frame being updated or drawn has released it.
	    synchronized (surfaceHolder) {
	    	return gEngine.keyBack();
	    }
	}    

}
