/*
 * Runs a bubble-popping word game on an Android canvas, from resource loading through menus, play
 * and scoring. Init loads strings, images, game lists, photos, shapes and speech, and initCanvas
 * sizes fonts, the wand and layout once canvasW and canvasH are set. One pool of Bubble objects
 * serves four screens: showGames and showLevels lay out grids, resetSymbols, addGame and
 * setBubbleText fill a level, and showScore lays out stars and buttons. Update runs each frame,
 * applying touches recorded by touch and keyBack and switching screens, and Draw paints the
 * result. Bubbles only launch after waitForBlow, started by a timer callback, hears a blow or a
 * touch stands in for one.
 */
package com.GarvaVex.BubblePopLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BubblePopGameEngine {
	
	/* Variables */
	private Resources resourcesMain;
	/**
	 * Set by the constructor's cast; menus, sharing, music and upgrade prompts all go through this
	 * activity, mostly via runOnUiThread because Update does not run on the UI thread.
	 */
	private BubblePopABCActivity mContext;
	/**
	 * App-wide font read in Init from the asset named by R.string.app_font; if loading throws, it
	 * keeps its previous value and is handed to the Paints as it is.
	 */
	private static Typeface mFace;
    /**
     * One entry per game, filled in loadGames; a null entry makes Init give that game's three text
     * paints Typeface.DEFAULT_BOLD instead.
     */
    private static Typeface[] gameFonts;
	/**
	 * Each of these flags is reset in Init; tipsShown and bonusShown stop a one-time dialog
	 * repeating in this run, while the unlock flags are re-read from preferences in showGames.
	 */
	private boolean tipsShown = false;
	private boolean twitterUnlock = false;
	private boolean facebookUnlock = false;
	private boolean rateUnlock = false;
	private boolean pinUnlock = false;
	private boolean bonusShown = false;

    /**
     * Stream id of the looping tally sound started in showScore when there is a time bonus; 0
     * means nothing is looping, and keyBack, icon drops and the end of the count-up all stop it.
     */
    public int pinballId;

	/**
	 * Preferences named "BubblePopGameScores": "a<game>,<level>" holds stars, "b<game>,<level>"
	 * holds the high score, and tipsShown, bonusShown and the unlock keys hold 1 once set.
	 */
	private SharedPreferences history;
	private SharedPreferences.Editor historyEditor;

	private String appName;
	private String chooseGame;
	private String chooseLevel;
	private String copyright;
	
	private String scoreTimeBonus;
	private String scoreNewHigh;
	private String scoreHigh;

	/**
	 * Each shapes entry is a comma-separated list of x,y pairs where a 0,0 pair ends one sub-path;
	 * shape is the scratch array that split fills while initShapes parses.
	 */
	private String[] shapes;
	private String[] shape;
	
	private Drawable mBubbleImage;
	private Drawable mSoapImage;
	private Drawable mWandImage;
    
	/**
	 * Indexed by Bubble.imageId for shape bubbles; gameOffsets gives each shape game's first
	 * index, and the first entry is copied again as mStarImage.
	 */
	private ShapeDrawable[] mShapeImages;
	private ShapeDrawable mStarImage;

    /**
     * Indexed by Bubble.icon: 0 lock, 1 home, 2 menu, 3 replay, 4 next, 5 left, 6 right, 9 send,
     * 10 and 11 social, 12 star, 13 pin; entries 7 and 8 are loaded but Update never acts on those
     * values.
     */
    private Drawable[] icons = new Drawable[14];

	private Path mPath;
	private Rect bounds;

	/**
	 * Recording settings used by waitForBlow; the sample rate is taken from the system output
	 * stream so the recorder matches the device's native rate.
	 */
	private int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
	private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Each microphone read takes 256 samples; only the first blockSizeHalf entries of the
	 * processed block feed the loudness average.
	 */
	private int blockSize = 256;
	private int blockSizeHalf = blockSize / 2;
	
	/**
	 * Created once for blockSize, so it and the buffer arrays must stay the same length as
	 * blockSize.
	 */
	private RealDoubleFFT transformer = new RealDoubleFFT(blockSize);
	private double threshold = Global.BLOW_THRESHOLD;
	/**
	 * Raw 16-bit samples from one read; toTransform holds the same samples scaled by 1/32768 into
	 * roughly -1..1 before transformer.ft runs on it.
	 */
	short[] buffer = new short[blockSize];
	double[] toTransform = new double[blockSize];
	private int bufferSize;
	private int bufferReadResult;
	private double average;
	/**
	 * A new recorder is created and released on every waitForBlow call.
	 */
	public AudioRecord audioRecord;

	/**
	 * True while waitForBlow is listening, or while a failed recorder leaves it waiting for a
	 * touch; touch and keyBack clear it and set wandBlow so Update can launch bubbles.
	 */
	public boolean waitingForBlow;
	/**
	 * One-shot signal: Update clears it on the next frame and latches wandBlown instead.
	 */
	public boolean wandBlow;

	/**
	 * Set from outside before initCanvas runs; nearly every size and position is derived from
	 * these two values.
	 */
	public int canvasW;
	public int canvasH;

	/**
	 * scaleSize is canvasW / 480, so a 720-pixel-wide canvas gives 1.5; scaleSpeed is densityDpi /
	 * 240 and multiplies every bubble velocity.
	 */
	private float scaleSize;
	private float scaleSpeed;

	private float dScale;
	private boolean backgroundTouch;

	/**
	 * Wand size in pixels after scaling; leftWand and rightWand centre it horizontally on the
	 * canvas.
	 */
	private int wandW;
	private int wandH;
	private int leftWand;
	private int rightWand;
	private int soapCenterY;
	private int topWand;
	private int bottomWand;
	/**
	 * Vertical offset of the wand from its raised position: ymaxWand (the wand height) puts its
	 * top at the canvas bottom, and 0 shows it fully with its bottom on the bottom edge.
	 */
	private int yWand;
	private int ymaxWand;
	/**
	 * dyWand is the wand's speed and ayWand its acceleration; ayWand -2 pulls it up the screen, +2
	 * lets it fall back down.
	 */
	private int dyWand;
	private int ayWand;
	
	/**
	 * Always scaled to the full canvas size by changeBackground, so Draw can blit it at 0,0.
	 */
	private Bitmap mBackgroundImage;
	/**
	 * Stays true until initCanvas has laid out the wand.
	 */
	public boolean initWand = true;
	private int icon;
	
	private float xTouch;
	private float yTouch;
	private float dxTouch;
	private float dyTouch;
	private float border;
	private int buttonY;
	
	/**
	 * Number of visible bubbles; in play, reaching 0 after a drop ends the level and opens the
	 * score screen.
	 */
	private int bubbleCount;
	/**
	 * Shared pool for every screen; only slots below maxBubbles are updated, hit-tested and drawn.
	 */
	private Bubble[] mBubbles = new Bubble[Global.MAX_BUBBLES];
	/**
	 * Scratch reference reused by every loop, so after any method returns it points at the last
	 * bubble that method touched.
	 */
	private Bubble bubble;
	private Bubble bubble2;

    private float gameTitleX;
    private float gameTitleY;
    private float gameChooseY;
    private float copyY;

    /**
     * Debounce counter: touch sets it to Global.TOUCH_BOUNCE, Update hit-tests only on that exact
     * value and then counts down, and touch ignores new input until it is back to 0.
     */
    private int newTouch;
    /**
     * Set to 1 by keyBack and consumed by the next Update, so screen changes happen on the game
     * thread.
     */
    private int newKeyBack;
    /**
     * Frames to wait before the next bubble leaves the wand; each launch re-rolls it to 1..10.
     */
    private int bubbleCountDown;

    private Paint leftPaint;
    private Paint rightPaint;
    private Paint scorePaint;
    private Paint bonusPaint;
    private Paint copyPaint;
    private Paint titlePaint;

    /**
     * One paint of each colour per game, all sized in initCanvas from that game's longest text, so
     * the index is a game id.
     */
    private Paint[] yellowPaint;
	private Paint[] redPaint;
	private Paint[] greenPaint;
	/**
	 * Per-game downward offset added to a bubble's y when drawing text, so glyphs sit centred on
	 * the bubble rather than above it.
	 */
	private int[] fontHalfAscent;
	private int fontSize;

	/**
	 * maxBubbles is how many pool slots are in use; maxSymbols caps how many entries addGame
	 * stores in symbols[].
	 */
	private int maxBubbles;
	private int maxSymbols;
	/**
	 * symbolCount is the number of live entries at the front of symbols[], grown by addGame and
	 * shrunk by setBubbleText; symbolTotal counts every entry addGame walked, stored or not.
	 */
	private int symbolCount;
	private int symbolTotal;
    /**
     * These loop counters are fields shared by every method but waitForBlow, which runs on the
     * speech timer's thread and keeps its own. When a loop over one of them calls a method that
     * loops on the same counter, the caller continues from the callee's final value.
     */
    private int i, j, k, iMax, jMax;

    // Score variables
    private boolean showingScore;
    public boolean showingGames;
    public boolean showingLevels;
    /**
     * Per-game flags from the game's type string: image games draw photos and shape games draw
     * paths instead of text.
     */
    private boolean[] gamePhotos;
    private boolean[] gameShapes;
    public boolean gameSelected;
    public boolean levelSelected;
    public boolean iconSelected;
    public boolean answerSelected;
    private boolean wandBlown;
    public boolean wandMoving;
    private boolean countingDown;
    private boolean emitBubbles;
    private boolean showSoap;
    private boolean applause;
    /**
     * answerId is the pool index of the bubble the child must touch now; answers[0..answerCount)
     * holds the bubble indices not yet asked.
     */
    private int answerId;
    private int answerCount;
    private int[] answers = new int[Global.MAX_GAME_BUBBLES];
    private String answerText;
	private int correct;
	private int wrongCount;
	/**
	 * Indexed by SymbolInfo.id, so it is sized max_list_length in loadGames to cover any id
	 * addGame can hand out.
	 */
	private int[] wrongTotals;
	public long timeStart;
	public long timeSplit;
	public long timeElapsed;
	/**
	 * Nanoseconds subtracted from elapsed time when the clock text is computed; this class only
	 * ever resets it to 0.
	 */
	public long timePaused;
	private int timeSeconds;
	/**
	 * Points added for finishing fast; showScore computes it and bonusScore is its display text.
	 */
	private int timeBonus;
	private String timeTotal;
	private String bonusScore;
	private String highScoreText;
	private String gameIdLevel;
	private int dScore;

	private float xScore;
	private float xScoreText;
	private float xLevel;
	private float xLevelN;
	private float xTime;
	private float xTimeText;
	private float yLevel;

    private float bigScoreX;
    private float levelY;
    private float bigScoreY;
    private float bonusY;
    private float highY;

    /**
     * stars is 0..3 from the share of correct touches; bigScore is the level score plus time bonus
     * that the score screen counts up to.
     */
    private int stars;
    private int bigScore;
    private int score;
    private int highScore;

    // Game spec/info
	private String gameText2;
    /**
     * games is a flat list with five entries per game: name, type, speech list, text list, and a
     * "lock|font" string.
     */
    private String[] gameNames;
    private String[] games;
    private String[] games2;
    private String[] gameTypes;
    /**
     * gameSpeech and gameText hold each game's resource arrays; gameText is null for games whose
     * text list name is empty.
     */
    private String[][] gameSpeech;
    private String[][] gameText;
    /**
     * gameLevelMax is the entry count addGame returned for the current game, so levels run from 1
     * to gameLevelMax - 1; historyLevelMax is the first level with no stored score.
     */
    private int gameLevelMax;
    private int historyLevelMax;
    private int gameLevelCurrent;
    private int gameId;
    private int gameCount;
    private int gameIndex;
    private int gamePage;
    private int levelPage;
    /**
     * gameLocks holds the number before "|" in each game's fifth field; gameOffsets holds the
     * game's first index into mPhotos or into shapes.
     */
    private int[] gameLocks;
    private int[] gameOffsets;
    /**
     * Indexed by level number, these are refreshed by loadScores, and scoreHistory is also updated
     * by saveScore.
     */
    private int[] scoreHistory;
    private int[] starHistory;
    /**
     * Largest of gameCount and every speech list length, which is the size of symbols[] and the
     * history arrays.
     */
    private int max_list_length;

    // Shapes
	private int imgWH2;
	private int imgX;

	/**
	 * Side length of one level star; starDX shifts the first star left so a row of three is
	 * centred under the bubble.
	 */
	private int starWH;
	private int starDX;
	private int starL;
	private int starT;
	private int starR;
	private int starB;
	private int starCnt;
	
	/**
	 * Prompt spoken before the target word; showLevels resets it to touchMsgDefault or to the
	 * game's own prompt.
	 */
	private String touchMsg;
	private String touchMsgDefault;

	/**
	 * Replaced in loadPhotosShapesSounds by an array sized to the total number of image entries
	 * over all image games.
	 */
	private PhotoInfo[] mPhotos = new PhotoInfo[120];
	private PhotoInfo photo;
	public int photoCount;
    public int count;
    /**
     * Filled by addGame for the current screen; after setBubbleText only the first symbolCount
     * entries are still unplaced.
     */
    private SymbolInfo[] symbols;
	
	/**
	 * A java.util.Timer runs its tasks one at a time on a single thread, so while waitForBlow
	 * blocks inside an UtteranceTask, other scheduled speech waits.
	 */
	private Timer speechTimer;
	private Random rand = new Random();
	
	private int dpi;
	
	/* Classes */
	private class SpeechTask extends TimerTask {
		private String speak;
		
		public SpeechTask(String s) {
			speak = s;
		}
		
		@Override
		public void run() {
	    	SoundManager.playSpeech(speak, 1f);
		}
	}
	
	/**
	 * Calls onUtteranceCompleted on the timer thread when it fires, which say(String, String)
	 * schedules one second after starting a phrase.
	 */
	private class UtteranceTask extends TimerTask {
		private String id;
		
		public UtteranceTask(String s) {
			id = s;
		}
		
		@Override
		public void run() {
			onUtteranceCompleted(id);
		}
	}
	
	/**
	 * One playable entry: speech and speak come from the game's speech list, text from its text
	 * list, levelText labels the level bubble, and imageId points into mPhotos or mShapeImages.
	 */
	private class SymbolInfo {
		public String text;
		public String speech;
		public String speak;
        public String levelText;
		public int id;
		public int imageId;
		public boolean shape;
        public boolean photo;
	
		public SymbolInfo(String speech, String text, int id, boolean shape, boolean photo, int imageId, String speak, String levelText) {
			this.text = text;
			this.speech = speech;
			this.speak = speak;
            this.levelText = levelText;
			this.id = id;
			this.shape = shape;
            this.photo = photo;
			this.imageId = imageId;
		}
	}
	
	/**
	 * Holds a photo with its size; the constructor uses intrinsic pixels, and initCanvas later
	 * rescales w, h and the halves by dScale * scaleSize.
	 */
	private class PhotoInfo {
		public Drawable photo;
		public float w;
		public float h;
		public float halfW;
		public float halfH;
	
		public PhotoInfo(Drawable p) {
			photo = p;
			w = p.getIntrinsicWidth();
			h = p.getIntrinsicHeight();
			halfW = w / 2.0f;
			halfH = h / 2.0f;
		}
	}
	
	/**
	 * Bounding box of one shape's points, started at min 1000 and max 0, so point coordinates are
	 * taken to lie within 0..1000.
	 */
	private class StateShapeInfo {
		public int xMin = 1000;
		public int yMin = 1000;
		public int xMax = 0;
		public int yMax = 0;
		public int w;
		public int h;
		
		public StateShapeInfo() {
		}
		
		/**
		 * Sizes are inclusive: xMin 10 and xMax 20 give w = 11.
		 */
		public void RefreshWH() {
			w = xMax - xMin + 1;
			h = yMax - yMin + 1;
		}
	}
	
	/* Constructor */
	public BubblePopGameEngine(Context context) {
		// The context must be a BubblePopABCActivity, otherwise this cast throws
		// ClassCastException.
		mContext = (BubblePopABCActivity) context;
	}
	
	/* Initialize game engine */
	public void Init(Resources r, BubblePopABCActivity.LoadResources.Progress progress) {
		progress.publish(0);
		resourcesMain = r;
		try {
			mFace = Typeface.createFromAsset(mContext.getAssets(), resourcesMain.getString(R.string.app_font));
		} catch (Exception e) {
			Log.e(Global.LOG_TAG, e.toString());
		}
		
		// Initial setup
		backgroundTouch = false;
		waitingForBlow = false;
		
		wandBlown = false;
		showSoap = false; // don't show soap
		wandBlow = false; // wand not blown
		
		gameId = 0;
		gameLevelCurrent = 1;
		levelPage = 0;
		gamePage = 0;
		bubbleCount = 0;
		iMax = 0;
		
		countingDown = false;
		emitBubbles = false;
		showingScore = false;
		
		newTouch = 0;
		newKeyBack = 0;
		backgroundTouch = false;
		waitingForBlow = false;
		applause = false;
		
		bubbleCount = 0;
		score = 0;
		dScore = 0;

        bubbleCountDown = 10;
		
		// Load prefs
		tipsShown = false;
		twitterUnlock = false;
		facebookUnlock = false;
		rateUnlock = false;
		pinUnlock = false;
		bonusShown = false;
		// Scores and one-time flags persist here across launches.
		history = mContext.getSharedPreferences("BubblePopGameScores", Context.MODE_PRIVATE);
		
		// Get strings
		appName = resourcesMain.getString(R.string.app_name);
		chooseGame = resourcesMain.getString(R.string.choose_game);
		chooseLevel = resourcesMain.getString(R.string.choose_level);
		copyright = resourcesMain.getString(R.string.copyright);
		
		scoreTimeBonus = resourcesMain.getString(R.string.score_time_bonus);
		scoreNewHigh = resourcesMain.getString(R.string.score_new_high);
		scoreHigh = resourcesMain.getString(R.string.score_high);
		
		// Load images
		mBubbleImage = resourcesMain.getDrawable(R.drawable.bubble50);
		mSoapImage = resourcesMain.getDrawable(R.drawable.bubble50);
		mWandImage = resourcesMain.getDrawable(R.drawable.wand_orange50);

		icons[0] = resourcesMain.getDrawable(R.drawable.ic_lock);
		icons[1] = resourcesMain.getDrawable(R.drawable.ic_home);
		icons[2] = resourcesMain.getDrawable(R.drawable.ic_menu);
		icons[3] = resourcesMain.getDrawable(R.drawable.ic_replay);
		icons[4] = resourcesMain.getDrawable(R.drawable.ic_next);
		icons[5] = resourcesMain.getDrawable(R.drawable.ic_left);
		icons[6] = resourcesMain.getDrawable(R.drawable.ic_right);
		icons[7] = resourcesMain.getDrawable(R.drawable.ic_mute);
		icons[8] = resourcesMain.getDrawable(R.drawable.ic_sound);
		icons[9] = resourcesMain.getDrawable(R.drawable.ic_send);

        icons[10] = resourcesMain.getDrawable(R.drawable.ic_fbook);
        icons[11] = resourcesMain.getDrawable(R.drawable.ic_twitter);
		icons[12] = resourcesMain.getDrawable(R.drawable.ic_star);
		icons[13] = resourcesMain.getDrawable(R.drawable.ic_pin);

		// The trailing space separates the prompt from the word appended in sayTouchSpeakOrSound.
		touchMsg = touchMsgDefault = resourcesMain.getString(R.string.touch_message) + " ";
		// Screen density, used by initShapes to size shape paths and by initCanvas for scaleSpeed.
		dpi = mContext.dm.densityDpi;
		
		progress.publish(1);
		loadGames();
		progress.publish(2);
        // Reports progress from 3 to 98 while loading, so the bar moves per game.
        loadPhotosShapesSounds(progress, 3, 98);
		progress.publish(99);
        // Must exist before any say call, since both say methods may schedule tasks on it.
        speechTimer = new Timer();
		
		// Initialize speech bubbles
		initShapes();
		// The bubbles get their image and scale only later, in initCanvas, once the canvas size is
		// known.
		for (i = 0; i < Global.MAX_BUBBLES; i++) {
			mBubbles[i] = new Bubble();
		}
		
		yellowPaint = new Paint[gameCount];
		redPaint = new Paint[gameCount];
		greenPaint = new Paint[gameCount];
		fontHalfAscent = new int[gameCount];
		
		for (i = 0; i < gameCount; i++) {
			yellowPaint[i] = new Paint();
			yellowPaint[i].setAntiAlias(true);
			yellowPaint[i].setColor(0xFFFFFF00);
			yellowPaint[i].setTextAlign(Paint.Align.CENTER);
			yellowPaint[i].setShadowLayer(3, 0, 0, Color.BLACK);
			
			redPaint[i] = new Paint();
			redPaint[i].setAntiAlias(true);
			redPaint[i].setColor(0xFFFF0000);
			redPaint[i].setTextAlign(Paint.Align.CENTER);
			redPaint[i].setShadowLayer(3, 0, 0, Color.BLACK);
			
			greenPaint[i] = new Paint();
			greenPaint[i].setAntiAlias(true);
			greenPaint[i].setColor(0xFF00FF00);
			greenPaint[i].setTextAlign(Paint.Align.CENTER);
			greenPaint[i].setShadowLayer(3, 0, 0, Color.BLACK);
            // A game whose font failed to load or names none gets bold system text.
            if (gameFonts[i] == null) {
                yellowPaint[i].setTypeface(Typeface.DEFAULT_BOLD);
                redPaint[i].setTypeface(Typeface.DEFAULT_BOLD);
                greenPaint[i].setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                yellowPaint[i].setTypeface(gameFonts[i]);
                redPaint[i].setTypeface(gameFonts[i]);
                greenPaint[i].setTypeface(gameFonts[i]);
            }
		}
		
		leftPaint = new Paint();
		leftPaint.setAntiAlias(true);
		leftPaint.setColor(0xFFFFFFFF);
		leftPaint.setTextAlign(Paint.Align.LEFT);
		leftPaint.setTypeface(mFace);
		leftPaint.setShadowLayer(3, 0, 0, Color.BLACK);
		
		rightPaint = new Paint();
		rightPaint.setAntiAlias(true);
		rightPaint.setColor(0xFFFFFFFF);
		rightPaint.setTextAlign(Paint.Align.RIGHT);
		rightPaint.setTypeface(mFace);
		rightPaint.setShadowLayer(3, 0, 0, Color.BLACK);
		
		scorePaint = new Paint();
		scorePaint.setAntiAlias(true);
		scorePaint.setColor(0xFFFFFFFF);
		scorePaint.setTextAlign(Paint.Align.CENTER);
		scorePaint.setTypeface(mFace);
		scorePaint.setShadowLayer(3, 0, 0, Color.BLACK);
		
		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setColor(0xFFFFFFFF);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTypeface(mFace);
		titlePaint.setShadowLayer(3, 0, 0, Color.BLACK);
		
		bonusPaint = new Paint();
		bonusPaint.setAntiAlias(true);
		bonusPaint.setColor(0xFFFFFFFF);
		bonusPaint.setTextAlign(Paint.Align.CENTER);
		bonusPaint.setTypeface(mFace);
		bonusPaint.setShadowLayer(3, 0, 0, Color.BLACK);
		
		copyPaint = new Paint();
		copyPaint.setAntiAlias(true);
		copyPaint.setColor(0xFFFFFFFF);
		copyPaint.setTextAlign(Paint.Align.CENTER);
		copyPaint.setTypeface(mFace);
		copyPaint.setShadowLayer(3, 0, 0, Color.BLACK);
		
		progress.publish(100);
	}
	
	/* Initialize canvas when it's ready */
	void initCanvas() {
		// Designed for a 480-pixel-wide canvas; all layout scales by this ratio.
		scaleSize = 1.0f * canvasW / 480.0f;
		
		// Calculate scaling for all balloons:
		for (i = 0; i < Global.MAX_BUBBLES; i++) {
			mBubbles[i].init(mBubbleImage, scaleSize);
		}

		// Some variables are referenced off the first balloon!
		border = 10.0f * canvasW / 320;
		dScale = mBubbles[0].dScale;
		// A 480 dpi screen gives 2.0, so bubbles move twice as many pixels per frame.
		scaleSpeed = 1.0f * dpi / 240.0f;
		
		// Half the side of the square an icon is drawn into, centred on its bubble.
		imgWH2 = (int)(24.0f * dScale * scaleSize);
		starWH = (int)(25.0f * scaleSize);
		// With starWH 25, starDX is -37 in integer maths, so three stars span from 37 left to 38
		// right of centre.
		starDX = -3 * starWH / 2;

		// Photos are rescaled with the same factors as the bubbles so pictures keep their size
		// relative to the bubble.
		for (i = 0; i < photoCount; i++) {
			mPhotos[i].w = mPhotos[i].photo.getIntrinsicWidth() * dScale * scaleSize;
			mPhotos[i].h = mPhotos[i].photo.getIntrinsicHeight() * dScale * scaleSize;
			mPhotos[i].halfW = mPhotos[i].w / 2.0f;
			mPhotos[i].halfH = mPhotos[i].h / 2.0f;
		}
		
		// Each font search grows the size until the first size that breaks a limit, then steps
		// back one, keeping the largest size that fits; if size 1 already breaks, the size becomes
		// 0.
		for (fontSize = 1; fontSize < 100; fontSize++) {
			rightPaint.setTextSize(fontSize);
			if (-rightPaint.ascent() > mBubbles[0].qH
					|| rightPaint.measureText(chooseLevel) > (canvasW / 2)
					|| rightPaint.measureText("0000000000000000000000000000000000") > canvasW) {
				fontSize--;
				rightPaint.setTextSize(fontSize);
				leftPaint.setTextSize(fontSize);
				bonusPaint.setTextSize(fontSize);
				break;
			}
		}
		
		for (fontSize = 1; fontSize < 100; fontSize++) {
			scorePaint.setTextSize(fontSize);
			if (-scorePaint.ascent() > mBubbles[0].height) {
				fontSize--;
				scorePaint.setTextSize(fontSize);
				break;
			}
		}
		
		int total = 0;
		for (i = 0; i < gameCount; i++) {
			// Only symbol games with a text list get sized text; the entry with the most
			// characters, not the widest one, sets the size for the whole game.
			if (gameTypes[i].equalsIgnoreCase("symbol") && gameText[i] != null) {
				String textMax = "";
				total += gameText[i].length;
				for (int j = 0; j < gameText[i].length; j++) {
					// Text entries may carry extra parts after "|"; only the part before it is
					// displayed.
					String text = gameText[i][j].split("[|]")[0];
					if (text.length() > textMax.length()) {
						textMax = text;
					}
				}
				for (fontSize = 1; fontSize < 300; fontSize++) {
					yellowPaint[i].setTextSize(fontSize);
					if (-yellowPaint[i].ascent() > mBubbles[0].halfH
							|| yellowPaint[i].measureText(textMax) > mBubbles[0].height) {
						fontSize--;
						yellowPaint[i].setTextSize(fontSize);
						redPaint[i].setTextSize(fontSize);
						greenPaint[i].setTextSize(fontSize);
						// An ascent of 30 pixels gives (30 - 6) / 2 = 12, so text is drawn 12
						// pixels below the bubble's centre.
						fontHalfAscent[i] = (int)((-yellowPaint[i].ascent() - 6.0f) / 2.0f);
						break;
					}
				}
			}
		}
		
		for (fontSize = 1; fontSize < 100; fontSize++) {
			titlePaint.setTextSize(fontSize);
			if (titlePaint.measureText(appName) > (canvasW - 4.0f * border)) {
				fontSize--;
				titlePaint.setTextSize(fontSize);
				break;
			}
		}
		
		for (fontSize = 1; fontSize < 100; fontSize++) {
			copyPaint.setTextSize(fontSize);
			if (copyPaint.measureText(copyright) > (canvasW - 2.0f * border)) {
				fontSize--;
				copyPaint.setTextSize(fontSize);
				break;
			}
		}
		
		// Example: canvasH 800, wandH 200 and wandW 100 give topWand 600, ymaxWand 200 and
		// soapCenterY 650.
		wandW = (int)(mWandImage.getIntrinsicWidth() * scaleSize * dScale);
		wandH = (int)(mWandImage.getIntrinsicHeight() * scaleSize * dScale);
		leftWand = (canvasW - wandW) / 2;
		rightWand = leftWand + wandW;
		// This assignment also sets ymaxWand to wandH, the offset that hides the wand below the
		// canvas.
		topWand = canvasH - (ymaxWand = wandH);
		soapCenterY = topWand + wandW / 2;
		
		dyWand = 0;
		ayWand = -2;
    	yWand = ymaxWand;
    	bottomWand = topWand + wandH;
		initWand = false;
    	showSoap = true;
		
		xLevel = border;
		// The level number is right-aligned at the end of the width "Level:100" would take, so
		// numbers up to three digits fit.
		xLevelN = xLevel + leftPaint.measureText("Level:100");
		yLevel = border - rightPaint.ascent();
		xScore = canvasW - border;
		xScoreText = canvasW - rightPaint.measureText("Score:0000") - border;
		xTime = canvasW / 2 - leftPaint.measureText("Time:10:00") / 2.0f;
		xTimeText = canvasW / 2 + rightPaint.measureText("Time:10:00") / 2.0f;
		bigScoreX = canvasW / 2;
		// ascent() is negative, so these offsets stack the bonus line, level label and high-score
		// line above the score, which sits half a bubble above the canvas centre.
		bigScoreY = canvasH / 2 - mBubbles[0].height / 2 - scorePaint.descent() + (bonusPaint.ascent() - bonusPaint.descent());
		bonusY = bigScoreY - bonusPaint.ascent() + scorePaint.descent();
		levelY = bigScoreY + scorePaint.ascent() - bonusPaint.descent();
		highY = levelY + (bonusPaint.ascent() - bonusPaint.descent());
		
		copyY = canvasH - border - copyPaint.descent();
		
		gameTitleX = canvasW / 2;
		gameTitleY = border - titlePaint.ascent();
        gameChooseY = gameTitleY - bonusPaint.ascent() + titlePaint.descent() + border;
		// The title arc starts and ends two borders below the title baseline and bends up through
		// a control point two borders above it; Draw lays appName along it.
		mPath = new Path();
		mPath.moveTo(border, gameTitleY + 2.0f * border);
		mPath.quadTo(canvasW/2, gameTitleY - 2.0f * border, canvasW - border, gameTitleY + 2.0f * border);
		// Starts on the blurred default background used by the game menu.
		changeBackground(0, true);
		
		// Row of score-screen buttons, one bubble height below the canvas centre.
		buttonY = canvasH / 2 + mBubbles[0].height;
	}
	
	/**
	 * Each shape becomes a ShapeDrawable whose path is translated so its bounding box sits centred
	 * in a square of the bubble's image width, scaled to 240 dpi (a 150-pixel image at 480 dpi
	 * gives 75). Uses the shared i and j counters.
	 */
	void initShapes() {
		StateShapeInfo[] si = new StateShapeInfo[shapes.length];
		int maxWH = 0;
		for (i = 0; i < shapes.length; i++) {
			shape = shapes[i].split(",");
			si[i] = new StateShapeInfo();
			for (j = 0; j < shape.length; j += 2) {
				int x = Integer.parseInt(shape[j]);
				int y = Integer.parseInt(shape[j + 1]);
				// 0,0 pairs only separate sub-paths, so they must not widen the bounding box.
				if (!(x == 0 && y == 0)) {
					// skip 0,0 points
					if (x < si[i].xMin) si[i].xMin = x;
					if (y < si[i].yMin) si[i].yMin = y;
					if (x > si[i].xMax) si[i].xMax = x;
					if (y > si[i].yMax) si[i].yMax = y;
				}
			}
			si[i].RefreshWH();
			if (si[i].w > maxWH) maxWH = si[i].w;
			if (si[i].h > maxWH) maxWH = si[i].h;
		}
		maxWH = mBubbleImage.getIntrinsicWidth();
		maxWH = maxWH * 240 / dpi;
		mShapeImages = new ShapeDrawable[shapes.length];
		
		for (i = 0; i < shapes.length; i++) {
			Path p = new Path();
			// dx and dy are the margins that centre the shape's box in the square: a shape 40 wide
			// in a 75 square gets dx = 17.
			int dx = (maxWH - si[i].w) / 2;
			int dy = (maxWH - si[i].h) / 2;
			boolean bNew = true;
			shape = shapes[i].split(",");
			for (j = 0; j < shape.length; j += 2) {
				int x = Integer.parseInt(shape[j]);
				int y = Integer.parseInt(shape[j + 1]);
				if (bNew) {
					// move to 1st point
					p.moveTo(x - si[i].xMin + dx, y - si[i].yMin + dy);
					bNew = false;
				} else {
					// A 0,0 pair closes the current sub-path, and the next pair starts a new one
					// with moveTo.
					if (x == 0 && y == 0) {
						p.close(); // new shape
						bNew = true;
					} else {
						p.lineTo(x - si[i].xMin + dx, y - si[i].yMin + dy);
					}
				}
			}
			p.close();
			
			// PathShape's standard size is maxWH by maxWH, so the path scales to whatever bounds
			// Draw later sets.
			mShapeImages[i] = new ShapeDrawable(new PathShape(p, maxWH, maxWH));
			mShapeImages[i].getPaint().setColor(0xFFFFFF00);
			mShapeImages[i].getPaint().setShadowLayer(3, 0, 0, Color.BLACK);
			// The first shape is reused as the star drawn under level bubbles.
			if (i == 0) {
				mStarImage = new ShapeDrawable(new PathShape(p, maxWH, maxWH));
				mStarImage.getPaint().setColor(0xFFFFFF00);
				mStarImage.getPaint().setShadowLayer(3, 0, 0, Color.BLACK);
			}
		}
	}
	
	/**
	 * Callers pass gameId / 2, so games 0 and 1 share background, 2 and 3 share background2, and
	 * after ten games the five images repeat; gameId 7 gives 3, background4.
	 */
	private void changeBackground(int id, boolean bAlpha) {
		switch (id % 5) {
		case 1:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain, R.drawable.background2);
			break;
		case 2:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain, R.drawable.background3);
			break;
		case 3:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain, R.drawable.background4);
			break;
		case 4:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain, R.drawable.background5);
			break;
		default:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain, R.drawable.background);
			break;
		}
		if (bAlpha) {
			// Shrinking to 1/16 and scaling back up blurs the image; canvasW and canvasH must each
			// be at least 16, since Bitmap.createScaledBitmap rejects a zero size.
			mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, canvasW / 16, canvasH / 16, true); // fn to blur
		}
		mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, canvasW, canvasH, true);
	}

    /**
     * The callback fires a fixed second after the phrase starts, whatever its length; a null
     * phrase plays nothing and schedules no callback.
     */
    public void say(String speak, String id) {
        if (speak != null) {
            SoundManager.playSpeech(speak, 1f);
            speechTimer.schedule(new UtteranceTask(id), 1000);
        }
    }

	/**
	 * Runs on the timer thread. "wandWaiting" starts microphone listening there; a numeric id
	 * plays sound 20 + id, the slot loadPhotosShapesSounds gives each photo's sound, so "3" plays
	 * sound 23.
	 */
	public void onUtteranceCompleted(String id) {
		if (id.equals("wandWaiting")) {
			waitForBlow();
		} else if (isNumeric(id)) {
            SoundManager.playSound(Integer.parseInt(id) + 20, 1);
		}
	}

    /**
     * A phrase starting with "touch" is split: "touch" plays now and the rest from index 6 plays
     * 420 ms later, so "touch cat" says "touch", then "cat". Any other phrase plays whole.
     */
    public void say(String s) {
        if (s.indexOf("touch") == 0) {
            speechTimer.schedule(new SpeechTask(s.substring(6)), 420);
            SoundManager.playSpeech("touch", 1f);
        } else {
            SoundManager.playSpeech(s, 1f);
        }
    }
	
	// Prepare bubbles of symbols
	public void setBubbleText() {
		for (i = 0; i < maxBubbles; i++) {
			// When there are more symbols than bubbles, the last symbol addGame stored, the newest
			// entry, is always placed first.
			if (maxSymbols > maxBubbles && i == 0) {
				j = symbolCount - 1; // new word always 1st
			} else if (symbolCount == 0) {
				j = 0;
			} else {
				j = rand.nextInt(symbolCount);
			}
			setBubble(i, j);
			answers[i] = i;
			--symbolCount;
			symbols[j] = symbols[symbolCount];
		}
		answerCount = maxBubbles;
		chooseNextAnswer();
	}
	
	/**
	 * Copies every display field but levelText; the symbol's id is kept so wrong-answer counts can
	 * be indexed by it.
	 */
	public void setBubble(int bubble, int symbol) {
		mBubbles[bubble].text = symbols[symbol].text;
        mBubbles[bubble].speech = symbols[symbol].speech;
        mBubbles[bubble].id = symbols[symbol].id;
        mBubbles[bubble].shape = symbols[symbol].shape;
        mBubbles[bubble].photo = symbols[symbol].photo;
        mBubbles[bubble].imageId = symbols[symbol].imageId;
        mBubbles[bubble].speak = symbols[symbol].speak;
	}
	
	/**
	 * Picks the next target with the same swap-remove as setBubbleText, so each bubble is asked
	 * once per level; with an empty pool it reads answers[0].
	 */
	public void chooseNextAnswer() {
		if (answerCount == 0) {
			j = 0;
		} else {
			j = rand.nextInt(answerCount);
		}
		answerId = answers[j];
		answerText = mBubbles[answerId].text;
		--answerCount;
		answers[j] = answers[answerCount];
		answerSelected = false;
	}
	
	/**
	 * Must precede addGame, which appends at symbolCount and stops storing once maxSymbols entries
	 * exist; also zeroes the score and clock for the new screen or level.
	 */
	public void resetSymbols(int bubblesMax, int symbolsMax) {
		symbolCount = 0; // symbol index
		symbolTotal = 0; // total count
		maxBubbles = bubblesMax;
		maxSymbols = symbolsMax;
		wrongCount = 0;
		score = 0;
		dScore = 0;
		timePaused = 0;
		timeElapsed = 0;
		timeTotal = String.format("%d:%02d", 0, 0);
	}

	/**
	 * Passing max_list_length walks every entry of the game's speech list.
	 */
	public int addGame(int gameId) {
		return addGame(gameId, max_list_length);
	}
	
	/**
	 * Returns 0 when the name is missing, after logging it; callers test for a positive id before
	 * optional resources.
	 */
	public int getResourceID(String aString, String type) {
		int resId = resourcesMain.getIdentifier(aString, type, mContext.getApplicationInfo().packageName);
		if (resId == 0) {
			Log.e(Global.LOG_TAG, "No resource string found with name " + aString);
		}
		return resId;
	}
	
	/**
	 * Reads the flat game list, appends game_games2 when that array exists, and splits it into
	 * per-game arrays, five entries per game; a trailing partial group is ignored by the integer
	 * division. Uses the shared i.
	 */
	public void loadGames() {
		String temp[];
		
		// Load game data
		games = resourcesMain.getStringArray(getResourceID("game_games", "array"));
		// i holds a resource id here, not a loop index.
		i = getResourceID("game_games2", "array");
		if (i > 0) {
			games2 = resourcesMain.getStringArray(i);
			games = concat(games, games2);
		}
		
		// Configure games
		gameCount = games.length / 5;
		max_list_length = gameCount;
		gameOffsets = new int[gameCount];
		gameLocks = new int[gameCount];
		gameShapes = new boolean[gameCount];
		gamePhotos = new boolean[gameCount];
		gameNames = new String[gameCount];
		gameTypes = new String[gameCount];
		gameSpeech = new String[gameCount][];
		gameText = new String[gameCount][];
        gameFonts = new Typeface[gameCount];
		
		for (i = 0; i < gameCount; i++) {
			gameIndex = (i * 5);
			gamePhotos[i] = gameShapes[i] = false;
			gameNames[i] = games[gameIndex + 0];
			gameTypes[i] = games[gameIndex + 1];
			// Every game's speech list must exist: a missing one gives id 0, and getStringArray
			// throws for that.
			gameSpeech[i] = resourcesMain.getStringArray(getResourceID("game_" + games[gameIndex + 2], "array"));
			if (gameSpeech[i].length > max_list_length) {
				max_list_length = gameSpeech[i].length;
			}
			if (games[gameIndex + 3].equalsIgnoreCase("")) {
				gameText[i] = null;
			} else {
				gameText[i] = resourcesMain.getStringArray(getResourceID("game_" + games[gameIndex + 3], "array"));
			}
            // The fifth field is "lock" or "lock|font": "2|app" gives lock 2 with the app font,
            // while a font path is loaded from assets and falls back to null on failure.
            temp = games[gameIndex + 4].split("[|]");
			if (temp.length > 1) {
                if (temp[1].equalsIgnoreCase("app")) {
                    gameFonts[i] = mFace;
                } else {
                    try {
                        gameFonts[i] = Typeface.createFromAsset(mContext.getAssets(), temp[1]);
                    } catch (Exception e) {
                        Log.e(Global.LOG_TAG, e.toString() + ": " + temp[1]);
                        gameFonts[i] = null;
                    }
                }
			} else {
                gameFonts[i] = null;
            }
            // A lock part that is not an integer makes parseInt throw and stops loading.
            gameLocks[i] = Integer.parseInt(temp[0]);
			gameOffsets[i] = 0;
			if (gameTypes[i].equalsIgnoreCase("shape")) {
				gameShapes[i] = true;
			} else if (gameTypes[i].equalsIgnoreCase("image")) {
				gamePhotos[i] = true;
			}
		}
		// Sized to the longest list so any symbol id or level number used as an index fits.
		symbols = new SymbolInfo[max_list_length];
		wrongTotals = new int[max_list_length];
		scoreHistory = new int[max_list_length];
		starHistory = new int[max_list_length];
	}

    /**
     * Drops one trailing digit so numbered variants of a list share resources: "animals2" becomes
     * "animals", while "list12" becomes "list1".
     */
    public String trimDigit(String s) {
        if (isNumeric(s.substring(s.length() - 1))) {
            return s.substring(0, s.length() - 1);
        } else {
            return s;
        }
    }

	/**
	 * Builds a speech map per game with the shared prompts and every spoken entry, loads each
	 * image game's photos and optional sounds, and appends each shape game's shapes. A final map
	 * holds game names and "Level 1" up to the longest list; loadPool is later called with gameId
	 * at level start and gameCount on the menus.
	 */
	public void loadPhotosShapesSounds(BubblePopABCActivity.LoadResources.Progress progress, int min_percent, int max_percent) {
        int resId;
        int progressRange = max_percent - min_percent + 1;
        int photos = 0;
        int max = 0;
        shapes = resourcesMain.getStringArray(getResourceID("game_shapes", "array"));
        int shapeOffset = shapes.length;
        // First pass only counts image entries to size mPhotos; photoCount is then rebuilt while
        // loading and ends equal to photos.
        photoCount = 0;
        for (i = 0; i < gameCount; i++) {
            if (gameTypes[i].equalsIgnoreCase("image")) {
                photoCount += gameSpeech[i].length;
            }
        }
        mPhotos = new PhotoInfo[photoCount];
        photoCount = 0;
		for (i = 0; i < gameCount; i++) {
			SoundManager.newSpeechPoolMap();
			loadSpeech("touch");
			loadSpeech("blow on the wand");
			gameIndex = (i * 5);
            // With min 3, max 98 and 4 games, range is 96 and game 2 reports 2 * 96 / 4 + 3 = 51.
            progress.publish((i * progressRange / gameCount) + min_percent);
			if (gameSpeech[i].length > max) {
				max = gameSpeech[i].length;
			}
			for (j = 0; j < gameSpeech[i].length; j++) {
				// Entries are "speech" or "speech|speak"; the spoken form is the second part when
				// present.
				String temp[] = gameSpeech[i][j].split("[|]");
				if (temp.length > 1) {
					loadSpeech(temp[1]);
				} else {
					loadSpeech(temp[0]);
				}
			}
			if (gameTypes[i].equalsIgnoreCase("image")) {
                // Image bubbles use gameOffsets plus their entry index into mPhotos, so each
                // game's photos must stay contiguous.
                gameOffsets[i] = photos;
                for (j = 0; j < gameSpeech[i].length; j++) {
					String temp[] = gameSpeech[i][j].split("[|]");
					String photoName = temp[0];
					String listName = trimDigit(games[gameIndex + 2]);
					// Drawable and sound share the name "<list>_<entry>", with the list name
					// stripped of one trailing digit.
					int drawableId = getResourceID(listName + "_" + photoName, "drawable");
					mPhotos[photos] = new PhotoInfo(resourcesMain.getDrawable(drawableId));
					photoCount++;
                    resId = getResourceID(listName + "_" + photoName, "raw");
                    if (resId > 0) {
                        // Photo sounds sit at ids 20 and up, the same slots saySpeakOrSound and
                        // onUtteranceCompleted play.
                        SoundManager.loadSound(20 + photos, resId);
                    }
					photos++;
				}
			} else if (gameTypes[i].equalsIgnoreCase("shape")) {
				// Shape games point into shapes where their own shapes are about to be appended.
				gameOffsets[i] = shapeOffset;
				shapes = concat(shapes, resourcesMain.getStringArray(getResourceID("game_shapes_" + games[gameIndex + 2], "array")));
				shapeOffset = shapes.length;
			}
		}
        SoundManager.newSpeechPoolMap();
        for (i = 0; i < gameCount; i++) {
            loadSpeech(gameNames[i].split("[|]")[0]);
        }
        for (i = 1; i <= max; i++) {
            loadSpeech("Level " + Integer.toString(i));
        }
        SoundManager.loadPool(gameCount);
	}

    /**
     * Maps text to a raw resource name: lowercase, then apostrophes, hyphens and spaces become
     * underscores, so "blow on the wand" looks for speech_blow_on_the_wand. The clip is registered
     * under the original text, so playSpeech must use that same text.
     */
    public boolean loadSpeech(String aString) {
        // aString is speech to "speak" in english
		String b = "speech_" + aString.toLowerCase(Locale.US).replace("'", " ").replace("-", " ").replace(" ", "_");
		int resId = getResourceID(b, "raw");
        if (resId > 0) {
            SoundManager.addSpeech(aString, resId);
            return true;
        } else {
            return false;
        }
    }
	
    /**
     * Returns a new array holding A's items then B's; neither input is changed.
     */
    public String[] concat(String[] A, String[] B) {
    	String[] C= new String[A.length+B.length];
    	System.arraycopy(A, 0, C, 0, A.length);
    	System.arraycopy(B, 0, C, A.length, B.length);
    	return C;
    }
    
    /**
     * Tells numeric bubble text and utterance ids apart: "12" and "-3" match, "cat" and "" do not.
     */
    public static boolean isNumeric(String str) {
      return str.matches("-?\\d+(\\.d+)?");
    }
    
    /**
     * Walks up to max entries of a game's speech list, storing SymbolInfo while fewer than
     * maxSymbols exist, and returns symbolTotal, which counts every entry walked. symbolTotal is
     * not reset here, so showGames' one-entry calls per game end with symbols[j] as game j's first
     * entry.
     */
    public int addGame(int gameId, int max) {
		for (i = 0; i < gameSpeech[gameId].length && i < max; i++) {
			if (symbolCount < maxSymbols) {
                String temp[] = gameSpeech[gameId][i].split("[|]");
                String levelText = "";
				String speech, speak;
                // Entries may be "speech|speak|levelText"; a plain entry is both displayed speech
                // and spoken text.
                if (temp.length > 1) {
					speech = temp[0];
					speak = temp[1];
                    if (temp.length > 2) levelText = temp[2];
				} else {
					speech = temp[0];
					speak = temp[0];
				}
				String text;
				if (gameText[gameId] == null) {
					text = "";
				} else {
					text = gameText[gameId][i].split("[|]")[0];
				}
				// For image and shape games imageId is gameOffsets plus the entry index: offset 12
				// and entry 3 give index 15.
				symbols[symbolCount] = new SymbolInfo(speech, text, symbolCount, gameShapes[gameId], gamePhotos[gameId], gameOffsets[gameId] + i, speak, levelText);
				symbolCount++;
			}
			symbolTotal++;
		}
		return symbolTotal;
	}
	
	/**
	 * While listening for a blow, any touch counts as the blow; otherwise the point is stored only
	 * once the debounce counter is back to 0.
	 */
	public void touch(float x, float y, float dx, float dy) {
		if (waitingForBlow) {
			waitingForBlow = false;
			wandBlow = true;
		} else if (newTouch == 0) {
			xTouch = x;
			yTouch = y;
			newTouch = Global.TOUCH_BOUNCE;
		}
	}

	/**
	 * Returns false on the game menu so the caller handles back itself; a back press during
	 * listening counts as a blow instead of leaving the screen.
	 */
	public boolean keyBack() {
		if (waitingForBlow) {
            Log.v(Global.LOG_TAG, "keyBack waitingForBlow");
			waitingForBlow = false;
			wandBlow = true;
            return true;
        }
        if (pinballId != 0) SoundManager.stopSound(pinballId);
        if (showingGames) return false;
		newKeyBack = 1;
		return true;
	}
	
	/**
	 * On the level screen, a drag pushes every level bubble sideways in the drag's direction only:
	 * dx is 3 to 8 times scaleSpeed with its sign, dy a random drift of up to 2.5.
	 */
	public void drag(float x, float y, float dx, float dy) {
		if (showingLevels) {
			dxTouch = Math.signum(dx);
			for (i = 0; i < maxBubbles; i++) {
				bubble = mBubbles[i];
				bubble.dy = (rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
				bubble.dx = dxTouch * (rand.nextFloat() * 5.0f + 3.0f) * scaleSpeed;
			}
		}
	}

	/**
	 * Advances one frame: applies a pending back press, moves the wand, launches bubbles,
	 * hit-tests the stored touch, tallies score and clock, then steps each bubble and runs the
	 * action of any bubble that has finished dropping.
	 */
	public void Update() {
		if (newKeyBack == 1) {
			newKeyBack = 0;
			bubbleCount = 0;
			icon = bubble.icon;
			clearBubbles();
			showingScore = false;
			countingDown = false;
			emitBubbles = false;
			wandBlown = false;
			wandMoving = false;
			showSoap = false;
			dyWand = 0;
			ayWand = -2;
	    	yWand = ymaxWand;
			timeStart = 0;
			// Back from the level screen goes to games; from play or the score screen it goes to
			// levels.
			if (showingLevels) {
				showGames();
			} else {
				showLevels();
			}
		} else {
			//*** MOVE WAND ***//
			if (wandMoving) {
				// With ayWand -2 from rest, yWand falls by 2, 4, 6 and so on, so the wand rises
				// with growing speed until it passes 0.
				dyWand += ayWand;
				yWand += dyWand;
				if (yWand < 0) {
					yWand = 0;
					mWandImage.setBounds(leftWand, topWand + yWand, rightWand, bottomWand + yWand);
					mSoapImage.setBounds(leftWand, topWand + yWand, rightWand, topWand + yWand + (rightWand - leftWand));
					dyWand = 0;
					ayWand = 2;
					wandMoving = false;
					// The fully raised wand asks for a blow; the "wandWaiting" id makes the timer
					// start microphone listening a second later.
					say("blow on the wand", "wandWaiting");
				} else if (yWand > ymaxWand) {
					yWand = ymaxWand;
					mWandImage.setBounds(leftWand, topWand + yWand, rightWand, bottomWand + yWand);
					dyWand = 0;
					ayWand = -2;
					wandMoving = false;
				} else {
					mWandImage.setBounds(leftWand, topWand + yWand, rightWand, bottomWand + yWand);
					if (showSoap) {
						mSoapImage.setBounds(leftWand, topWand + yWand, rightWand, topWand + yWand + (rightWand - leftWand));
					}
				}
			}
			
			//*** LAUNCH BUBBLES ***//
			if (wandBlow || wandBlown) {
        		wandBlow = false;
				wandBlown = true;
				// Short-circuiting means the countdown only ticks while emitting and after the
				// previous bubble finished inflating.
				if (emitBubbles && countingDown && --bubbleCountDown < 0) {
					iMax = -1;
					for (i = 0; i < maxBubbles; i++) {
	    				if (!mBubbles[i].visible) {
	    					iMax = i;
	    					break;
	    				}
					}
					bubbleCountDown = rand.nextInt(10) + 1;
					// No free slot means every bubble of the level is out: the wand drops, the
					// soap hides, the first prompt plays and the level clock starts.
					if (iMax > -1) {
			        	mBubbles[iMax].inflate = true;
			        	countingDown = false;
					} else {
						emitBubbles = false;
						wandMoving = true;
						showSoap = false;
						sayTouchSpeakOrSound(mBubbles[answerId]);
						timeStart = System.nanoTime(); // start timer
						timePaused = 0;
						timeSplit = 0;
						timeElapsed = 0;
					}
				}
			
			//*** UPDATE IMATE ***//
			if (newTouch == Global.TOUCH_BOUNCE) {
				for (i = maxBubbles - 1; i >= 0; i--) {
					if (mBubbles[i].visible) {
						bubble = mBubbles[i];
						if (!bubble.drop) {
			        		backgroundTouch = true;
							if (bubble.contains(xTouch, yTouch)) {
								backgroundTouch = false;
								if (showingScore) {
									// Score screen: icons 1 to 8 are navigation, and only the
									// first one touched pops; stars (icon -1) and social icons (9
									// and up) pop whenever touched.
									if (bubble.icon != -1 && bubble.icon < 9) {
										if (!iconSelected && bubble.icon > 0) {
											// icon
											iconSelected = true;
											bubble.pop = true; // selected
											bubble.red = false;
										} else {
											bubble.dy = -(rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed; // move it
											bubble.dx = (rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
										}
									} else {
										// star bubble or email/social media
										bubble.pop = true; // selected
										bubble.red = false;
									}
								} else if (showingGames) {
									// selected a game
									if (!gameSelected && bubble.icon == -1) {
	            						gameSelected = true;
	            						bubble.pop = true; // selected
	            						bubble.red = false;
									} else if (mContext.application_free_item && bubble.icon == 0) {
										mContext.runOnUiThread(new Runnable() {
											public void run() {
                                                mContext.showUpgrade();
											}
										});
										bubble.dy = -(rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed; // nope!
										bubble.dx = (rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
									} else if (!iconSelected && bubble.icon > 0) {
										// icon
										iconSelected = true;
										bubble.pop = true; // selected
										bubble.red = false;
									} else {
										bubble.dy = -(rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed; // move it
										bubble.dx = (rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
									}
								} else if (showingLevels) {
									// selected a level
									if (!levelSelected && bubble.icon == -1) {
	            						levelSelected = true;
	            						bubble.pop = true; // selected
	            						bubble.red = false;
									} else if (!iconSelected && bubble.icon > 0) {
										// icon
										iconSelected = true;
										bubble.pop = true; // selected
										bubble.red = false;
									} else {
										// locked
										bubble.dy = -(rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed; // move it
										bubble.dx = (rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
									}
								} else if (!emitBubbles) {
									// A touch is right if it hits the target bubble or any bubble
									// with the same non-empty text, so repeated words all count.
									// Right adds 100 to dScore, wrong subtracts 10.
									if (!answerSelected && (i == answerId || (answerText.length() > 0 && answerText.equalsIgnoreCase(bubble.text)))) {
										answerSelected = true;
									    bubble.pop = true; // selected
                                        bubble.red = false;
										wrongTotals[bubble.id]++;
		        						dScore += 100; // new score
		        						if (wrongTotals[bubble.id] < 0) wrongTotals[bubble.id] = 0;
		    						} else {
										bubble.wrong = true; // wrong
		    							bubble.red = true;
			            				wrongCount++;
										wrongTotals[bubble.id]++;
			    						dScore -= 10; // new score
		            				}
									break;
								}
							}
						}
					}
				}
			}
			
			// Counting down here keeps touch from accepting a new point until the debounce period
			// ends.
			if (newTouch > 0) newTouch--;
	
			// The score screen counts score up by 10 a frame to bigScore; when it arrives, the
			// applause step stops the looping tally and plays sound 9 for three stars, 8 for one
			// or two, 10 for none.
			if (showingScore) {
				// count up score for new level
				if (score < bigScore) {
					score += 10;
				} else if (applause) {
					SoundManager.stopSound(pinballId);
					pinballId = 0;
					applause = false;
					switch (stars) {
						case 3:
					        SoundManager.playSound(9, 1);
					        break;
						case 2:
						case 1:
					        SoundManager.playSound(8, 1);
					        break;
						case 0:
					        SoundManager.playSound(10, 1);
					        break;
					}
				}
			} else if (dScore > 0) {
				dScore -= 10; // tally as points
				score += 10;
			} else if (dScore < 0) {
				dScore += 10; // remove as points
				score -= 10;
				if (score < 0) score = 0; // no score
			}

	        if (timeStart > 0) {
	        	timeSplit = System.nanoTime() - timeStart;
	        	// The clock text changes at most once per second: 75 elapsed seconds show "1:15".
	        	if (timeSplit - timeElapsed > 1000000000) {
	        		timeElapsed = timeSplit;
	        		timeSeconds = (int) ((timeElapsed - timePaused) / 1000000000L);
	        		timeTotal = String.format("%d:%02d", timeSeconds / 60, timeSeconds % 60);
	        	}
	        }
	        
			// soapCenterY stays 0 until initCanvas, so no bubble spawns before the wand layout exists.
			for (i = 0; soapCenterY > 0 && i < maxBubbles; i++) {
				bubble = mBubbles[i];
				if (bubble.inflate) { // show bubble
		    		// A new bubble starts at 0.7 scale on the soap and grows 0.1 per frame to a
		    		// random 1.0 to 1.5; a target of 1.23 stops growing at about 1.3 after six
		    		// steps.
		    		bubble.setScale(0.7f);
		    		// soapCenterY is the centre of the soap circle, a wandW square on top of the wand.
		    		bubble.setXY(canvasW / 2, soapCenterY);
		            bubble.gameId = gameId;
					bubble.visible = true;
					bubble.inflate = false;
					bubble.scaleMax = rand.nextFloat() * 0.5f + 1.0f;
		            bubble.inflating = true;
					bubble.boundW = canvasW;
					bubble.boundH = canvasH;
		            bubble.ay = 0.0f;
		            bubbleCount++;
				} else if (bubble.inflating) { // grow bubble
					if (bubble.scale < bubble.scaleMax) {
	            		bubble.setScale(bubble.scale += 0.1f);
					} else {
						bubble.inflating = false;
						// Once grown it floats upward at 1 to 6 times scaleSpeed and lets the next
						// bubble launch.
						bubble.dy = -(rand.nextFloat() * 5.0f + 1.0f) * scaleSpeed;
						bubble.dx = (rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
						countingDown = true;
					}
				} else if (bubble.visible) {
					// A popped bubble falls under gravity; it plays one of sounds 1 to 4 and then
					// the photo's own sound if it has one, otherwise its word is spoken only in
					// play mode.
					if (bubble.pop) { // dropping
						bubble.pop = false;
						bubble.drop = true;
						bubble.ay = 2.0f * scaleSpeed;
						if (bubble.photo && SoundManager.hasSound(20 + bubble.imageId)) {
                            SoundManager.playSound(rand.nextInt(4) + 1, 1);
                            SoundManager.playSound(20 + bubble.imageId, 1);
                        } else {
                            SoundManager.playSound(rand.nextInt(4) + 1, 1);
                            if (!showingScore && !showingLevels && !showingGames) {
                                if (isNumeric(bubble.text)) {
                                    say(bubble.text);
                                } else {
                                    saySpeakOrSound(bubble);
                                }
                            }
                        }
					} else if (bubble.wrong) { // bouncing
						bubble.wrong = false;
						bubble.dy = -(rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
						bubble.dx = (rand.nextFloat() * 5.0f - 2.5f) * scaleSpeed;
                        if (isNumeric(bubble.text)) {
                            say(bubble.text);
                        } else {
                            saySpeakOrSound(bubble);
                        }
					} else if (bubble.moveBounce()) { // moving
						if (bubble.drop) {
							bubble.visible = false;
							bubbleCount--;
							bubble.drop = false;
							if (showingScore) {
								icon = bubble.icon;
								if (pinballId != 0) SoundManager.stopSound(pinballId);
								// Navigation buttons clear the screen; replay and next restart
								// play on a level with min(level + 1, MAX_GAME_BUBBLES) bubbles,
								// so level 2 gets three bubbles and three symbols.
								if (icon > 0 && icon < 9) {
									bubbleCount = 0;
									clearBubbles();
									showingScore = false;
									switch (icon) {
									case 1: // HOME
										showGames();
										break;
									case 2: // MENU
										showLevels();
										break;
									case 3: // REPLAY
						    			changeBackground(gameId / 2, false);
										resetSymbols(gameLevelCurrent < Global.MAX_GAME_BUBBLES ? gameLevelCurrent + 1 : Global.MAX_GAME_BUBBLES, gameLevelCurrent + 1);
				            			addGame(gameId);
				            			setBubbleText();
				            			wandBlown = false;
						            	emitBubbles = true;
						        		wandMoving = true;
										mSoapImage.setBounds(leftWand, topWand + yWand, rightWand, topWand + yWand + (rightWand - leftWand));
										showSoap = true;
										break;
					    			case 4: // NEXT
                                        // The free build stops at level 6 and shows the upgrade
                                        // prompt instead.
                                        if (mContext.application_free_item && gameLevelCurrent >= 6) {
                                            mContext.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mContext.showUpgrade();
                                                }
                                            });
											showLevels();
                                        } else {
                                            gameLevelCurrent++;
                                            // Levels stop at gameLevelMax - 1, so reaching
                                            // gameLevelMax returns to the level screen.
                                            if (gameLevelCurrent >= gameLevelMax || gameId >= gameCount) {
                                                showLevels();
                                            } else {
                                                changeBackground(gameId / 2, false);
                                                resetSymbols(gameLevelCurrent < Global.MAX_GAME_BUBBLES ? gameLevelCurrent + 1 : Global.MAX_GAME_BUBBLES, gameLevelCurrent + 1);
                                                addGame(gameId);
                                                setBubbleText();
                                                wandBlown = false;
                                                emitBubbles = true;
                                                wandMoving = true;
                                                mSoapImage.setBounds(leftWand, topWand + yWand, rightWand, topWand + yWand + (rightWand - leftWand));
                                                showSoap = true;
                                            }
                                        }
				            			break;
				            		}
								} else if (icon >= 9) {
									switch (icon) {
									case 9: // SHARE
                                        mContext.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mContext.share();
                                            }
                                        });
										break;
									case 10: // facebook
                                        mContext.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mContext.shareFacebook();
                                            }
                                        });
										break;
									case 11: // twitter
                                        mContext.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mContext.shareTwitter();
                                            }
                                        });
										break;
									case 12: // rate
                                        mContext.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mContext.rate();
                                            }
                                        });
										break;
									case 13: // pin
                                        mContext.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mContext.pin();
                                            }
                                        });
										break;
									}
								}
							} else if (showingGames) { // selected a game;
								// On the game menu icons 5 and 6 turn pages; a game bubble speaks
								// its name, hides the rest and opens that game's levels at level
								// 1.
								if (bubble.icon > 0) {
									bubbleCount = 0;
									icon = bubble.icon;
									clearBubbles();
									showingGames = false;
									switch (icon) {
									case 5: // PREV
										gamePage--;
										showGames();
										break;
									case 6: // NEXT
										gamePage++;
										showGames();
										break;
					    			}
								} else {
									showingGames = false;
									saySpeakOrSound(bubble);
									for (j = 0; j < Global.MAX_BUBBLES; j++) mBubbles[j].visible = false; // clear the rest
	                				gameId = bubble.gameId; // user selected game index
	    			    			gameLevelCurrent = 1;
									showLevels();
								}
							} else if (showingLevels) { // choose level
								// On the level screen icon 1 returns to games and 5 and 6 turn
								// pages; a level bubble starts play.
								if (bubble.icon > 0) {
									bubbleCount = 0;
									icon = bubble.icon;
									clearBubbles();
									showingLevels = false;
									switch (icon) {
									case 1: // MENU
										showGames();
										break;
									case 5: // PREV
										levelPage--;
										showLevels();
										break;
									case 6: // NEXT
										levelPage++;
										showLevels();
										break;
					    			}
								} else {
									showingLevels = false;
									saySpeakOrSound(bubble);
									for (j = 0; j < Global.MAX_BUBBLES; j++) mBubbles[j].visible = false; // clear the rest
					        		changeBackground(gameId / 2, false);
	    			    			// i is this bubble's grid slot, so slot 2 on page 1 is level
	    			    			// 12.
	    			    			gameLevelCurrent = i + 1 + levelPage * 9;
		    			    		bubbleCount = 0;
									resetSymbols(gameLevelCurrent < Global.MAX_GAME_BUBBLES ? gameLevelCurrent + 1 : Global.MAX_GAME_BUBBLES, gameLevelCurrent + 1);
					    			gameLevelMax = addGame(gameId);
					    			setBubbleText();
					    			wandBlown = false;
					            	emitBubbles = true;
					            	countingDown = true;
					        		wandMoving = true;
									mSoapImage.setBounds(leftWand, topWand + yWand, rightWand, topWand + yWand + (rightWand - leftWand));
									showSoap = true;
									// Switches speech to this game's map, matching the per-game
									// maps built at load time.
									SoundManager.loadPool(gameId);

								}
							} else if (bubbleCount == 0) { // level finished
				    			timeStart = 0; // timer
								showScore();
							} else { // choosing new touch word text
								// Earlier wrong marks are cleared before the next target is asked.
								for (j = 0; j < maxBubbles; j++) mBubbles[j].red = false;
				    			chooseNextAnswer();
					    		sayTouchSpeakOrSound(mBubbles[answerId]);
							}
						}
					}
				}
			}
			}
		}
	}

    /**
     * An entry whose spoken form is "*" has no speech: the prompt plays and the imageId passed as
     * utterance id makes the photo's sound play a second later. Otherwise prompt and word go as
     * one phrase that say splits.
     */
    public void sayTouchSpeakOrSound(Bubble b) {
        if (b.speak.equalsIgnoreCase("*")) {
            say(touchMsg, Integer.toString(b.imageId));
        } else {
            say(touchMsg + b.speak);
        }
    }

    /**
     * "*" plays the photo's sound when one was loaded; otherwise the spoken text, even "*", goes
     * to say.
     */
    public void saySpeakOrSound(Bubble b) {
        if (b.speak.equalsIgnoreCase("*") && SoundManager.hasSound(20 + b.imageId)) {
            SoundManager.playSound(20 + b.imageId, 1);
        } else {
            say(b.speak);
        }
    }

	/**
	 * Uses k because callers such as Update are inside loops over i and j.
	 */
	public void clearBubbles() {
        for (k = 0; k < Global.MAX_BUBBLES; k++) {
			mBubbles[k].reset();
		}
	}
	
	/**
	 * Writes stars and high score for the current game and level and commits at once.
	 */
	public void saveScore() {
		historyEditor = history.edit();
        gameIdLevel = gameId + "," + gameLevelCurrent;
		historyEditor.putInt("a" + gameIdLevel, stars);
		historyEditor.putInt("b" + gameIdLevel, highScore);
		historyEditor.commit();
		scoreHistory[gameLevelCurrent] = highScore; // a replay compares with this score
	}
	
	/**
	 * Reads stars (default 0) and scores (default -1) for levels 1 to gameLevelMax - 1.
	 * historyLevelMax becomes the first level with no score, or stays -1 when all are scored; with
	 * scores for levels 1 and 2 only it is 3, opening levels 1 to 3.
	 */
	public void loadScores() {
		historyLevelMax = -1;
		for (i = 1; i < gameLevelMax; i++) {
            gameIdLevel = gameId + "," + i;
			starHistory[i] = history.getInt("a" + gameIdLevel, 0);
			scoreHistory[i] = history.getInt("b" + gameIdLevel, -1);
			if (historyLevelMax == -1 && scoreHistory[i] == -1) historyLevelMax = i;
		}
	}
	
	/**
	 * Scores the level, then turns the pool into the score screen: three star bubbles, four
	 * buttons and five share buttons, twelve in all.
	 */
	public void showScore() {
		// new score!
		changeBackground(gameId / 2, true);
    	// Must use the level's maxBubbles before it is replaced below: 4 bubbles allow 80 / 3 = 26
    	// seconds, so finishing in 15 gives 110 bonus points.
    	timeBonus = (maxBubbles * 20/3 - timeSeconds) * 10;
    	if (timeBonus < 0) timeBonus = 0; // no minus
    	bonusScore = scoreTimeBonus + timeBonus;
    	bigScore = score + timeBonus; // big score

        // A level never scored reads -1, so any result counts as a new high score.
        highScore = scoreHistory[gameLevelCurrent];
		if (bigScore > highScore) {
			highScoreText = scoreNewHigh;
			highScore = bigScore;
		} else {
			highScoreText = scoreHigh + highScore; 
		}

        showingScore = true;
        applause = true;
		correct = maxBubbles - wrongCount;
		if (correct < 0) correct = 0; // just in case
		// Rounded share of correct touches: 4 bubbles with 1 wrong give 3 * 3 / 4 = 2.25, then
		// 2.75, so 2 stars.
		stars = (int)(3.0f * correct / maxBubbles + 0.5f); // stars, rounded
    	// The tally sound loops only while a bonus is counted up; Update stops it when score
    	// reaches bigScore.
    	if (timeBonus > 0) {
    		pinballId = SoundManager.playSound(11, 1, -1);
    	} else {
    		SoundManager.playSound(11, 1);
    	}
		
		// save score
		saveScore();
		bubbleCount = 7;
		maxBubbles = 7;

		for (i = 0; i < maxBubbles; i++) {
			bubble = mBubbles[i];
			bubble.text = "";
			// The first three slots are stars at quarter widths; earned ones show the first shape,
			// which is the star image.
			if (i < 3) {
		    	bubble.setScale(1.0f);
		    	bubble.setXY(canvasW * (i + 1) / 4, canvasH / 2);
				bubble.imageId = 0;
                bubble.shape = (i < stars);
                bubble.photo = false;
				bubble.icon = -1; // no icon on starz
				bubble.speech = Character.toString((char)(49 + i));
			} else {
			    bubble.setScale(0.75f);
			    // Button slots 3 to 6 sit at fifths of the width with icons 1 to 4 for games,
			    // levels, replay and next.
			    bubble.setXY(imgX = canvasW * (i - 2) / 5, buttonY);
				bubble.imageId = 0;
                bubble.shape = false;
                bubble.photo = false;
                bubble.icon = i - 3 + 1;
				switch (i - 2) {
					case 1:
						bubble.speech = "Games";
						break;
					case 2:
						bubble.speech = "Levels";
						break;
					case 3:
						bubble.speech = "Replay";
						break;
					case 4:
						bubble.speech = "Next";
						break;
				}
			}
			bubble.visible = true; // they appear
			bubble.inflate = false; // no growth
			bubble.id = 0; // index in symbols[]
			bubble.ax = 0.0f; // on ax
			bubble.ay = 0.0f; // on ay
			bubble.dx = 0.0f; // no dx
			bubble.dy = 0.0f; // no dy
			bubble.boundW = canvasW;
			bubble.boundH = canvasH;
			bubble.scaleMax = 1.0f;
		}

		// i takes 1, 3, 5, 7, 9, placing five share bubbles at 10% to 90% of the width along the
		// bottom.
		for (i = 1; i < 10; i+= 2) {
			bubble = mBubbles[maxBubbles];
            maxBubbles++;
            bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(canvasW * i / 10, canvasH - bubble.halfH - border);
			bubble.imageId = 0;
            bubble.shape = false;
			bubble.photo = false;
            bubble.visible = true;
			bubble.inflate = false;
			bubble.id = 0; // index in symbols[]
			bubble.ax = 0.0f; // on ax
			bubble.ay = 0.0f; // on ay
			bubble.dx = 0.0f; // no dx
			bubble.dy = 0.0f; // no dy
			bubble.boundW = canvasW;
			bubble.boundH = canvasH;
			bubble.scaleMax = 1.0f;
			bubble.stars = 0;
			switch (i) {
				case 1:
					bubble.speech = "Rate";
					bubble.icon = 12;
					break;
				case 3:
					bubble.speech = "Pin";
					bubble.icon = 13;
					break;
				case 5:
					bubble.speech = "Face";
					bubble.icon = 10;
					break;
				case 7:
					bubble.speech = "Tweet";
					bubble.icon = 11;
					break;
				case 9:
					bubble.speech = "Email";
					bubble.icon = 9;
					break;
			}
		}
		
    	iconSelected = false;
        // In the free build the bonus dialog appears once, and the stored flag keeps it from
        // returning on later launches.
        if ((mContext.application_free_item && !bonusShown && history.getInt("bonusShown", -1) != 1)) {
			bonusShown = true;
			mContext.runOnUiThread(new Runnable() {
				public void run() {
                    mContext.showBonus();
				}
			});
			// write pref
			historyEditor = history.edit();
			historyEditor.putInt("bonusShown", 1);
			historyEditor.commit();
		}
	}

	/**
	 * Lays out one page of up to nine game bubbles in a 3 by 3 grid, adds previous and next
	 * buttons when needed, and switches to the game menu.
	 */
	public void showGames() {
		float w = 0.0f;
		float bw = 0.0f;
        Log.v(Global.LOG_TAG, "showGames()");
		changeBackground(0, true);
		resetSymbols(Global.MAX_BUBBLES, max_list_length);
		// One entry per game makes symbols[j] game j's first entry, so each game bubble shows that
		// entry's text, photo or shape.
		for (j = 0; j < gameCount; j++) {
			addGame(j, 1);
		}
		// With 20 games, pages 0 and 1 hold 9 and page 2 holds 20 - 18 = 2.
		int iLast = ( gameCount / (9 * (gamePage + 1)) ) > 0 ? 9 : gameCount - (9 *gamePage);
		maxBubbles = iLast;
		bubbleCount = iLast;
		for (i = 0; i < iLast; i++) {
	        j = i + gamePage * 9;
			setBubble(i, j);
			bubble = mBubbles[i];
            bubble.setScale(1.2f);
            bubble.gameId = j;
            bubble.speech = games[j * 5];
            bubble.speak = bubble.speech;
			String temp[] = gameNames[j].split("[|]");
			// A name "speech|text" shows text on the bubble but speaks the first part.
			if (temp.length > 1) {
                bubble.text = temp[1];
                bubble.speech = temp[0];
                bubble.speak = temp[0];
            }
			float c = 3.0f;
			float r = 3.0f;
			// w is the gap in a row of three with four equal gaps: canvasW 480 and bubble width
			// 120 give 30, so columns centre at 90, 240 and 390.
			w = (canvasW - bubble.width * c) / (1.0f + c);
			float h = ((canvasH * 3 / 4) - bubble.height * r) / (1.0f + r);
			float h2 = bubble.halfH * 0.75f / 1.2f - border;
            float dh = bubble.height;
			bubble.setXY(w + bubble.halfW + i % 3 * (w + bubble.width), h + bubble.halfH + dh + i / 3 * (h + bubble.height) - h2 - border);
			bw = bubble.width;
			bubble.ay = 0.0f;
			bubble.dx = 0.0f;
			bubble.dy = 0.0f;
			bubble.visible = true;
			bubble.inflate = false;
			bubble.boundW = canvasW;
			bubble.boundH = canvasH;
			bubble.scaleMax = 1.0f;
        	// In the free build lock 0 is always locked, while 2 and 3 stay locked until the pin
        	// or rate unlock flag is stored.
        	if (mContext.application_free_item) {
        		facebookUnlock = history.getInt("facebookUnlock", -1) == 1;
        		twitterUnlock = history.getInt("twitterUnlock", -1) == 1;
        		pinUnlock = history.getInt("pinUnlock", -1) == 1;
        		rateUnlock = history.getInt("rateUnlock", -1) == 1;
                if (
                        gameLocks[j] == 0 ||
                        (gameLocks[j] == 2 && !pinUnlock) ||
                        (gameLocks[j] == 3 && !rateUnlock)) {
                    bubble.icon = 0; // locked
                }
        	}
		}

    	// Prev/past icon?
		if (gamePage > 0) {
			bubble = mBubbles[maxBubbles];
            maxBubbles++;
            bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(1.5f * w + bw, copyY - bubble.halfH + copyPaint.ascent() - border);
			bubble.imageId = 0;
            bubble.shape = false;
            bubble.photo = false;
			bubble.icon = 5;
			bubble.speech = "Previous";
            bubble.visible = true;
			bubble.inflate = false;
			bubble.id = 0; // index in symbols[]
			bubble.ax = 0.0f; // on ax
			bubble.ay = 0.0f; // on ay
			bubble.dx = 0.0f; // no dx
			bubble.dy = 0.0f; // no dy
			bubble.boundW = canvasW;
			bubble.boundH = canvasH;
			bubble.scaleMax = 1.0f;
			bubble.stars = 0;
		}
		
    	// Next/past icon?
    	iLast = gameCount / (9 * (gamePage + 2)) > 0 ? 9 : gameCount - (9 *(gamePage + 1));
		if (iLast > 0) {
			bubble = mBubbles[maxBubbles];
            maxBubbles++;
            bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(2.0f * bw + 2.5f * w, copyY - bubble.halfH + copyPaint.ascent() - border);
			bubble.imageId = 0;
            bubble.shape = false;
    		bubble.photo = false;
			bubble.icon = 6;
			bubble.speech = "Next";
			bubble.visible = true;
			bubble.inflate = false;
			bubble.id = 0; // index in symbols[]
			bubble.ax = 0.0f; // on ax
			bubble.ay = 0.0f; // on ay
			bubble.dx = 0.0f; // no dx
			bubble.dy = 0.0f; // no dy
			bubble.boundW = canvasW;
			bubble.boundH = canvasH;
			bubble.scaleMax = 1.0f;
			bubble.stars = 0;
		}
		
		// Setup other showGames() variables
		iconSelected = false;
		// Lets Update hit-test and animate the menu, since that part of Update runs only while
		// wandBlown is set.
		wandBlown = true;
		showingLevels = false; // right now
        levelPage = 0;  //back to first level
        gameLevelCurrent = 1; // back to first level
		gameSelected = false;
		showingGames = true; // right now
		SoundManager.loadPool(gameCount);

        // Tips appear once ever; the stored flag keeps them from returning on later launches.
        if (!tipsShown && (history.getInt("tipsShown", -1) != 1)) {
            Log.v(Global.LOG_TAG, "showTips()");
            tipsShown = true;
            mContext.showTips();
            // write pref
            historyEditor = history.edit();
            historyEditor.putInt("tipsShown", 1);
            historyEditor.commit();
        }

        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mContext.startMusic();
            }
        });
	}

	/**
	 * Lays out one page of up to nine level bubbles for the current game with stars and locks from
	 * history, adds navigation buttons, and switches to the level screen.
	 */
	public void showLevels() {
		float w = 0.0f;
		float bw = 0.0f;
		changeBackground(gameId / 2, true);
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mContext.stopMusic();
			}
		});
		resetSymbols(Global.MAX_BUBBLES, max_list_length);
		// With all entries stored, the result is the list length; entry j labels level j, so 25
		// entries give levels 1 to 24 on pages of 9, 9 and 6.
		gameLevelMax = addGame(gameId);
		loadScores();
		int iLast = ( (gameLevelMax - 1) / (9 * (levelPage + 1)) ) > 0 ? 9 : gameLevelMax - 1 - (9 *levelPage);
		maxBubbles = iLast;
		bubbleCount = iLast;
		for (i = 0; i < iLast; i++) {
	        j = i + 1 + (levelPage * 9);
			setBubble(i, j);
			bubble = mBubbles[i];
			// A level label from the entry's third part replaces its display text.
			if (symbols[j].levelText.length() > 0) {
                bubble.text = symbols[j].levelText;
            }
			bubble.gameId = gameId;
			bubble.setScale(1.2f);
    		bubble.speech = "Level " + Integer.toString(j);
    		bubble.speak = bubble.speech;
			float c = 3.0f;
			float r = 3.0f;
			w = (canvasW - bubble.width * c) / (1.0f + c);
			float h = ((canvasH * 3 / 4) - bubble.height * r) / (1.0f + r);
			float h2 = bubble.halfH * 0.75f / 1.2f - border;
            float dh = bubble.height;
			bubble.setXY(w + bubble.halfW + i % 3 * (w + bubble.width), h + bubble.halfH + dh + i / 3 * (h + bubble.height) - h2);
			bw = bubble.width;
			bubble.ay = 0.0f;
			bubble.dx = 0.0f;
			bubble.dy = 0.0f;
			bubble.visible = true;
			bubble.inflate = false;
			bubble.boundW = canvasW;
			bubble.boundH = canvasH;
			bubble.scaleMax = 1.0f;
			bubble.stars = starHistory[j];
            // Levels up to the first unscored one are open and later unscored levels are locked.
            if (scoreHistory[j] == -1 && j > historyLevelMax) {
            	bubble.icon = 0; // make it locked
            } else {
            	bubble.icon = -1; // make it unlocked
            }
			// The free build locks every level above 6.
			if (mContext.application_free_item && j > 6) {
				bubble.icon = 0; // make it locked
			}
		}
		bubble = mBubbles[maxBubbles];
        maxBubbles++;
        bubbleCount++;
		bubble.text = "";
		bubble.setScale(0.75f);
		bubble.setXY(1.5f * w + bw, canvasH - bubble.halfH - border);
		bubble.imageId = 0;
        bubble.shape = false;
		bubble.photo = false;
        // The first page offers a way back to games; later pages offer the previous page.
        if (levelPage > 0) {
            bubble.icon = 5;
            bubble.speech = "Previous";
        } else {
            bubble.icon = 1;
            bubble.speech = "Games";
        }
        bubble.visible = true;
		bubble.inflate = false;
		bubble.id = 0; // index in symbols[]
		bubble.ax = 0.0f; // on ax
		bubble.ay = 0.0f; // on ay
		bubble.dx = 0.0f; // no dx
		bubble.dy = 0.0f; // no dy
		bubble.boundW = canvasW;
		bubble.boundH = canvasH;
		bubble.scaleMax = 1.0f;
		bubble.stars = 0;
        
    	// Next icon?
        iLast = ((gameLevelMax - 1) / (9 * (levelPage + 2))) > 0 ? 9 : gameLevelMax - 1 - (9 *(levelPage + 1));
		if (iLast > 0) {
			bubble = mBubbles[maxBubbles];
            maxBubbles++;
            bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(2.0f * bw + 2.5f * w, canvasH - bubble.halfH - border);
			bubble.imageId = 0;
            bubble.shape = false;
			bubble.photo = false;
			bubble.icon = 6;
			bubble.speech = "Next";
			bubble.visible = true;
			bubble.inflate = false;
			bubble.id = 0; // index in symbols[]
			bubble.ax = 0.0f; // on ax
			bubble.ay = 0.0f; // on ay
			bubble.dx = 0.0f; // no dx
			bubble.dy = 0.0f; // no dy
			bubble.boundW = canvasW;
			bubble.boundH = canvasH;
			bubble.scaleMax = 1.0f;
			bubble.stars = 0;
		}
        touchMsg = touchMsgDefault;
        String temp[] = gameNames[gameId].split("[|]");
        // A game name "speech|text|prompt" replaces the default spoken prompt for its levels.
        if (temp.length > 2) touchMsg = temp[2] + " ";
		iconSelected = false;
		wandBlown = true;
		levelSelected = false;
		showingLevels = true; // right now
		SoundManager.loadPool(gameCount);
	}

	/**
	 * Paints background, bubbles in slot order, soap, then the current screen's text. A dropping
	 * bubble shows only its content in green; an inflating one shows only the bubble image; others
	 * show content in yellow or red under the bubble image, plus icons and labels.
	 */
	public void Draw(Canvas canvas) {
		canvas.drawBitmap(mBackgroundImage, 0, 0, null);
		for (i = 0; i < maxBubbles; i++) {
			if (mBubbles[i].visible) {
				bubble = mBubbles[i];
		    	if (bubble.drop) {
		            if (bubble.shape) {
			    		mShapeImages[bubble.imageId].getPaint().setColor(0xFF00FF00);
				        mShapeImages[bubble.imageId].setBounds(bubble.left, bubble.top, bubble.right, bubble.bottom);
				        mShapeImages[bubble.imageId].draw(canvas);
		            } else if (bubble.photo) {
		            	photo = mPhotos[bubble.imageId];
			            photo.photo.setBounds((int)(bubble.x - photo.halfW), (int)(bubble.y - photo.halfH), (int)(bubble.x + photo.halfW), (int)(bubble.y + photo.halfH));
		            	photo.photo.draw(canvas);
		            } else {
	                	// fontHalfAscent lowers the baseline so the text sits centred on the
	                	// bubble.
	                	canvas.drawText(bubble.text, bubble.x, bubble.y + fontHalfAscent[bubble.gameId], greenPaint[bubble.gameId]);
		            }
		        } else  {
			    	if (!bubble.inflating && !bubble.inflate) {
			            if (bubble.shape) {
				            if (bubble.red) {
					    		mShapeImages[bubble.imageId].getPaint().setColor(0xFFFF0000);
				            } else {
					    		mShapeImages[bubble.imageId].getPaint().setColor(0xFFFFFF00);
				            }
					        mShapeImages[bubble.imageId].setBounds(bubble.left, bubble.top, bubble.right, bubble.bottom);
					        mShapeImages[bubble.imageId].draw(canvas);
			            } else if (bubble.photo) {
			            	photo = mPhotos[bubble.imageId];
				            photo.photo.setBounds((int)(bubble.x - photo.halfW), (int)(bubble.y - photo.halfH), (int)(bubble.x + photo.halfW), (int)(bubble.y + photo.halfH));
				            photo.photo.draw(canvas);
			            } else if (bubble.red) {
		                	canvas.drawText(bubble.text, bubble.x, bubble.y + fontHalfAscent[bubble.gameId], redPaint[bubble.gameId]);
			            } else {
		                	canvas.drawText(bubble.text, bubble.x, bubble.y + fontHalfAscent[bubble.gameId], yellowPaint[bubble.gameId]);
			            }
			    	}
					mBubbleImage.setBounds(bubble.left, bubble.top, bubble.right, bubble.bottom);
					mBubbleImage.draw(canvas);
                    if (showingGames) {
						canvas.drawText(bubble.speech, bubble.x, bubble.bottom, bonusPaint);
                        if (bubble.icon >= 0) {
                            icons[bubble.icon].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
                            icons[bubble.icon].draw(canvas);
                        }
					} else if (showingScore) {
                        if (bubble.icon > 0) {
                            icons[bubble.icon].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
                            icons[bubble.icon].draw(canvas);
							canvas.drawText(bubble.speech, bubble.x, bubble.bottom, bonusPaint);
                        }
                    } else if (showingLevels) {
                        if (bubble.icon == 0) {
                            icons[0].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
                            icons[0].draw(canvas);
                        } else if (bubble.icon > 0) {
                            icons[bubble.icon].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
                            icons[bubble.icon].draw(canvas);
                        }
						canvas.drawText(bubble.speech, bubble.x, bubble.bottom, bonusPaint);
						starCnt = bubble.stars;
						// Each nested check draws one more star to the right, so stars values of 0
						// to 3 draw that many.
						if (starCnt-- > 0) {
							starL = (int)bubble.x + starDX;
							starR = starL + starWH;
							starT = bubble.bottom;
							starB = starT + starWH;
							mStarImage.setBounds(starL, starT, starR, starB);
							mStarImage.draw(canvas);
							if (starCnt-- > 0) {
								starL += starWH;
								starR += starWH;
                                mStarImage.setBounds(starL, starT, starR, starB);
								mStarImage.draw(canvas);
								if (starCnt-- > 0) {
									starL += starWH;
									starR += starWH;
                                    mStarImage.setBounds(starL, starT, starR, starB);
									mStarImage.draw(canvas);
								}
							}
						}
                    }
				}
			}
		}
		if (showSoap) {
			mSoapImage.draw(canvas);
		}
		if (showingScore) {
            canvas.drawText("Level Score:", bigScoreX, levelY, bonusPaint);
            canvas.drawText(bonusScore, bigScoreX, bonusY, bonusPaint);
		    canvas.drawText(Integer.toString(score), bigScoreX, bigScoreY, scorePaint);
            canvas.drawText(highScoreText, bigScoreX, highY, bonusPaint);
		}
		if (showingGames) {
			canvas.drawText(chooseGame, gameTitleX, gameChooseY, bonusPaint);
			canvas.drawTextOnPath(appName, mPath, 0, 0, titlePaint);
			canvas.drawText(copyright, gameTitleX, copyY, copyPaint);
		} else if (showingLevels) {
			canvas.drawText(chooseLevel, gameTitleX, gameChooseY, bonusPaint);
			canvas.drawTextOnPath(appName, mPath, 0, 0, titlePaint);
		} else {
			mWandImage.draw(canvas);
			canvas.drawText("Level:", xLevel, yLevel, leftPaint);
			canvas.drawText(Integer.toString(gameLevelCurrent), xLevelN, yLevel, rightPaint);
			canvas.drawText("Time:", xTime, yLevel, leftPaint);
	        canvas.drawText(timeTotal, xTimeText, yLevel, rightPaint);
			canvas.drawText("Score:", xScoreText, yLevel, leftPaint);
		    canvas.drawText(Integer.toString(score), xScore, yLevel, rightPaint);
		}
	}

    /**
     * Runs on the speech timer thread and blocks it until a blow is heard or touch or keyBack
     * clears waitingForBlow. If the recorder cannot start, waitingForBlow is still left true so a
     * touch can stand in for the blow.
     */
    public void waitForBlow() {
    	// Sixteen times the minimum buffer gives the recorder room if reads fall behind.
    	bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding) * 16;
        boolean audioInitialized = true;
		try {
            audioRecord = new AudioRecord(android.media.MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfiguration, audioEncoding, bufferSize);
        } catch (Exception e) {
	    	Log.e(Global.LOG_TAG, "Error: " + e.toString());
            audioInitialized = false;
		}
		waitingForBlow = false;
	    if (audioInitialized && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
		    try {
                audioRecord.startRecording();
			    waitingForBlow = true;
                Log.v(Global.LOG_TAG, "Audio recording started");
	    	} catch (IllegalStateException e) {
		    	Log.e(Global.LOG_TAG, "Error: " + e.toString());
    		}
    	}
	    if (waitingForBlow) {
		    while (waitingForBlow) {
				// Each pass reads up to 256 samples; when fewer arrive, the rest of toTransform
				// keeps older values.
				bufferReadResult = audioRecord.read(buffer, 0, blockSize);
				for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
					toTransform[i] = buffer[i] / 32768.0; // signed 16 bit
				}
				transformer.ft(toTransform);
				average = 0;
				for (int i = 0; i < blockSizeHalf; i++) {
					average += Math.abs(toTransform[i]);
				}
				// The mean absolute value of the first 128 entries is multiplied by 10 and
				// compared with Global.BLOW_THRESHOLD; the first block above it counts as a blow.
				average *= 10.0;
				average /= blockSizeHalf;
				if (average > threshold) {
                    waitingForBlow = false;
					wandBlow = true;
				}
		    }
		} else {
			waitingForBlow = true;
		}
		// clean up; a recorder that never initialized is released too
		if (audioInitialized && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            Log.v(Global.LOG_TAG, "Stopping and releasing audio");
			audioRecord.stop();
		}
		if (audioInitialized) audioRecord.release();
    }
}
