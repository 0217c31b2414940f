package com.GarvaVex.BubblePopLibrary;

import android.content.Context;
import android.media.AudioRecord;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

 /**
  * Surface view that owns the paint thread and passes touches, the Back key and size changes to
  * the game engine it shares with its activity.
  */
 public class BubblePopView extends SurfaceView implements SurfaceHolder.Callback {

	public PaintThread 	thread;
	public BubblePopGameEngine gEngine;
	
	// Various Device SurfaceView States
	public final static int STATE_PAUSE 	=2;
	public final static int STATE_READY 	=3;
	public final static int STATE_RUNNING  	=4;

	// for coordinates
	private float x=0;
	private float y=0;
	
	// change in coordinates
	private float dx=0;
	private float dy=0;
	
	private long timePause=0;
	
	private int initCount = 0;
	private boolean gotSurface = false;
	private boolean gotThread = false;
	
	// height of on screen action bar
    private int barHeight = 0;
	
    /**
     * Constructor for BubblePopView
     * @param context
     * @param aBarHeight
     */
    public BubblePopView (Context context, int aBarHeight) {
    	// Normal SurfaceView initialization steps
        super(context); 
        barHeight = aBarHeight;
                
        // Initialize SurfaceHolder - required for extending SurfaceVIew
        getHolder().addCallback(this);
        
        // share the game engine of BubblePopABCActivity
        gEngine = ((BubblePopABCActivity)context).gEngine;

        // Initialize the PaintThread so it can start sending messages to the
        // canvas
        thread = new PaintThread(getHolder(), this);
        // The thread is only created here; it starts in surfaceCreated, once there is a surface to
        // draw on.
        gotThread = true;

        // Set device to focusable, so it can get touch events and the like
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Callback for the SurfaceHolder when a surface is created
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	gotSurface = true;
    	
        // Start thread for motion and graphics mgmt.
    	if (thread.getState()==Thread.State.TERMINATED){
            // A Thread can be started only once, so a finished paint thread is replaced rather
            // than restarted.
            thread = new PaintThread(getHolder(), this);
            gotThread = true;
    		thread.setRunning(true);
            thread.start();
    	}else{
    		thread.setRunning(true);
            thread.start();
    	}

    }        
    
    /**
     * Callback for the SurfaceHolder when the surface is changed
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,  int height) {    
    }
     
    /**
     * Callback for the SurfaceHolder when the surface is destroyed
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	gotSurface = false;
    	
        // Shutdown the thread associated with this object
        boolean retry = true;
        // Stop the loop, then wait for run() to end so no frame is drawn after the surface is
        // gone. Interrupts are ignored and the join is retried.
        thread.setRunning(false);
        gotThread = false;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }        
    }	
   
    /**
     * Allows device to handle the event when a finger touches the screen.
     */
    public boolean onTouchEvent(MotionEvent event) { 
        // Only touch-down reaches the engine. dx and dy are passed as 0 because this class never
        // changes them. Returning true keeps the rest of each gesture coming here.
        switch (event.getAction()){
        case MotionEvent.ACTION_DOWN:
        	x=event.getX();
        	y=event.getY();
        	thread.doTouchDown(x, y, dx, dy);
            break;
        default:
            break;
        }
        
        return true;
    }
    
    /**
     * Functionality that gets called when the  key is pressed
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	Log.v(Global.LOG_TAG, "onKeyDown");

    	boolean result = false;
    	
        // Only the first Back press is handled, not auto-repeats. When the engine consumes it,
        // returning true keeps the activity from closing.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) 
        		&& (event.getRepeatCount() == 0)) {
            
            if (thread.doKeyBack()){
	            //Dont do a super, it will try to kill the activity
	        	Log.v(Global.LOG_TAG, "thread.doKeyBack()");
	        	
	        	result=true;
            }else{
            	result=super.onKeyDown(keyCode, event);
            }
            
        }else{
        	result=super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
	
	/**
	 * Standard window-focus override; focus changes are ignored.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
	}
	
	/**
	 * Pause the game along with the thread  
	 */
	public void pause() {
		// The loop ends on its own and is not joined, so resume() starts a new thread.
		if ((thread != null) && (thread.getRunning()) ) {
			thread.setRunning(false);
	        gotThread = false;
			
			// resume() adds the time from here to gEngine.timePaused.
			timePause = System.nanoTime();
			
			if (gEngine.pinballId!=0){
				SoundManager.stopSound(gEngine.pinballId);
			}
			
			// stop listening for a blow
			if (gEngine.waitingForBlow) {
				// The recorder is released only if it was initialized; otherwise waitingForBlow
				// stays true.
				if (gEngine.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					gEngine.audioRecord.stop();
					gEngine.audioRecord.release();
					gEngine.waitingForBlow=false;
				}
			}
		}
		
	}
	
	/**
	 * Unpause game along with the thread  
	 */
	public void resume() {
		// timePause is 0 until the first pause(), so a resume before any pause does nothing.
		if (timePause > 0L){
			gEngine.timePaused+=System.nanoTime()-timePause;
			
			// A new thread is started only while a surface exists.
			if ((thread != null) && (gotSurface) ){
				
				if ( (thread.getState()==Thread.State.TERMINATED) || (gotThread==false)){
					
					// a finished thread cannot be restarted, so start a new one
		            thread = new PaintThread(getHolder(), this);
		            gotThread = true;

		            thread.setRunning(true);
		            thread.start();
		            
				}
				
			}
		}
	}

    /**
     * can do something here to adjust size of screen
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.v(Global.LOG_TAG, "###### onSizeChanged w:" +w +"  h:" +h);
		
    	if (thread!= null){
    		
        	// The engine canvas is set up on the first two size changes only; later sizes are
        	// logged but not passed on.
        	if (initCount<2){
        		initCount+=1;
        		
        		gEngine.canvasW = w;
        		gEngine.canvasH = h;
        		
        		Log.v(Global.LOG_TAG, "###### initCanvas:" +initCount);
    	        gEngine.initCanvas();
    	        gEngine.showGames();
                
        	}
    	}
        
    	super.onSizeChanged(w, h, oldw, oldh);
    }
	
}
