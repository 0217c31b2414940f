/*
 * Hosts the game. It shows a splash screen while a background task builds the game engine and
 * reports progress, then swaps in the game's surface view and may prompt for a rating. It also
 * plays one of two background tracks, passes the Back key to the game thread, and offers menu
 * actions for tips, sharing, upgrade and exit. Sharing to a social app targets a matching
 * installed app with the cached icon attached, or falls back to a web page. The result callbacks
 * then store per-channel unlock flags in the "BubblePopGameScores" preferences.
 */
package com.GarvaVex.BubblePopLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public class BubblePopABCActivity extends Activity {
    // containers for game resources to preload
	public BubblePopGameEngine gEngine;
	public PaintThread thread;
    /**
     * Null until LoadResources finishes, so the lifecycle and key handlers check it before use.
     */
    private BubblePopView bubbleView;
    /**
     * Status bar height in pixels, passed to the game view. It stays 0 unless the
     * system_bar_height dimension is missing and status_bar_height is found.
     */
    public int barHeight;
    public int barResourceId;
    /**
     * Set when startMusic creates a player and cleared only when stopMusic actually stops one. It
     * stops a second player from being created while the first is held.
     */
    public boolean musicStarted=false;
    /**
     * When true, the options menu gets the upgrade entry.
     */
    public boolean application_free_item;
    public boolean application_amazon;
    /**
     * Store link opened by the upgrade dialog when no Nook product id is configured.
     */
    public String marketURI;
    DisplayMetrics dm;
    /**
     * Holds the most recently created dialog. Every dialog button handler here closes whatever
     * this field holds at click time.
     */
    Dialog dialog;
    /**
     * Preferences holding the share and rate unlock flags and the rate-prompt counters. Writes
     * through historyEditor take effect only on commit.
     */
    private SharedPreferences history;
	private SharedPreferences.Editor historyEditor;
	Uri iconUri;
	public String app_name;
	public String marketLink;
	public String pin;
	/**
	 * Static, so it is shared across instances. It stays null if the font asset fails to load,
	 * which is why each setTypeface call is wrapped in a try block.
	 */
	public static Typeface mFont;
	private MediaPlayer mMediaPlayer;
	/**
	 * Nook product id. A non-empty value keeps the status bar visible and sends rating and upgrade
	 * requests to the Nook shop intent instead of a URL.
	 */
	public String nook_ean;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read before the window flags because it decides them. Window features and flags must be
        // set before setContentView is called.
        nook_ean=getResources().getString(R.string.nook_ean);
        
        // turn off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        // keep the status bar on nook devices, go fullscreen elsewhere
    	if ((nook_ean!=null) && (!nook_ean.equals("")))
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	else 
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    	
        // get the active displays height
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        barHeight=0;
        
        String packageName = "android";
        // Looks up a platform dimension by name. getIdentifier returns 0 when no such resource
        // exists, hence the <=0 test.
        barResourceId=getResources().getIdentifier("system_bar_height", "dimen", packageName);
      
        if(barResourceId<=0)
        {
        	//try other name for status bar height
        	barResourceId=getResources().getIdentifier("status_bar_height", "dimen", packageName);
        	if(barResourceId>0)
        	{
        		Log.v(Global.LOG_TAG,"###### status_bar_height:"+getResources().getDimensionPixelSize(barResourceId));	
        		barHeight=getResources().getDimensionPixelSize(barResourceId);
        	}
        }
        else 
        {
        	// When system_bar_height exists, its size is only logged and barHeight is left at 0.
        	Log.v(Global.LOG_TAG,"###### system_bar_height:"+getResources().getDimensionPixelSize(barResourceId));
        }

     // determine which app we are currently running
        marketURI = getResources().getString(R.string.market_upgrade_link);
        application_free_item = getResources().getBoolean(R.bool.application_free_item);
        
        // Runs during creation so iconUri is ready before any share action can run.
        initIcon();
        
        application_amazon = getResources().getBoolean(R.bool.application_amazon);
       	app_name=getResources().getString(R.string.app_name);
        marketLink=getResources().getString(R.string.market_link);
        pin=getResources().getString(R.string.pin);
       
        
        // Mode 0 is private to this app.
        history = getSharedPreferences("BubblePopGameScores", 0);
		historyEditor = history.edit();
		
		
		try
		{
			// The font file name comes from a string resource. On failure the error is logged and
			// text keeps the default typeface.
			mFont=Typeface.createFromAsset(getAssets(),getResources().getString(R.string.app_font));
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"no font:"+ ex.toString());		
		}
		
		// The sound manager must be initialised before sounds are loaded.
		SoundManager.initSounds(this);
		SoundManager.loadSounds();
		startMusic();
		
		// The splash layout must be in place before LoadResources is constructed, because its
		// constructor looks up progressBar1 and textView1 in this layout.
		setContentView(R.layout.splash);
		
		TextView textView = findViewById(R.id.textView1);
		try
		{
			textView.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"textView:"+ ex.toString());		
		}
		
		//preload resources before game start
		loadResources = new LoadResources(this);
		// Builds the engine off the UI thread. The game view is created later in onPostExecute.
		loadResources.execute();
    }
    
  
    protected void onSaveInstanceState(Bundle outState) {
      // Records a flag in the saved state bundle before the framework saves the view state.
      outState.putBoolean("AppStillRunning", true);
      super.onSaveInstanceState(outState);
    }
    
    @Override
	public void onStart() {
		Log.v(Global.LOG_TAG,"onStart");
		super.onStart(); // Always call the superclass method first
		//volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret=false;
		Log.v(Global.LOG_TAG,"Activity onKeyDown");
		if(bubbleView!=null)
		{
			// Only the first Back press goes to the game thread, not auto-repeats. If doKeyBack
			// returns true the key is consumed; otherwise the default Activity handling runs.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
			{
				 //Back key tap handler
				if(bubbleView.thread!=null && bubbleView.thread.doKeyBack())//true is back handled, false otherwise
				{
					Log.v(Global.LOG_TAG,"bubbleView.thread.doKeyBack()");
					ret=true;
				}
				else {
					ret= super.onKeyDown(keyCode, event);
				}
			}
			else {
				ret= super.onKeyDown(keyCode, event);
			}
		}
		else {
			ret= super.onKeyDown(keyCode, event);
		}

		return ret;
	}
    
    @Override
  	protected void onDestroy() {
      Log.v(Global.LOG_TAG, "onDestroy");
      // Releases the player before the activity is torn down.
      stopMusic();
      super.onDestroy();
  	}

    @Override
    protected void onResume() {
      Log.v(Global.LOG_TAG, "onResume");
      super.onResume();
      // The view exists only after loading completes, so there is nothing to resume while the
      // splash is showing.
      if(bubbleView!=null)bubbleView.resume();
    }
    
    // on pause this activity 
    @Override
    protected void onPause() {
      Log.v(Global.LOG_TAG, "onPause");
      super.onPause();
      // Pauses the game view first, then stops and releases the music player if it is playing.
      if(bubbleView!=null)bubbleView.pause();
      stopMusic();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Hold on to this
           super.onCreateOptionsMenu(menu);
           
       	try
    		{
           		// The MENU_ item ids must match the cases in onOptionsItemSelected. Upgrade is
           		// only offered when application_free_item is set.
           		menu.add(0, Global.MENU_TIPS, 0, R.string.menu_tips).setIcon(R.drawable.ic_menu_help);
           		menu.add(0, Global.MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_send);
           		if (application_free_item)menu.add(0, Global.MENU_UPGRADE, 0, R.string.menu_upgrade).setIcon(R.drawable.ic_menu_info_details);
           		menu.add(0, Global.MENU_EXIT, 0, R.string.menu_exit).setIcon(R.drawable.ic_menu_close_clear_cancel);
           } catch(Exception ex){
           	Log.e(Global.LOG_TAG,ex.toString() );
           }
        // Returning true makes the menu display.
        return true;
    }
    
  
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
    	switch(item.getItemId())
    	{
    		case Global.MENU_TIPS:
    			showTips(); 
    			break;
    		case Global.MENU_UPGRADE:
    			showUpgrade(); 
    			break;
    		case Global.MENU_EXIT:
    			finish(); 
    			break;
    		case Global.MENU_SHARE:
    			share(); 
    			break;
    	   
    	    }
    	// Returns false for every item, including the ones handled above.
    	return false;
    }
    
    
    /**
     * Writes the app icon to <backup location>/Pictures/Temp/icon.png for use as the share
     * attachment. iconUri is set even when writing failed. It must be set before initShareIntent
     * runs.
     */
    private void initIcon()
  	{
      	// Store the image to be used for sharing on the filesystem 
      	String extStorageDirectory=getBackupLocation();
      	
      	// Ensure the directory where the image will be stored exists
      	File tempDir = new File(extStorageDirectory + "/Pictures/Temp");
      	// The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream below
      	// throws FileNotFoundException, which is logged.
      	tempDir.mkdirs();
      	
      	Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
      	
      	File tempFile = new File(tempDir, "icon.png");
      	
      	try {
      		OutputStream outStream = new FileOutputStream(tempFile);
      		// PNG is lossless, so the quality value of 100 has no effect on the output.
      		iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
      		outStream.flush();
      		outStream.close();
      	} catch (FileNotFoundException e) {
      		Log.e(Global.LOG_TAG,"File not found:"+ e.toString());
      	} catch (IOException e) {
      		Log.e(Global.LOG_TAG,"IO Exception:"+ e.toString());
      	}
      	
      	// Set even if writing failed, so a share can reference a file that does not exist.
      	iconUri=Uri.fromFile(tempFile);
      		
      }
  		
  		/**
  		 * Picks a storage root pair by device model, checks /proc/mounts for a line naming the
  		 * second root, and compares free bytes on both roots. For example, 2 GB free on storage1
  		 * and 8 GB on a mounted storage2 gives storage2 + "/Download". Otherwise, including on any
  		 * exception, it returns storage1 + "/Download".
  		 */
  		public String getBackupLocation() 
  		{
  			String ret="";
  			
  			long size1,size2;
  			
  			String storage1="";
  			String storage2="";
  			
  		    boolean found_external=false;

  		    size1=0;
  		    size2=0;
  		
  			// The single | evaluates all three comparisons, but the result is the same as with ||.
  			// Listed models use fixed mount paths; all other devices compare the app's files
  			// directory with primary external storage.
  			if (Build.MODEL.equals("BNRV200")|Build.MODEL.equals("BNTV250")|Build.MODEL.equals("BNTV250A"))
  			{
  				storage1="/mnt/media";
  				storage2="/mnt/sdcard";
  			}
  			else
  			if(Build.MODEL.equals("BNTV600")|Build.MODEL.equals("BNTV400"))
  			{
  				storage1="/mnt/sdcard";
  				storage2="/mnt/ext_sdcard";
  			}
  			else 
  			{
  				storage1=getFilesDir().getAbsolutePath();
  				storage2=Environment.getExternalStorageDirectory().toString();
  			}

  				try 
  				{
  		            // Reading /proc/mounts confirms storage2 is mounted before StatFs is called on
  		            // it.
  		            FileInputStream fs = new FileInputStream ("/proc/mounts");
  		            DataInputStream in = new DataInputStream (fs);
  		            BufferedReader br = new BufferedReader(new InputStreamReader(in));
  		            String strLine;
  		            
  		            // Measured before the scan. If this throws, the catch leaves found_external
  		            // false, so the internal root is chosen.
  		            size1=getSize(storage1);
  		            Log.v(Global.LOG_TAG,"internal:"+ storage1+ "  size:"+ size1);
  		            
  		            Log.v(Global.LOG_TAG,"Seeking external:"+ storage2);
  		            
  		            // stop at the first mount entry naming the external storage
  		            while ((strLine = br.readLine()) != null)   
  		            {
  		            	// Plain substring match, so any mount line whose text contains the path
  		            	// counts.
  		            	if(strLine.indexOf(storage2)>=0)
  		            	{
  			            	size2=getSize(storage2);
  			            	Log.v(Global.LOG_TAG,"external:"+ storage2+ "  size:"+ size2);
  		            		found_external=true;
  		            		break;
  		            	}
  		            	
  		            }
  		            
  		          // Closing the outer stream also closes the FileInputStream it wraps.
  		          in.close();
  		          
  		        } 
  		    catch (Exception e) 
  		          {
  			        Log.v(Global.LOG_TAG,"/proc/mounts error: "+e.toString());
  		          }

  				//use the largest storage location if found
  				if(found_external&&(size2>size1))
  				{
  					Log.v(Global.LOG_TAG,"using external");
  					ret= storage2+ "/Download";
  				}
  				else 
  				{
  					Log.v(Global.LOG_TAG,"using internal");
  					ret= storage1+ "/Download";
  				}

  			return ret;
  			
  		}
  		
  		/**
  		 * Free bytes available to the app at path, computed as available blocks times block size.
  		 * Both are held as long, so 1,000,000 blocks × 4,096 bytes = 4,096,000,000 does not
  		 * overflow as int arithmetic would.
  		 */
  		public long getSize(String  path)
  	    {
  	        long total = 0;
  	        // Convert to StatFS
  	        StatFs stat = new StatFs(path);
  	        // Get the block size
  	        long blockSize = stat.getBlockSize();
  	        // Get the number of "available" blocks

  	        long availableBlocks = stat.getAvailableBlocks();
  	        // Free space in bytes
  	        total = availableBlocks * blockSize;
  	        
  	        return total;
  	}
  		

  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
  	    // First let the super class have a go
  		super.onActivityResult(requestCode,resultCode,imageReturnedIntent);
  		
  		// These codes match the startActivityForResult calls: 10 Facebook, 11 Twitter, 12 rate, 13
  		// Pinterest. The flag is set whatever resultCode is, so returning from the launched
  		// activity is enough. Other codes are ignored.
  		switch (requestCode) { 
  	    case 10:
  	    	historyEditor.putInt("facebookUnlock", 1);
  			historyEditor.commit();
  	        break; 
  	    case 11:
  	    	historyEditor.putInt("twitterUnlock", 1);
  			historyEditor.commit();
  	    	break; 
  	    case 12:
  	    	historyEditor.putInt("rateUnlock", 1);
  			historyEditor.commit();
  	    	break;     
  	    case 13:
  	    	historyEditor.putInt("pinUnlock", 1);
  			historyEditor.commit();	
  	    	break;     
  		}
  	}
  	
      public void share()
      {
       	Intent i=new Intent(Intent.ACTION_SEND);
       	i.setType("text/html");
       	i.putExtra(Intent.EXTRA_SUBJECT, app_name+"!");
       	// fromHtml turns the markup into styled text. marketLink serves both as the link target
       	// and as visible text.
       	i.putExtra(Intent.EXTRA_TEXT,Html.fromHtml("Hi,<br><br>Check out this cool app:&nbsp;&nbsp;<a href='"+marketLink+"'>"+ app_name+"</a> for Android!  You can find and download the app here: <a href='"+marketLink+"'>"+marketLink+"</a><br><br>Have a great day!"));
	
       	try {
       		// A failure to open the chooser is logged and otherwise ignored.
       		startActivity(Intent.createChooser(i, "Share This App"));
       	}catch (Exception ex) {
       		Log.e("ACTION_SEND", "Error: "+ ex.getMessage());
       	}
     	

      }
      
      public void shareFacebook()
      {
       	String leading_url="Great kids app! ";
      	String url1 = leading_url + marketLink;
       	// Web fallback that embeds url1 as the u parameter.
       	String sharerUrl="https://m.facebook.com/sharer.php?u="+url1;
      	
        // Returns true when no installed image/png sender matched "face", so the browser fallback
        // runs. It returns false after the chooser has started with request code 10.
        boolean flag=initShareIntent("face",10,"Cool Android App!",url1);
        
        if(flag)//not file share, must be web link
        {
        	Intent i=new Intent(Intent.ACTION_VIEW);
        	i.setData(Uri.parse(sharerUrl));
        	
        	startActivityForResult(i,10); 
        }
       }
      
      public void shareTwitter()
      {
       	String leading_url="Great kids app! ";
      	String url1 = leading_url + marketLink;
      	
        // Same contract as the Facebook case, matching "twi" and using request code 11.
        boolean flag=initShareIntent("twi",11,"Cool Android App!",url1);
        
        if(flag)//not file share, must be web link
        {
        	Intent i=new Intent();
        	i.putExtra(Intent.EXTRA_TEXT,  url1);
        	i.setAction(android.content.Intent.ACTION_VIEW);
        	i.setData(Uri.parse("https://mobile.twitter.com/"));
        	startActivityForResult(i,11); 
        }
       }
      
      public void pin()
      {
      	// The configured pin id is inserted into the landing path.
      	String google="http://www.pinterest.com/landing/?next=/pin/"+ pin +"/";
      	
       	try
           {
           	startActivityForResult(new Intent(Intent.ACTION_VIEW,Uri.parse(google)), 13); 
        	} catch (Exception ex) {
        		Log.e("ACTION_SEND", "Error: "+ ex.getMessage());
        	}     	
       }
      
      public void rate()
      {
       	try
           {
       		// With a Nook product id, opens the Nook shop details page; otherwise opens
       		// marketLink. Both branches use request code 12 so onActivityResult sets rateUnlock.
       		if ((nook_ean!=null) && (!nook_ean.equals("")))
       		{
	       		Intent i = new Intent();
	       		i.setAction("com.bn.sdk.shop.details");
	       		i.putExtra("product_details_ean", nook_ean);
	       		startActivityForResult(i, 12);
       		}
       		else
       		{
	       		startActivityForResult(new Intent(Intent.ACTION_VIEW,Uri.parse(marketLink)), 12); 
	        	}
            		} catch (Exception ex) {
            		Log.e("ACTION_SEND", "Error: "+ ex.getMessage());
            		}     	
       }
      			
  	/**
  	 * Finds the first activity accepting an image/png ACTION_SEND whose package or class name
  	 * contains type in lower case. It then launches a chooser restricted to that package, with
  	 * subject, text and iconUri attached. The return value is inverted: true means nothing was
  	 * launched and the caller should fall back, false means the chooser started with request code
  	 * id.
  	 */
  	private boolean initShareIntent(String type,int id, String subject, String text) {
  	    boolean found = false;
  	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
  	    share.setType("image/png");

  	    // gets the list of intents that can be loaded.
  	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
  	    if (!resInfo.isEmpty()){
  	    	
  	        for (ResolveInfo info : resInfo) {
  	            // Only the name is lowercased, so type must be passed in lower case to match.
  	            if (info.activityInfo.packageName.toLowerCase().contains(type) || 
  	                    info.activityInfo.name.toLowerCase().contains(type) ) {
  	               
  	                share.putExtra(Intent.EXTRA_SUBJECT,  subject);
  	                share.putExtra(Intent.EXTRA_TEXT,     text);
  	            	share.putExtra(Intent.EXTRA_STREAM,   iconUri);
  	                // setPackage limits the chooser to the matched app.
  	                share.setPackage(info.activityInfo.packageName);
  	                found = true;
  	                break;
  	            }
  	        }
  	        if (!found)
  	        { 
  	            // No match among the handlers, so the caller should use its fallback.
  	            return true;
  	        }

  	        startActivityForResult(Intent.createChooser(share, "Select"), id);          
  	    }
  	    else return true;
  	    return false;
  	}
    
  	/**
  	 * Inflates the bonus layout, applies the shared font to the title, body and button, and shows
  	 * it as a cancelable dialog.
  	 */
  	public void showBonus() 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	LayoutInflater factory = LayoutInflater.from(this);
    	View layout1 = factory.inflate(R.layout.bonus, null);

    	TextView textView = layout1.findViewById(R.id.bonus_title_text);
		try
		{
			textView.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"textView:"+ ex.toString());
		}
		
		TextView txt = layout1.findViewById(R.id.bonus_body_text);
		try
		{
			txt.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"txt:"+ ex.toString());
		}
		
		Button button = layout1.findViewById(R.id.BonusButton01);
		try
		{
			button.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"button:"+ ex.toString());
		}
		button.setOnClickListener(new Button.OnClickListener() {  
            public void onClick(View v) 
            {
            	// Reads the dialog field at click time. The field is assigned below before show,
            	// so this closes this dialog unless another has replaced it since.
            	dialog.cancel();
             }
        });

    	builder.setView(layout1);		      

    	dialog=builder.create();
        dialog.setCancelable(true);	

        dialog.show();

    }
  	
  	/**
  	 * Same pattern as showBonus with the tips layout. Its button cancels the dialog held in the
  	 * field.
  	 */
  	public void showTips() 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	
    	LayoutInflater factory = LayoutInflater.from(this);
        View layout1 = factory.inflate(R.layout.tips, null);
        
        TextView textView = layout1.findViewById(R.id.title_text);
		try
		{
			textView.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"textView:"+ ex.toString());
		}
		
		TextView txt = layout1.findViewById(R.id.body_text);
		try
		{
			txt.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"txt:"+ ex.toString());
		}
		
		Button button = layout1.findViewById(R.id.Button01);
		try
		{
			button.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"button:"+ ex.toString());
		}
		button.setOnClickListener(new Button.OnClickListener() {  
            public void onClick(View v) 
            {
            	dialog.cancel();
             }
        });
		
    	builder.setView(layout1);
    	dialog=builder.create();
        dialog.setCancelable(true);	

        dialog.show();

    }
  	

    /**
     * Upgrade dialog whose image button closes the dialog and then opens the Nook shop or
     * marketURI.
     */
    public void showUpgrade() 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	LayoutInflater factory = LayoutInflater.from(this);
        View layout1 = factory.inflate(R.layout.upgrade, null);

    	TextView textView = layout1.findViewById(R.id.upgrade_title_text);
		try
		{
			textView.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"textView:"+ ex.toString());
		}
		
		TextView txt = layout1.findViewById(R.id.upgrade_text);
		try
		{
			txt.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"txt:"+ ex.toString());
		}
		
		ImageButton button = layout1.findViewById(R.id.imageButton01);
		button.setOnClickListener(new Button.OnClickListener() {  
            public void onClick(View v) 
            {
            	dialog.cancel();
    	        
    	        if ((nook_ean!=null) && (!nook_ean.equals("")))
    	        {
    	        	Intent i = new Intent();
    	               i.setAction("com.bn.sdk.shop.details");
    	               i.putExtra("product_details_ean", nook_ean);
    	               startActivity(i);
    	        }
    	        else
    	        {
	    	        // With a null or empty marketURI the button only closes the dialog.
	    	        if (marketURI != null) 
	    	        {
	    	        	if (!marketURI.equalsIgnoreCase("")) 
	    	        	{
	    	                 Intent intent = new Intent(Intent.ACTION_VIEW);
	    	                 intent.setData(Uri.parse(marketURI));
	    	                 startActivity(intent);
	    	        	}
	    	        }
             	}
    	     }
        });

    	builder.setView(layout1);	      

    	dialog=builder.create();
        dialog.setCancelable(true);	

        dialog.show();
        
    }

    /**
     * Counts launches and records the first launch time. It shows the rate dialog once the count
     * reaches LAUNCHES_UNTIL_PROMPT and DAYS_UNTIL_PROMPT days have passed. For example, with 3
     * days the wait is 3 × 86,400,000 = 259,200,000 ms after the first launch. It does nothing
     * once "dontshowagain" is set.
     */
    public void appLaunched() 
    {
		if (history.getBoolean("dontshowagain", false)) { 
			return;
		}

		long launch_count = history.getLong("launch_count", 0);
		launch_count++;
		historyEditor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = history.getLong("date_firstlaunch", 0);

		// 0 means no first launch has been stored yet, so this launch becomes the first.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			historyEditor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= Global.LAUNCHES_UNTIL_PROMPT) 
		{ 
			if (System.currentTimeMillis() >= date_firstLaunch +
					(Global.DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
						showRateDialog();
					}
		}

		// One commit stores both the new count and the first launch time, if that was just set.
		historyEditor.commit();
	}
    
    /**
     * Builds the rate prompt with three buttons. "Rate" and "No, thanks" set "dontshowagain", so
     * appLaunched stops counting and prompting. "Remind me later" stores nothing, so the
     * thresholds stay met and the prompt returns on the next counted launch.
     */
    public void showRateDialog() 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	LayoutInflater factory = LayoutInflater.from(this);
        View layout1 = factory.inflate(R.layout.rate, null);

    	TextView textView = layout1.findViewById(R.id.rate_title_text);
    	textView.setText("Rate "+ app_name + "!");
		try
		{
			textView.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"textView:"+ ex.toString());
		}
		
		TextView txt = layout1.findViewById(R.id.rate_body_text);
		txt.setText("If you enjoy using " + app_name  + ", please take a moment to rate it. Thanks for your support!");
		try
		{
			txt.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"txt:"+ ex.toString());
		}
		
		
	   	Button b1 = layout1.findViewById(R.id.RateButton01);
		try
		{
			b1.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"button:"+ ex.toString());
		}
		
		b1.setText("Rate "+ app_name);

		b1.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				if (historyEditor != null) {
					historyEditor.putBoolean("dontshowagain", true);
					historyEditor.commit();
				}
				// Opens the store page and then closes the dialog.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(marketLink)));
				dialog.dismiss();
			}
		});
		
		Button b2 = layout1.findViewById(R.id.RateButton02);
		try
		{
			b2.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"button:"+ ex.toString());
		}
		
		b2.setText("Remind me later");

		b2.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button b3 = layout1.findViewById(R.id.RateButton03);
		try
		{
			b3.setTypeface(mFont);
		}
		catch(Exception ex)
		{
			Log.e(Global.LOG_TAG,"button:"+ ex.toString());
		}
		
		b3.setText("No, thanks");

		b3.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				if (historyEditor != null) {
					historyEditor.putBoolean("dontshowagain", true);
					historyEditor.commit();
				}
				dialog.dismiss();
			}
		});

    	builder.setView(layout1);	      

    	dialog=builder.create();
        dialog.setCancelable(true);	

        dialog.show();        
        
    }
    

    /**
     * Creates a player for one of two tracks, starts it from the beginning once prepared, and
     * marks music as started. musicStarted is set before creation, so later calls do nothing until
     * stopMusic clears it.
     */
    public void startMusic()
    {
    	if(musicStarted==false)
    	{
    		musicStarted=true;
    		try
    		{
    			Random r = new Random();
    			// nextInt(100) yields 0–99, so values 0–49 pick the first track and 50–99 the
    			// second, an even split.
    			int n=r.nextInt(100);
    			if(n<50)
    				mMediaPlayer = MediaPlayer.create(this, R.raw.music);
    			else 
    				mMediaPlayer = MediaPlayer.create(this, R.raw.music2);
    			mMediaPlayer.setVolume(100.0f, 100.0f);
    			mMediaPlayer
    			.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

    				public void onPrepared(MediaPlayer mp) {
    					mMediaPlayer.seekTo(0);
    					mMediaPlayer.start();
    				}
    			});
    		}
    		catch (IllegalStateException e)
    		{
    		}
    	}
    }
    
    /**
     * Stops and releases the player only if it is currently playing. Otherwise the player and the
     * musicStarted flag are left as they are.
     */
    public void stopMusic()
    {
    	if(musicStarted==true)
    	{
    		try{
    			if(mMediaPlayer.isPlaying())
    			{
    				mMediaPlayer.stop();
    				mMediaPlayer.release();
    				musicStarted=false;
    			}
    		}catch (IllegalStateException e)
    		{
    		}
    	}
    }
    
    
    public LoadResources loadResources;
    /**
     * Background loader that builds the game engine while the splash screen shows progress. When
     * done, it switches the activity to the game view.
     */
    public class LoadResources extends AsyncTask<Object, Integer, Object>
	{
		private Context context;
		private ProgressBar bar;
		private TextView textView;
		private CharSequence msg;
		private Progress progress;
		
		/**
		 * Wraps the task's protected publishProgress so the engine's Init can report progress
		 * through a plain object.
		 */
		public class Progress
		{
			public Progress(LoadResources task)
			{
				this.task = task;
			}
			
			public void publish(int val)
			{
				task.publishProgress(val);
			}
			private LoadResources task;
		}
		
		public LoadResources(Context context)
		{
			this.context = context;
			progress = new Progress(this);
			dialog = new ProgressDialog(this.context);
			bar = findViewById(R.id.progressBar1);
			textView = findViewById(R.id.textView1);
			// Captures the splash text once so each update rebuilds it from the original. For
			// example, text "X" with progress 42 shows "X42%" instead of growing with every
			// update.
			msg = textView.getText();
		}
		
		protected void onPreExecute()
		{
			bar.setProgress(0);
		}
		
		protected void onProgressUpdate(Integer... progress)
		{
			bar.setProgress(progress[0]);
			textView.setText(msg + progress[0].toString() + "%");
			super.onProgressUpdate(progress);
		}
		
		/**
		 * Runs on a worker thread. The engine is assigned to the activity's gEngine field before
		 * Init fills it.
		 */
		protected Object doInBackground(Object... args)
		{
			// init game engine
			gEngine=new BubblePopGameEngine(context);
			gEngine.Init(context.getResources(),progress);
			return null;
		}
		
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
	    	// init the view
	    	// call our custom surface view
	        bubbleView=new BubblePopView(BubblePopABCActivity.this, barHeight);
	        // Runs on the UI thread after loading and replaces the splash layout with the game's
	        // surface view.
	        setContentView(bubbleView);
	        
	        // Launch counting and the possible rate prompt happen only once the game view is
	        // showing.
	        appLaunched();
		}
		
	}

}
