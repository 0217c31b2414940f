/*
 * Plays short effects and grouped speech clips through SoundPool, keeping all state in static
 * fields. initSounds must run first because it creates every pool and map. Effects are loaded once
 * under caller-chosen int keys and played by key. Speech is registered in groups: newSpeechPoolMap
 * opens a group, addSpeech fills it with name-to-resource pairs, and loadPool loads one group into
 * the idle half of a two-pool pair before switching playback to it. cleanup releases every pool.
 */
package com.GarvaVex.BubblePopLibrary;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SoundManager {   
	
	/**
	 * Only getInstance and cleanup touch this; every other member is static and works without an
	 * instance.
	 */
	private static SoundManager _instance;
	private static SoundPool mSoundPool;
	/**
	 * Maps a caller's effect key to the sample id returned by mSoundPool.load.
	 */
	private static HashMap<Integer, Integer> mSoundPoolMap;
	private static AudioManager  mAudioManager;
	private static Context mContext;
	
	/**
	 * One name-to-resource-id map per speech group, stored in the order newSpeechPoolMap created
	 * them; loadPool selects a group by this position.
	 */
	private static ArrayList<HashMap<String, Integer>> mMasterSpeechPoolMap;		
	/**
	 * Position of the group currently loaded, or -1 when none is, so that a repeat loadPool call
	 * for the same group does nothing.
	 */
	private static int mMasterSpeechPoolIndex;
	/**
	 * Two pools: mSpeechPoolIndex is the one being played, and loadPool fills the other one.
	 */
	private static SoundPool[] mSpeechPool;
	private static int mSpeechPoolIndex;
	private static int mSpeechPoolIndexNext;
	/**
	 * Speech name to sample id, valid only for the pool at mSpeechPoolIndex.
	 */
	private static HashMap<String, Integer> mSpeechPoolMap;
	private static HashMap<String, Integer> mResIdSpeechPoolMap;
	
	private static float streamVolume;
	
	private SoundManager() {


	}   
	
    static synchronized public SoundManager getInstance() {
        if (_instance == null) {
          _instance = new SoundManager();
        }
        return _instance;
    }
	    
    /**
     * All later calls depend on the objects created here; the speech pool slots start out null
     * until loadPool fills one.
     */
    static public void initSounds(Context theContext) {       
		mContext = theContext;
        
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mMasterSpeechPoolMap = new ArrayList<HashMap<String, Integer>>();
		mMasterSpeechPoolIndex=-1;
		mSpeechPool = new SoundPool[2];
		mSpeechPoolIndex = 0;
		mSpeechPoolMap = new HashMap<String, Integer>();
		
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	} 	    
	    
		public static void loadSound(int index, int soundID) 	{
			mSoundPoolMap.put(index, mSoundPool.load(mContext, soundID, 1));
		} 
		
		/**
		 * Opens a new group at position mMasterSpeechPoolMap.size() before the add; addSpeech
		 * calls that follow go into it.
		 */
		public static void newSpeechPoolMap() {
			mResIdSpeechPoolMap = new HashMap<String, Integer>();
			mMasterSpeechPoolMap.add(mResIdSpeechPoolMap);
		}
		
	    /**
	     * If a name is added twice, the first resource id is kept and later ones are ignored.
	     */
	    public static void addSpeech(String str,int resId) {
	    	if (mResIdSpeechPoolMap.get(str) == null) {
	    		mResIdSpeechPoolMap.put(str, resId);
	    	}
		}
	    
	    /**
	     * For example, with mSpeechPoolIndex 0, the next pool is 1 ^ 0 = 1, so pool 1 is released,
	     * rebuilt and loaded, then becomes current; the following call fills pool 0. An index
	     * outside the list makes mMasterSpeechPoolMap.get throw IndexOutOfBoundsException.
	     */
	    public static void loadPool(int index) {
	    	if (index!=mMasterSpeechPoolIndex) {
	    		mMasterSpeechPoolIndex = index;
	    		// load into the pool that is not currently playing
		    	mSpeechPoolIndexNext = 1 ^ mSpeechPoolIndex;
		    	
		    	if (mSpeechPool[mSpeechPoolIndexNext] != null) {
		    		mSpeechPool[mSpeechPoolIndexNext].release();
		    		mSpeechPool[mSpeechPoolIndexNext] = null;
		    	}
		    	// Sample ids are only valid in the pool that loaded them, so the name map is
		    	// cleared before the new pool fills it.
		    	mSpeechPoolMap.clear();
		        
		        mSpeechPool[mSpeechPoolIndexNext] = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		    	// This also makes the loaded group the target of any later addSpeech calls.
		    	mResIdSpeechPoolMap = mMasterSpeechPoolMap.get(index);
		    	
				for (Map.Entry<String, Integer> entry : mResIdSpeechPoolMap.entrySet()) {
					String str = entry.getKey();
					Integer soundId = entry.getValue();
			    	mSpeechPoolMap.put(str, mSpeechPool[mSpeechPoolIndexNext].load(mContext, soundId, 1));
				}
		    	mSpeechPoolIndex = mSpeechPoolIndexNext;
	    	}
	    }
	    
		public static void clearSpeech() {
		    
			if (mSpeechPool[0] != null) {
				mSpeechPool[0].release();
				mSpeechPool[0] = null;
			}
			
			if (mSpeechPool[1] != null) {
				mSpeechPool[1].release();
				mSpeechPool[1] = null;
			}
			mSpeechPoolMap.clear();
			mMasterSpeechPoolIndex = -1; // the next loadPool loads again
		}
	    
	    /**
	     * Fixed keys 1 to 11; these keys are used with the play methods, while stopSound expects
	     * the stream id that a play call returned.
	     */
	    public static void loadSounds() 	{
	    	mSoundPoolMap.put(1,mSoundPool.load(mContext,R.raw.bubble_pop1,1) );
	    	mSoundPoolMap.put(2,mSoundPool.load(mContext,R.raw.bubble_pop2,1) );
	    	mSoundPoolMap.put(3,mSoundPool.load(mContext,R.raw.bubble_pop3,1) );
	    	mSoundPoolMap.put(4,mSoundPool.load(mContext,R.raw.bubble_pop4,1) );
	    	mSoundPoolMap.put(5,mSoundPool.load(mContext,R.raw.boing1,1) );
	    	mSoundPoolMap.put(6,mSoundPool.load(mContext,R.raw.boing2,1) );
	    	mSoundPoolMap.put(7,mSoundPool.load(mContext,R.raw.boing3,1) );
	    	mSoundPoolMap.put(8,mSoundPool.load(mContext,R.raw.applause_8,1) );
	    	mSoundPoolMap.put(9,mSoundPool.load(mContext,R.raw.tarzan,1) );
	    	mSoundPoolMap.put(10,mSoundPool.load(mContext,R.raw.slide_whistle_down,1) );
	    	mSoundPoolMap.put(11,mSoundPool.load(mContext,R.raw.pinball,1) );
	    	
			} 
	    
		public static boolean hasSound(int pool_index){
			if (mSoundPoolMap.get(pool_index)!=null)			
				return true;
			else
				return false;
		}
		
		
		public static boolean hasSpeech(String letter){
			if (mSpeechPoolMap.get(letter)!=null)			
				return true;
			else
				return false;
		}
		
	    
		/**
		 * Volume is the music stream's current level divided by its maximum, for example 9 of 15
		 * gives 0.6, applied to both channels. The key must be loaded, because a missing key gives
		 * null, and unboxing null throws NullPointerException.
		 */
		public static int playSound(int index, float speed) {
	    	
			streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
			
			return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, speed);
		}
		
		/**
		 * A loop value of 0 plays once, and -1 repeats until stopped.
		 */
		public static int playSound(int index, float speed,int loop) {
	    	
			streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
			return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, loop, speed);
			
		}
		
		public static void stopSound(int index) {
			mSoundPool.stop(index);
		}
		
		/**
		 * Returns the stream id, or 0 when the name is not in the current pool; in that case the
		 * current map's contents are logged instead.
		 */
		public static int playSpeech(String letter, float speed) {
			int result = 0;
	    	
			streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
			if (mSpeechPool!=null && mSpeechPoolMap!=null){
				if (mSpeechPoolMap.get(letter)!=null){
					result = mSpeechPool[mSpeechPoolIndex].play(mSpeechPoolMap.get(letter), streamVolume,streamVolume, 1, 0, speed);
				}else{
					Log.v(Global.LOG_TAG, "mSpeechPoolMap.get(speech)==null:" + letter);
					for (Map.Entry<String, Integer> entry : mSpeechPoolMap.entrySet()) {
						String key = entry.getKey();
						Integer value = entry.getValue();
				    	Log.v(Global.LOG_TAG, " --- mSpeechPoolMap:" + key +"  resId:" + String.valueOf(value));
					}
				}

			}else{
				Log.v(Global.LOG_TAG, "mSpeechPool==null || mSpeechPoolMap==null");
				Log.v(Global.LOG_TAG, "mSpeechPool:" + String.valueOf(mSpeechPool));
				Log.v(Global.LOG_TAG, "mSpeechPoolMap:" + String.valueOf(mSpeechPoolMap));
			}
			return result;
		}

		/**
		 * Releases both speech pools and the effects pool; initSounds must run again before any
		 * further sound calls.
		 */
		public static void cleanup() {
			clearSpeech();
			mSoundPool.release();
			mSoundPool = null;
			mSoundPoolMap.clear();
			mAudioManager.unloadSoundEffects();
			_instance = null;			 
	}
}
