/*
 * Holds compile-time constants shared across the library: the log tag, thresholds, item counts,
 * menu ids and the settings for when to prompt for a rating.
 */
package com.GarvaVex.BubblePopLibrary;

public class Global{

    public static final String LOG_TAG = "BUBBLEPOP";  

    // AUDIO INPUT
    public static final int BLOW_THRESHOLD = 55;   
    
    // TOUCH
    public static final int TOUCH_BOUNCE = 3;	
    
    // COUNTS
    public static final int MAX_BUBBLES = 12;	
    public static final int MAX_GAME_BUBBLES = 10;

    public static final int FREE_MAX_LEVELS = 6;
	
    // BITMAPS
    public static final int MAX_LIST_LENGTH = 110;	
    
    // MENU
    public static final int MENU_TIPS = 1;
    /**
     * The menu ids run from 1 to 4 with no repeats, so each value identifies exactly one menu
     * entry.
     */
    public static final int MENU_UPGRADE = 2;
    public static final int MENU_EXIT = 3;  
	public static final int MENU_SHARE = 4;
	
	// PROMPT FOR RATE
	public static final int LAUNCHES_UNTIL_PROMPT = 7;  
	public static final int DAYS_UNTIL_PROMPT = 3;  
    
}
