package fennetor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Being both the canvas and the Runnable, one object owns the buffer, the game state and the frame
 * pacing. Key callbacks arrive on the UI thread, while run() only requests repaints from its own
 * thread.
 */
public class GameCanvas extends FullCanvas implements Runnable 
{

	/**
	 * Set by pauseDisplay. While true the frame loop keeps running but requests no repaints, and
	 * resumeDisplay makes the canvas current again.
	 */
	static boolean displayPaused = false;

	/** Holds the delay between frames. */
	static int frameDelay = 20;

	/*---------------- ATTRIBUTES ---------------*/
		
 	public static boolean hintsEnabled=true;
 	/**
 	 * Derived from the first-run flag savedScores[19] in loadData. On the practice board it shows
 	 * a "select hole 1" note until handleBoardKey spends one key clearing it.
 	 */
 	public boolean showIntro=true;
 	
	/**
	 * Scorecard keys only lead on to the next hole when this is 3. The main-menu scorecard entry
	 * sets 2, so from there any non-arrow key returns to the menu.
	 */
	public static byte phase;
	/**
	 * Last hole whose strokes the scorecard lists, set from the resume index when the scorecard is
	 * opened from the main menu.
	 */
	public static byte lastPlayedHole;
	/**Indicates which game should start */
	public static byte playMode = -1;
	/**
	 * When set, the scorecard draws a "course completed" box, and the next scorecard key only
	 * closes it and blanks the buffer.
	 */
	public static boolean overlayOpen = false;
	/**
	 * Selects both what paintScreen draws and how keyPressed routes input. It starts at 11, so the
	 * first frame creates the buffer and shows the logo.
	 */
	public byte screenState = 11;
	/** terrain / surfaces data */
	protected static byte[][] terrainMap = null;

	/**
	 * True while the board runs the timed move to a hole (holeStage 0 to 2). During it
	 * handleBoardKey ignores every key except -7.
	 */
	boolean holeActive;
	/**
	 * Stage 0 waits 2 s and then moves to the next hole, stage 1 repositions the selector, and
	 * stage 2 waits 2 s and then starts the hole. The value -1 means no move has started yet.
	 */
	byte holeStage = -1;
	long stageStart;
	public byte page;
	boolean courseHelpShown = false;
	boolean clubHelpShown = false;
	boolean shootHelpShown = false;
	long lastInputTime;
	boolean visible = true;
	/**
	 * Zero-based hole index 0..17, used for holePars, holeStrokes, savedScores and the board cells
	 * cellX/cellY.
	 */
	byte currentHole;
	byte selectedHole;
	byte[] holePars;
	byte[] slopeDirections;
	byte[] slopeStrengths;
	/**
	 * 20-byte persisted block. Entries 0..17 hold each hole's best result encoded as (strokes -
	 * par) - 117, with -128 meaning none. Entry 18 is the hole to resume at and entry 19 the
	 * first-run flag.
	 */
	byte[] savedScores;
	/**
	 * Strokes per hole in the current round, -128 for holes not played. Kept in bytes 20..37 of
	 * the saved record.
	 */
	byte[] holeStrokes;
	/**
	 * Scorecard totals, recomputed by recalcTotals or by the main-menu scorecard entry. totalScore
	 * sums the decoded best results, not this round.
	 */
	short totalPar;
	short totalStrokes;
	short totalOver;
	short totalScore;
	short[] iconSprite = null;
	short[] titleSprite = null;
	/**
	 * run() sets this to true before every frame. States that manage their own drawing clear it,
	 * so paintScreen skips the corner line and the "PRESS ANY KEY" blink.
	 */
	public boolean repaintNeeded;
	boolean scoreChanged;
	boolean topBarChanged;
	boolean bottomBarChanged;
	boolean pendingRedraw;
	boolean practiceHelpShown = false;

	/**
	 * Set to the last key pressed, or to -100 if no key is
	 * pressed anymore (for constant power shooting)
	 */
	public int lastKey = -100;

	/**
	 * Screen to return to from the in-game menu or the ScreenRenderer overlay: 0 hole view, 1 shot
	 * view, 2 main menu. setGameMenu picks its menu set from it.
	 */
	public byte returnScreen;


	/**
	 * First hole whose strokes the scorecard may show. showScorecard resets it to 0 each time it
	 * draws.
	 */
	public byte scoreFrom = 0;

	/**
	 * Ends the loop in run(), which then saves the data and destroys the MIDlet.
	 */
	public boolean exitRequested;
	public FenneTor midlet = null;
	/**
	 * Off-screen image created in state 11 that every screen draws into. paint copies it to the
	 * display in one drawImage call.
	 */
	public Image bufferImage = null;
	public Graphics bufferGraphics = null;
	public DirectGraphics directGraphics = null;
	/**
	 * Rectangle from GameGraphics.makeRect. Entries 0 and 1 offset, and entries 2 and 3 clip, the
	 * background image images[1] drawn behind the main menu and the no-space screen.
	 */
	short[] clipRect;
	byte[] pendingBytes=null;

	short menuSel = 0;
	public short[] windSprite;
	public int windX;
	public int windY;
	byte windStrength;
	public short[] pointerSprite;
	public short[] panelSprite;

	/**
	 * Fourteen clubs, each pairing a trig-table index (type) with an amount. initClubs derives a
	 * range from them.
	 */
	public TypedAmount[] clubs;
	public byte clubIdx;

	boolean messagesActive;
	long timerStart;
	byte messageStep;

	byte scoreMode=0;

	boolean blinkOn;
	/**
	 * Three overlay slots. A slot with null text, or a negative style or y, ends the list drawn by
	 * drawMessages.
	 */
	String[] messageLines={ null, null, null };
	int[] messageStyles={ -1, -1, -1 };
	int[] messageYs={ -1, -1, -1 };

	public boolean tutorialMode=false;
	public boolean practiceMode=false;

	/**
	 * Animation drawn over the main-menu background each frame by handleMenuAction.
	 */
	Animation anim=null;

	/**
	 * Board coordinates of the 18 hole icons, indexed by hole. The selector sprite is moved onto
	 * the current hole's entry.
	 */
	short[] cellX={20,47,82,119,126,92,60,37,56,86,120,102,39,41,82,114,127,97};
	short[] cellY={167,184,188,180,143,139,153,126,102,111,113,90,43,17,34,28,4,2};
	short[] selectorSprite=null;
	/**
	 * Selector blink counter. drawMenuScreen draws the selector on counts 1-4, hides it on 5-10
	 * and wraps after 10.
	 */
	byte pulseCount=0;

	static int skipFrames=0;

	/**
	 * Ticker state: scrollView is the shown window of at most 26 characters, and scrollIndex is
	 * the position in scrollText of its last character.
	 */
	String scrollText;
	String scrollView;
	boolean scrolling=false;
	long scrollDeadline;
	byte scrollIndex;
	/**
	 * Persisted as bit 0 of the flags byte. It also selects the sound-on or sound-off variant of
	 * every menu.
	 */
	static boolean soundOn = true;
	static boolean fastMode = false;

	/**
	 * One frame: advances and draws the current screen into the buffer, adds the message and
	 * ticker overlays, applies a held key, then copies the buffer with anchor 20 (TOP | LEFT). A
	 * held key's effect therefore appears on the next frame.
	 */
	public final void paint( Graphics g )
	{
		paintScreen( g );

		drawMessages();
		drawScrollText();
		processHeldKey();
		g.drawImage( bufferImage, 0, 0, 20 );
	}

	/**
	 * The canvas becomes current before the thread starts, so the first repaints reach a displayed
	 * canvas. FenneTor.instance must already be set.
	 */
	GameCanvas()
	{
		Display.getDisplay( FenneTor.instance ).setCurrent( this );

		// Starts the game thread!
		new Thread( this ).start();
	}

	/** Starts the display. */
    public final void resumeDisplay()
	{
		if( displayPaused )
		{
			displayPaused = false;

			// The displayable is only set again when coming back from a pause; a repaint is
			// requested in both cases.
			Display.getDisplay( FenneTor.instance ).setCurrent( this );
		}

		repaint();
    }

    public final void pauseDisplay()
	{
		// Suspends repainting in the main thread.
		displayPaused = true;
    }

    /** The main game thread. */
    public final void run()
	{
        exitRequested = false;

		// serviceRepaints blocks until paint has run, so all game logic runs inside paint on the
		// UI thread. This thread only paces the frames.
		while( !exitRequested )
		{
			// Renders the frame...
			repaintNeeded = true;

			if( !displayPaused )
			{
				repaint();
				serviceRepaints();
			}

			try
			{
				Thread.sleep( frameDelay );
			}
			catch( Exception ignore ) { }
		}

		// Saves the data
		saveData();

		// ...and releases resources.
		releaseResources();

		// Quits the application.
		FenneTor.instance.destroyApp( true );
    }

	// Update the animation.
	private final void paintScreen(Graphics g)
	{

		// Each case advances one screen. Several clear repaintNeeded because they draw their whole
		// frame themselves.
		switch(screenState)
		{
			case 0:
				HoleScreen.update();
				break;
			case 1:
				// GolfScreen states 1 and 5 clear repaintNeeded, so nothing is drawn over them
				// afterwards.
				GolfScreen.runFrame( g );
				if( GolfScreen.state == 1 || GolfScreen.state == 5 )
					repaintNeeded = false;
				break;
			case 2:
				GameGraphics.images[11] = null;
				handleMenuAction();
				break;
			case 3:
				advanceHole();
				repaintNeeded = false;
				break;
			case 4:
				handleGameMenu();
			  	break;
			case 5:
				repaintNeeded = false;
				showScorecard();
		  		break;
			case 6:
				repaintNeeded = false;
				drawCredits();
				break;
			case 7:
				repaintNeeded = false;
				// The screen the overlay was opened from keeps updating underneath it. Any other
				// origin gets a black fill instead.
				if( returnScreen == 0 )
					HoleScreen.update();
				else if( returnScreen == 1 )
					GolfScreen.updateFrame();
				else
				{
					bufferGraphics.setColor(0x000000);
					bufferGraphics.fillRect(0,0,176,208);
				}
				ScreenRenderer.renderCurrent();
		  		break;
			case 8:
				repaintNeeded = false;
				showCopyright();
		  		break;
			case 11:
				// Minimal init. Load and display logo.

				// Create the buffer image
				bufferImage = Image.createImage(176,208);
				bufferGraphics = bufferImage.getGraphics();
				bufferGraphics.setClip(0,0,176,208);
				directGraphics = DirectUtils.getDirectGraphics(
				  	bufferGraphics );

				// Draw the logo.
				screenState=12;
				repaintNeeded = false;
				bufferGraphics.setClip(0,0,176,208);

			   	bufferGraphics.setColor( 0x00ffffff );
				bufferGraphics.fillRect( 0, 0, 176, 208 );

				bufferGraphics.setClip(38,94,101,22);

				// loadImageTable must come first because it supplies dataStream and resourceSizes.
				// Resources are read in order from that one stream, so resource 0 has to be
				// consumed before startLoading reads resource 1 onward.
				GameGraphics.loadImageTable(this);

				try
				{
					GameGraphics.imageBytes[0] = new byte[GameGraphics.resourceSizes[0]];
					GameGraphics.dataStream.readFully(GameGraphics.imageBytes[0]);
					GameGraphics.images[0] = Image.createImage(GameGraphics.imageBytes[0], 0, GameGraphics.resourceSizes[0]);
					// The raw bytes are dropped as soon as the image exists, to free heap.
					GameGraphics.imageBytes[0] = null;
					bufferGraphics.drawImage( GameGraphics.images[0], 38, 94, 20 );
				}
				catch(Exception e){System.out.println("could not open logo");}

				bufferGraphics.setClip(0,0,176,208);
				// Starts the startup timer. startLoading busy-waits until 4 s after this, so the
				// logo stays up at least that long.
				timerStart = System.currentTimeMillis();

				// The logo's pixels are already in the buffer, so the image itself can be
				// released.
				GameGraphics.images[0]=null;
				System.gc();
				break;
			case 12: // Postlogo state

				GameGraphics.images[1] = null;

				repaintNeeded = false;
				startLoading();
				timerStart = System.currentTimeMillis();
				break;
			case 13:
				showNoSpaceMessage();
				break;
			case 14:
				drawMenuScreen();
				handleBoardMenu();
				repaintNeeded = false;
				break;
		}


		// Runs after the screen's own drawing, so the corner line and the prompt sit on top of it.
		if (repaintNeeded && screenState != 7) // no need to repaint the offscreen buffer in state 7
		{
			if (screenState != 2)// don't draw the line in the option menu
			{
				bufferGraphics.setColor(0x00000000);
				bufferGraphics.drawLine(175, 207, 165, 207);
			}

			if ((screenState == 2) && !OptionsMenu.menuOpen)
			{
				// blinkFrame counts 1..15. Frames 1-6 draw the prompt, frames 7-15 leave it off,
				// and at 15 the counter resets to 0.
				OptionsMenu.blinkFrame++;
				if (OptionsMenu.blinkFrame < 7)
				{
					bufferGraphics.setColor(75, 0, 89);
					bufferGraphics.fillRect(41, 168, 94, 21);
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					bufferGraphics.drawString("PRESS ANY KEY", 47, 173, Graphics.TOP | Graphics.LEFT);
				}
				else if (OptionsMenu.blinkFrame > 14)
					OptionsMenu.blinkFrame = 0;
			}
		}
	}

	private final void releaseResources()
	{
	}

	/**
	 * Shown in state 13 when ensureSaveRecord fails. Any key then restarts the startup sequence
	 * from state 11.
	 */
	private final void showNoSpaceMessage()
	{
		bufferGraphics.setColor( 0x00000000 );
		bufferGraphics.fillRect( 0, 0, 176, 208 );

		GameGraphics.drawText( "NOT ENOUGH SPACE", -1, 60 );
		GameGraphics.drawText( "TO SAVE.", -1, 80 );
		GameGraphics.drawText( "PLEASE DELETE", -1, 100 );
		GameGraphics.drawText( "AN APPLICATION TO", -1, 120 );
		GameGraphics.drawText( "FREE MEMORY", -1, 140 );
	}

	/**
	 * Each 350 ms, blinkOn flips and messageStep rises, and text is drawn only while blinkOn is
	 * set. From setMessageLine (step 0, on), the text shows during 0-350, 700-1050 and 1400-1750
	 * ms. The flip at 1750 ms makes step 5, and the next call switches the overlay off.
	 */
	public final void drawMessages()
	{
		if (!messagesActive) return;
		if (messageStep <=4) {
			long t=System.currentTimeMillis();
			if ((t-timerStart)>=350) {
				timerStart=t;
				blinkOn=!blinkOn;
				messageStep++;
			}
			if (blinkOn) {
				// Strings are compared by reference, so this matches only when the slot holds the
				// interned "GREAT" literal. That case draws an image from images[18] in place of
				// text.
				if (messageLines[0]=="GREAT") {
					short[] rect=null;
		    		rect=GameGraphics.makeSpriteInfo(0,0,79,41);
		    		rect[4]=48;
		    		rect[5]=73;
		    		bufferGraphics.setClip(rect[4],rect[5],rect[2],rect[3]);
		    		bufferGraphics.drawImage(GameGraphics.images[18],rect[4]-rect[0],rect[5]-rect[1],Graphics.TOP|Graphics.LEFT);
		    		bufferGraphics.setClip(0,0,176,208);
		    		return;
				}
				int i=0;
				// Drawing stops at the first unused slot, so slots must be filled from 0 upward.
				while ((i<3) && (messageLines[i]!=null)
						&& (messageStyles[i]>=0) && (messageYs[i]>=0)) {
					if (messageStyles[i]==1)
						GameGraphics.drawTextReversed(messageLines[i],-1,messageYs[i]);
					else
						GameGraphics.drawText(messageLines[i],-1,messageYs[i]);
					i++;
				}
			}
		} else {
			messagesActive=false;
		}
	}

	/**
	 * Slot 0 restarts the blink cycle shown on. Every call clears the slots after it, so callers
	 * set slots in order 0, 1, 2.
	 */
	public final void setMessageLine(int slot,String s,int style, int y)
	{
		if (slot==0) {
			messageStep = 0;
			timerStart = System.currentTimeMillis();
			blinkOn = true;
			messagesActive = true;
		}
		messageLines[slot]=s;
		messageStyles[slot]=(byte)style;
		messageYs[slot]=(short)y;
		for (int i=slot+1;i<3;i++) {
			messageLines[i]=null;
			messageStyles[i]=-1;
			messageYs[i]=-1;
		}
	}

	/**
	 * Called on every key press, so any key hides the current message.
	 */
	public final void clearMessages()
	{
		messagesActive=false;
	}

	/**
	 * Draws the play HUD: one-based hole number, par, current club icon and name, two distance
	 * values, the power and direction meters, and wind only when off the green.
	 */
	public final void drawHoleInfo()
	{
		GameGraphics.drawText("HOLE ",5,4);
		GameGraphics.drawText(""+(currentHole+1),45,4);
		GameGraphics.drawText("PAR",5,15);
		GameGraphics.drawText(""+holePars[currentHole],35,15);
		// The club icon is taken from images[2] at row clubIdx*10, so each club has its own
		// 10-pixel-high icon.
		pointerSprite = GameGraphics.makeSpriteInfo(21, 0 + clubIdx*10, 8, 10);
		pointerSprite[4]=4;
		pointerSprite[5]=194;

		panelSprite[4]=0;
		panelSprite[5]=187;
		GameGraphics.drawSprite( panelSprite, panelSprite[4], panelSprite[5], GameGraphics.images[9]);
		GameGraphics.drawSprite( pointerSprite, pointerSprite[4], pointerSprite[5], GameGraphics.images[2]);
		GameGraphics.drawText(GameGraphics.clubNames[clubIdx],pointerSprite[4]+9,pointerSprite[5]);
		GameGraphics.drawText(""+GolfGame.shotDistance,5,37);
		GameGraphics.drawText(""+GolfGame.distanceToHole,5,26);
		GameGraphics.drawText("Y",30,37);
		GameGraphics.drawText("Y",30,26);
		GolfScreen.powerMeter.render();
		GolfScreen.directionMeter.render();
		if (!GolfGame.onGreen) {
			GameGraphics.drawText(""+windStrength, 145, 6);
			windSprite[4]=176-22;
			windSprite[5]=1;
			GameGraphics.drawSprite(windSprite,windSprite[4],windSprite[5],GameGraphics.images[2]);
		}
	}


	/** Initializes the game state. */
	public final void initGameState()
	{
		// Must run before loadData, which fills holeStrokes allocated here. Startup and
		// drawSelectBoard also need the sprites and terrain set up here.
		if( !loadTerrain() )
			return;

		iconSprite=GameGraphics.makeSpriteInfo(46,23,23,20);

		titleSprite=GameGraphics.makeSpriteInfo(149,0,28,34);
		selectorSprite=GameGraphics.makeSpriteInfo(111,0,19,24);

		windSprite=GameGraphics.makeSpriteInfo(0,0,21,21);
		windSprite[4]=154;
		windSprite[5]=1;

		OptionsMenu.setGraphics(bufferGraphics);
		initClubs();
		// Pars sum to 72 over the 18 holes, which is the totalPar every scorecard shows.
		holePars=new byte[18];
		holePars[0] = 4;
		holePars[1] = 3;
		holePars[2] = 5;

		holePars[3] = 4;
		holePars[4] = 4;
		holePars[5] = 5;

		holePars[6] = 3;
		holePars[7] = 4;
		holePars[8] = 5;

		holePars[9] = 3;
		holePars[10] = 4;
		holePars[11] = 4;

		holePars[12] = 3;
		holePars[13] = 5;
		holePars[14] = 4;

		holePars[15] = 4;
		holePars[16] = 3;
		holePars[17] = 5;


		slopeStrengths = new byte[18];
		for (byte i=0;i<18;i++) slopeStrengths[i]=4;

		slopeDirections=new byte[18];

		slopeDirections[0] = 0;
		slopeDirections[1] = 0;
		slopeDirections[2] = 4;

		slopeDirections[3] = 5;
		slopeDirections[4] = 4;
		slopeDirections[5] = 5;

		slopeDirections[6] = 3;
		slopeDirections[7] = 4;
		slopeDirections[8] = 5;

		slopeDirections[9] = 3;
		slopeDirections[10] = 4;
		slopeDirections[11] = 4;

		slopeDirections[12] = 3;
		slopeDirections[13] = 5;
		slopeDirections[14] = 4;

		slopeDirections[15] = 4;
		slopeDirections[16] = 3;
		slopeDirections[17] = 5;

		
		// Direction values above 7 are clamped to 0 for indices 0 to 16.
		for(byte k = 0; k < 17; k++)
		{
			if (slopeDirections[k] > 7) slopeDirections[k] = 0;
		}

		holeStrokes=new byte[18];
		// Zero strokes here are replaced by stored values or by -128 when loadData runs next.
		for (byte i=0;i<18;i++) holeStrokes[i]=0;
	}

	/**
	 * Clears this round's strokes and the resume index but keeps each hole's best result, then
	 * persists them.
	 */
	private final void resetScores()
	{
		for (byte i=0,l=(byte)holeStrokes.length; i<l; i++)
			holeStrokes[i]=-128;
	    savedScores[18]=0;
	    saveData();
	}

	/**
	 * Reads the 39-byte record: bytes 0-19 go to savedScores, 20-37 to holeStrokes, and byte 38
	 * holds the flags (bit 0 sound, bit 1 hints). savedScores is reallocated here, but holeStrokes
	 * must already exist.
	 */
	public final void loadData()
	{
		savedScores = new byte[20];
		try
		{
			// Creates the store if needed. Only the first record the enumeration returns is read.
			RecordStore rs=RecordStore.openRecordStore("RGdata",true);
			RecordEnumeration r=rs.enumerateRecords(null,null,false);
			if (r.hasNextElement()) {
				byte[] b2=rs.getRecord(r.nextRecordId());
				for (int i = 0; i < 20; i++)
			 	{
			  	savedScores[i]=b2[i];
				}
		 		for (int i=20;i<38;i++)
				{
			  	holeStrokes[i-20]=b2[i];
				}
				if ((b2[38]&1)!=0) soundOn=true; else soundOn=false;
				if ((b2[38]&2)!=0) hintsEnabled=true; else hintsEnabled=false;
			} else {
				// With no record yet the defaults are only held in memory. ensureSaveRecord writes
				// them during startup.
				for (int i = 0; i < 18; i++) savedScores[i]=-128;
			  	savedScores[18]=0;
			  	savedScores[19]=0;//tutorial viewed or not
				for (int i=0;i<18;i++) holeStrokes[i]=-128;//score

			}
			r.destroy();
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			// A failure to read falls back to empty scores and tries to write them back at once.
			for (int i = 0; i < 18; i++) savedScores[i]=-128;
		  	savedScores[18]=0;
			savedScores[19]=0;
			for (int i=0;i<18;i++) holeStrokes[i]=-128;
			saveData();
		}
		// Byte 19 stays 0 until hole 1 is first started, so the intro note appears until then.
		if (savedScores[19]==0)
			showIntro=true;
		else
			showIntro=false;
		System.gc();
	}

	/**
	 * Packs savedScores, holeStrokes and the two flags into the same 39-byte layout loadData
	 * reads.
	 */
	public final void saveData()
	{
		byte[] b = new byte[39];
		for (int i = 0; i < 20; i++)
		 {
		  b[i]=savedScores[i];
		 }
		 for (int i=20;i<38;i++)
		 {
		  b[i]=holeStrokes[i-20];
		 }
		 b[38]=0;
		 if ( soundOn)
		  b[38]|=1;
		 if (hintsEnabled)
		  b[38]|=2;

		RecordStore rs=null;
		RecordEnumeration r=null;
		try
		{
			rs=RecordStore.openRecordStore("RGdata",true);
			r=rs.enumerateRecords(null,null,false);
			// Overwrites the first record if there is one, otherwise adds one.
			if (r.hasNextElement()) {
				rs.setRecord(r.nextRecordId(),b,0,b.length);
			} else {
				rs.addRecord(b,0,b.length);
			}
			r.destroy();
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			if (r!=null) r.destroy();
			try { if (rs!=null) rs.closeRecordStore(); } catch( Exception e2 ) {}
		}
	}


	/**
	 * Builds the 14 clubs and resets the selection to club 0. The pointer and panel sprites made
	 * here are used by drawHoleInfo.
	 */
	private void initClubs()
	{
		pointerSprite=GameGraphics.makeSpriteInfo(21,0,8,10);
		panelSprite=GameGraphics.makeSpriteInfo(0,0,35,21);
		clubIdx=0;

		clubs=new TypedAmount[14];
		clubs[0]=new TypedAmount((short)2,1572864);
		clubs[1]=new TypedAmount((short)75,2293760);
		clubs[2]=new TypedAmount((short)70,2293760);
		clubs[3]=new TypedAmount((short)67,2359296);
		clubs[4]=new TypedAmount((short)65,2490368);
		clubs[5]=new TypedAmount((short)62,2621440);
		clubs[6]=new TypedAmount((short)60,2752512);
		clubs[7]=new TypedAmount((short)57,2883584);
		clubs[8]=new TypedAmount((short)55,3014656);
		clubs[9]=new TypedAmount((short)52,3145728);
		clubs[10]=new TypedAmount((short)50,3276800);
		clubs[11]=new TypedAmount((short)35,3538944);
		clubs[12]=new TypedAmount((short)40,3801088);
		clubs[13]=new TypedAmount((short)45,4128768);

		long swl,swh;
		

		// Club 0's range is fixed at 40 rather than computed.
		clubs[0].range=40;
		for (int i=1;i<clubs.length;i++) {

			// Range is a fixed-point product: swl = (2*amount*cos[type]) >> 16, swh =
			// amount*sin[type] / 642688, and range = (swl*swh) >> 32, truncated to a short.
			swl = (2L*clubs[i].amount*GameGraphics.cosTable[clubs[i].type])>>16;
			swh = (long)clubs[i].amount*GameGraphics.sinTable[clubs[i].type]/642688;
			clubs[i].range=(short)(swl*swh>>32);
		}
	}

	public final void startLoading()
	{


		try
		{
			// Reads resources 1 up to resourceCount - 18 from the stream, right after the logo.
			// The last 17 are not read here.
			for(int j = 1; j < (GameGraphics.resourceCount - 17); j++)
			{
				GameGraphics.imageBytes[j] = new byte[GameGraphics.resourceSizes[j]];
				GameGraphics.dataStream.readFully(GameGraphics.imageBytes[j]);
				GameGraphics.images[j] = Image.createImage(GameGraphics.imageBytes[j], 0, GameGraphics.resourceSizes[j]);
				GameGraphics.imageBytes[j] = null;
			}
		}
		catch(Exception e){System.out.println("could not open images");}


		System.gc();
		anim= new Animation(true);
		if( !anim.start( true, (short) 50, true, (byte) 0, 107, 133, (byte) 4, false, (short) 177, (short) 0, (byte) 15, (byte) 14, (byte) 0, (byte) 1))
			return;

		clipRect = GameGraphics.makeRect( 0, 0, 176, 280);
		GameGraphics.setCellLayout((short) 0, (short) 0, (short) 5, (short) 7);
		GameGraphics.loadTrigTables();
		SoundManager.loadSounds();

		// initGameState allocates holeStrokes before loadData fills it.
		initGameState();
		loadData();

		// If the record cannot be created or rewritten, startup stops on the no-space screen.
		if (!ensureSaveRecord()) {
			screenState=13;
			return;
		}

		HoleScreen.init(this);
		GolfGame.initGame(this);
		GolfScreen.initGame(this);
		GolfScreen.loadResources();
		ScreenRenderer.init(this);
		long t=System.currentTimeMillis();
		// Busy-waits until 4 s after the logo appeared, blocking this frame for the remaining
		// time.
		while (t-timerStart<=4000) {
			t=System.currentTimeMillis();
		}
		System.gc();

		screenState = 8;
	}

	/**
	 * Draws credit page 0 or 1, chosen by page, on a solid background. keyPressed's state-6 branch
	 * steps through the pages.
	 */
	private void drawCredits()
	{
		bufferGraphics.setColor(0x6BFF52);
		bufferGraphics.fillRect(0,0,176,208);
		switch(page) {
			case 0:
  				GameGraphics.drawText("RAYMAN GOLF",-1,35);
  				GameGraphics.drawText("VERSION 1.0.7",-1,47);
  				GameGraphics.drawText("@NORTHWIND 2002",-1,59);
  				GameGraphics.drawText("PROJECT MANAGER",-1,99);
  				GameGraphics.drawText("ANNA BERG",-1,111);
  				GameGraphics.drawText("PROGRAMMING",-1,141);
  				GameGraphics.drawText("PAUL MORAN",-1,153);
  				GameGraphics.drawText("ELENA VOSS",-1,165);
  			break;
			case 1:

				GameGraphics.drawText("ART DIRECTOR",-1,25);
				GameGraphics.drawText("HUGO LANE",-1,37);
				GameGraphics.drawText("GRAFICS",-1,67);
				GameGraphics.drawText("NORA PIKE",-1,79);
				GameGraphics.drawText("SOUND DESIGN",-1,109);
				GameGraphics.drawText("LEO FARRIS",-1,121);
				GameGraphics.drawText("GAME DESIGN",-1,151);
				GameGraphics.drawText("IVAN RUSSO",-1,163);


  			break;
			}
	}


	/**
	 * Stores this hole's strokes, updates its best result, saves, and recomputes totals. Example:
	 * 5 strokes on a par 4 gives score 1. An empty best (-128), or one decoding to more than 1, is
	 * replaced by 1-117 = -116, which decodes back to 1. Strokes and overs are summed only up to
	 * currentHole.
	 */
	public final void recalcTotals() {
		selectedHole=currentHole;
		if (selectedHole>17) {
			selectedHole=17;
		}
		holeStrokes[currentHole]=HoleScreen.strokes;
		byte score=(byte)(holeStrokes[currentHole]-holePars[currentHole]);
		if ((savedScores[currentHole]==-128)||(savedScores[currentHole]+117>score)) {
			savedScores[currentHole]=(byte)(score-117);
		}
		saveData();
		totalPar=0;
		totalStrokes=0;
		totalOver=0;
		totalScore=0;
		for (byte i=0;i<18;i++) {
			totalPar+=holePars[i];
			if (i<=currentHole) {
				totalStrokes+=holeStrokes[i];
				totalOver+=(holeStrokes[i]-holePars[i]);
			}
			if (savedScores[i]!=-128) totalScore+=(savedScores[i]+117);
		}
	}

	/**
	 * Left/right keys move the highlighted row within 0..17, and the edges play music 6 instead.
	 * Any other key either goes on to the next hole's board transition (phase 3, not the last
	 * hole) or returns to the main menu.
	 */
	private void handleScorecardKey( int keyCode )
	{

		if( overlayOpen )
		{
			overlayOpen = false;
			bufferGraphics.setColor( 0x00000000 );
	    	bufferGraphics.fillRect( 0, 0, 176, 208 );
			return;
		}

		switch( keyCode )
		{
			case -4:
			case -2:
			case KEY_NUM6:
				if (selectedHole==17){
					SoundManager.playMusic( 6 );
					return;
				}
				else
					SoundManager.playSfx( 5 );
				selectedHole++;
				break;
			case -3:
			case -1:
			case KEY_NUM4:
				if (selectedHole==0){
					SoundManager.playMusic( 6 );
					return;
				}
				else
					SoundManager.playSfx( 4 );
				selectedHole--;
				break;
			default:
				// Going on sets holeStage 0 in state 3, so advanceHole waits 2 s and then
				// increments currentHole.
				if (phase==3)
				{
					if (currentHole<17)
					{
						GameGraphics.drawSprite(selectorSprite,selectorSprite[4],selectorSprite[5],GameGraphics.images[12]);
						holeActive=true;
						stageStart=System.currentTimeMillis();
						holeStage=0;
						screenState=3;
						System.gc();
					}
					else
					{
						if (!soundOn)
							OptionsMenu.setMenu( 0 );
						else
							OptionsMenu.setMenu( 1 );
						screenState=2;
						currentHole=0;
					}
				}
				else
				{
					if (!soundOn)
						OptionsMenu.setMenu( 0 );
					else
						OptionsMenu.setMenu( 1 );
					screenState = 2;
				}
			break;
		}
	}

	/**
	 * Repeats the stored key each frame while it is held. Only the hole view records lastKey, so
	 * only it repeats.
	 */
	protected final void processHeldKey()
	{
		if( lastKey == -100 )
			return;

		switch( screenState )
		{
			case 0:
			   HoleScreen.repeatKey();
			   break;
			default:
				break;
		}
	}

	/**
	 * Releasing any key ends the repeat for every screen.
	 */
	protected final void keyReleased( int keyCode )
	{
		switch( screenState )
		{
			case 0:
				HoleScreen.resetKeySteps();
				break;
			default:
				break;
		}

		lastKey = -100;
	}

	/**
	 * Routes a key by screenState. Key -12 saves and quits from anywhere, and state 9 quits on any
	 * key.
	 */
	protected final void keyPressed( int keyCode )
	{
		if (keyCode == -12) {
			saveData();
			exitRequested = true;
		}

		if( screenState == 9 )
			exitRequested = true;

		lastInputTime = System.currentTimeMillis();

		// Cleared first, so only the hole-view branch below keeps a key for repeating.
		lastKey = -100;
		clearMessages();
		clearMessages();
		switch (screenState) {
			case 0:
				HoleScreen.handleKey(keyCode);
				lastKey = keyCode;
				break;
			case 1:
				GolfScreen.onKey(keyCode);
				break;
			case 2:
				// While the main menu is closed, any key is passed on as -10, which the menu takes
				// as its open signal.
				if (!OptionsMenu.menuOpen)
					OptionsMenu.handleKey(-10);
				else
					OptionsMenu.handleKey(keyCode);
				break;
			case 3:
				handleBoardKey(keyCode);
				break;
			case 4:
				OptionsMenu.handleKey(keyCode);
				break;
			case 5:
				handleScorecardKey(keyCode);
				break;
			case 6:
				 // Paging past the second credit page, or a select key, returns to the main menu.
				 switch (keyCode) {
				 	case -2:
				 	case KEY_NUM6:
				 	case KEY_NUM8:
						page++;
						if (page>1) {
			 				page=0;
							screenState=2;
						}
						break;
					case -1:
					case KEY_NUM2:
					case KEY_NUM4:
						if (page>0) page--;
					break;
					case -7:
					case KEY_NUM5:
					case -5:
					case 32:
						page=0;
						screenState=2;
						break;

				}
				break;
			case 7 : // Screen renderer

				ScreenRenderer.handleKey( keyCode );

				// The overlay ends once ScreenRenderer's state leaves 0..stateCount-1. Control
				// then returns to the saved screen with the ball position refreshed.
				if ( ScreenRenderer.screenState >= ScreenRenderer.stateCount
					 || ScreenRenderer.screenState < 0 )
				{

					screenState = returnScreen;
					updateBallCamera();
					lastInputTime = System.currentTimeMillis();

				}
				break;
			case 13:
				// Redraws the menu background and sets state 11, so the whole startup sequence,
				// including the save-record check, runs again.
				bufferGraphics.setClip(0,0,clipRect[2],clipRect[3]);
				bufferGraphics.drawImage(GameGraphics.images[1],0-clipRect[0],0-clipRect[1],Graphics.TOP|Graphics.LEFT);
				bufferGraphics.setClip(0,0,176,208);
				screenState = 11;
				break;
			case 14:
				OptionsMenu.handleKey(keyCode);
				break;

		}
	}



	/**
	 * Switches to the hole view in club-select mode with a three-line prompt, and shows the hint
	 * sprite in frame 6.
	 */
	public final void showSelectMenu() {
	HoleScreen.centerScrollOnTarget();
	setGameMenu();
	screenState=0;
	setMessageLine(0,"SELECT",1,70);
	setMessageLine(1,"CLUB",1,92);
	setMessageLine(2,"PRESS 0 FOR HELP",0,118);
	if (OptionsMenu.cycling)
		OptionsMenu.setSelected( (byte) 6 );
	HoleScreen.hintSprite[6]=1;
	GameGraphics.drawSprite(HoleScreen.hintSprite,HoleScreen.hintSprite[4],HoleScreen.hintSprite[5],GameGraphics.images[12]);
	}

	/**
	 * Resets the shot to the ball's start position and switches to the shot view with a two-line
	 * prompt.
	 */
	public final void showShootMenu()
	{
		GolfScreen.resetShot(GolfGame.startPos);
		setGameMenu();
		setMessageLine(0,"SHOOT!",1,80);
		setMessageLine(1,"PRESS 0 FOR HELP",0,107);
		screenState = 1;
		if (OptionsMenu.cycling)
			OptionsMenu.setSelected((byte)5);
	}

	/**
	 * Resumes at the stored hole index and starts the board transition at stage 2, so advanceHole
	 * starts the hole after 2 s.
	 */
	private final void startHole()
	{
		currentHole=savedScores[18];
		scoreFrom=currentHole;
		selectedHole=currentHole;
		selectorSprite[4]=cellX[currentHole];
		selectorSprite[5]=cellY[currentHole];
		GameGraphics.drawSprite(selectorSprite,selectorSprite[4],selectorSprite[5],GameGraphics.images[12]);

		holeActive=true;
		holeStage=2;
		stageStart=System.currentTimeMillis();

		screenState=3;
		setGameMenu();

		// The first time hole 1 is started, the first-run flag is set and tutorial mode is turned
		// on.
		if ((currentHole==0)&&(savedScores[19]==0))
		{
			savedScores[19]=(byte)1;
			HoleScreen.tutorialDone = false;
			tutorialMode=true;
			practiceMode=false;
		}
		else
		{
			tutorialMode=false;
		}
		System.gc();
	}

	/**
	 * Draws the menu background, the animation and the menu, then acts once on the item chosen
	 * this frame. OptionsMenu.clearRedraw stops it acting again on later frames.
	 */
	private void handleMenuAction()
	{
		long t=System.currentTimeMillis();
		bufferGraphics.setClip(0,0,clipRect[2],clipRect[3]);
		bufferGraphics.drawImage(GameGraphics.images[1],0-clipRect[0],0-clipRect[1],Graphics.TOP|Graphics.LEFT);
		bufferGraphics.setClip(0,0,176,208);
		anim.update( t );
		anim.draw(bufferGraphics,GameGraphics.images[12]);
		OptionsMenu.paint();

		if (!OptionsMenu.redraw) return;
		switch (OptionsMenu.nextItemIndex()) {

			case 0:
				// Resume
				if (savedScores[18]<=17) {
					playMode = 1;
				}
				else
				{
					playMode = 0;
					resetScores();
				}
				startHole();
				break;
			case 1:
				// New game
				playMode = 0;
				resetScores();
				startHole();
				break;
			case 2:
				playMode = 2;
				currentHole=0;
				selectorSprite[4]=cellX[0];
				selectorSprite[5]=cellY[0];
				holeActive=false;
				HoleScreen.startHole(currentHole);
				returnScreen=0;
				setGameMenu();
				screenState=0;
				tutorialMode=true;
				practiceMode=true;
				HoleScreen.tutorialDone = false;
    			System.gc();
				break;
			case 3:
				totalPar=0;
				totalStrokes=0;
				totalOver=0;
				totalScore=0;
				// Unlike recalcTotals, this sums strokes over every hole that has a value, because
				// no hole is in progress.
				for (byte i=0;i<18;i++) {
					totalPar+=holePars[i];
					if (savedScores[i]!=-128) totalScore+=(savedScores[i]+117);
					if (holeStrokes[i]!=-128) {
						totalStrokes+=holeStrokes[i];
						totalOver+=(holeStrokes[i]-holePars[i]);
					}
				}
				phase=2;
				repaintNeeded=false;
 				// The resume index points past the last finished hole, so the scorecard shows up
 				// to the hole before it.
 				if (savedScores[18]>0) {
					selectedHole=(byte)(savedScores[18]-1);
					lastPlayedHole=selectedHole;
					if (selectedHole>17) {
						selectedHole=17;
					}
				} else {
					selectedHole=0;
					lastPlayedHole=0;
				}
				screenState=5;//scorescreen
				bufferGraphics.setColor(0x00000000);
				break;
			case 4:
				// Toggles sound, saves it, and reopens the main menu in its matching variant.
				soundOn=!soundOn;
				saveData();
				showMenuScreen();
				break;
			case 6:
				// Quits.
				exitRequested = true;
				break;
			case 7:
				// Opens the ScreenRenderer overlay from its first state on a black screen,
				// returning to the main menu.
				returnScreen=2;
				ScreenRenderer.screenState=0;
				bufferGraphics.setColor(0x00000000);
				bufferGraphics.fillRect(0,0,176,208);
				screenState=7;
				break;
			case 8:
				screenState=6;
				break;
			case 9:
				// Practice board: currentHole 0 with no timed transition, so the board keys choose
				// the hole.
				playMode = 2;
				currentHole=0;
				selectorSprite[4]=cellX[0];
				selectorSprite[5]=cellY[0];
				holeActive=false;

				screenState=3;
				System.gc();
				break;
		}
		OptionsMenu.clearRedraw();
	}

	/**
	 * Shows the board with the selector on the current hole and no timed transition.
	 */
	public final void showHoleStart() {
	selectorSprite[4]=cellX[currentHole];
	selectorSprite[5]=cellY[currentHole];
	GameGraphics.drawSprite(selectorSprite,selectorSprite[4],selectorSprite[5],GameGraphics.images[12]);
	holeActive=false;
	screenState=3;
	System.gc();
	}

	/**
	 * Keeps the underlying hole or shot view updating behind the in-game menu, then handles the
	 * chosen item once.
	 */
	private void handleGameMenu() {
		if (returnScreen==0) HoleScreen.update(); else if (returnScreen==1) GolfScreen.updateFrame();
		OptionsMenu.paint();
		if (!OptionsMenu.redraw) return;
		switch (OptionsMenu.selectedItem()) {
				case 1:
				case 2:
					soundOn=!soundOn;
					setGameMenu();
				break;
				case 3:
				screenState=returnScreen;
				break;
				case 4:
				exitRequested = true;
				break;
				case 6:
					showMenuScreen();
					screenState=2;
					break;
				case 7:
				showSelectMenu();
				updateBallCamera();
				// Backdating the blink timer by 200 ms with blinkOn false means the prompt appears
				// after 150 ms instead of at once.
				timerStart=System.currentTimeMillis()-200;
				blinkOn=false;
				HoleScreen.restoreScroll();
				break;
				case 9:
				showShootMenu();
				HoleScreen.restoreScroll();
				GolfScreen.state=4;
				updateBallCamera();
				timerStart=System.currentTimeMillis()-200;
				blinkOn=false;
				break;
				case 10:
				ScreenRenderer.screenState=0;
				screenState=7;
				if ((returnScreen!=0)&&(returnScreen!=1)) {
					bufferGraphics.setColor(0x000001);
					bufferGraphics.fillRect(0,0,176,208);
				}
				break;
				case 11:
				// Swaps between club selection and course viewing, and resets the view cursor and
				// scroll to the camera position.
				if (HoleScreen.state==HoleScreen.STATE_SELECT_CLUB) {
					HoleScreen.state=HoleScreen.STATE_VIEW_COURSE;
				} else if (HoleScreen.state==HoleScreen.STATE_VIEW_COURSE) {
					HoleScreen.state=HoleScreen.STATE_SELECT_CLUB;
				}
				HoleScreen.cursor.x=HoleScreen.cameraPos.x;
				HoleScreen.cursor.y=HoleScreen.cameraPos.y;
				HoleScreen.scrollPos.y=HoleScreen.cameraPos.y;
				setMessageLine(0,"VIEW",1,70);
				setMessageLine(1,"COURSE",1,92);
				setMessageLine(2,"PRESS 0 FOR HELP",0,118);
				screenState=0;
				break;
				default:
				break;
		}
		OptionsMenu.clearRedraw();
	}

	/**
	 * Handles the board's own menu, opened with -7 from the board. Item 16 starts a hole as the
	 * select key would, first advancing it if a finished-hole transition was pending.
	 */
	private void handleBoardMenu() {
		if (!OptionsMenu.redraw) return;
		switch (OptionsMenu.selectedItem()) {
				case 1:
				case 2:
					soundOn=!soundOn;
					if (soundOn) OptionsMenu.setMenu(13); else OptionsMenu.setMenu(14);
					stageStart=System.currentTimeMillis();
				break;
				case 3:
					screenState=3;
					stageStart=System.currentTimeMillis();
				break;

				case 4:
				exitRequested = true;
				break;
				case 6:
					if (!soundOn) OptionsMenu.setMenu(0); else OptionsMenu.setMenu(1);
					screenState=2;
					break;
				case 16:
					// Advancing here also saves the new resume index, except in practice.
					if (holeStage==0) {
						currentHole++;
						if (playMode!=2) {
							savedScores[18]=currentHole;
							saveData();
						}
						selectorSprite[4]=cellX[currentHole];
						selectorSprite[5]=cellY[currentHole];
					}
					SoundManager.playMusic(3);

					returnScreen = 0;
					setGameMenu();
					System.gc();
					scoreFrom=currentHole;
					selectedHole=currentHole;
					if ((currentHole==0)&&(savedScores[19]==0)) {
						savedScores[19]=(byte)1;
						tutorialMode=true;
						practiceMode=false;
						HoleScreen.tutorialDone = false;
					} else tutorialMode=false;
					HoleScreen.startHole( currentHole );
					screenState = 0;
					break;
				default: break;
		}
		OptionsMenu.clearRedraw();
	}

	/**
	 * Picks the in-game menu for the hole view (11/12) or the shot view (9/10) by sound state. Any
	 * other returnScreen leaves the menu unchanged.
	 */
	private final void setGameMenu() {
		if (returnScreen==0) {
			if (soundOn) OptionsMenu.setMenu(11); else OptionsMenu.setMenu(12);
		} else if (returnScreen==1) {
			if (soundOn) OptionsMenu.setMenu(9); else OptionsMenu.setMenu(10);
		}
	}

	/**
	 * Picks a direction 0..7 and a strength 0..7, and scales the trig values by twice the
	 * strength. Example: direction 2 and strength 3 give table index 90 and windX = 6*cos[90],
	 * windY = 6*sin[90]. Tutorial holes get strength 0, and the last hole is fixed at direction 1,
	 * strength 5.
	 */
	public final void randomizeWind()
	{
		Random random = new Random();
		int i = random.nextInt();
		if (i<0) i=-i;
		i=i%8;
		if (currentHole==17) i = 1;
		// The wind arrow sprite sheet has one 21-pixel row per direction.
		windSprite=GameGraphics.makeSpriteInfo(0,0+i*21,21,21);
		windSprite[4]=154;
		windSprite[5]=1;
		i=i*45;//rand
		int j=0;//strength
		if (!tutorialMode)
		{
			j=random.nextInt();
			if (j<0) j=-j;
		}
		if (currentHole==17) j = 5;
		j=j%8;
		windStrength=(byte)j;
		j=j<<1;//range

		windX=j*GameGraphics.cosTable[i];
		windY=j*GameGraphics.sinTable[i];

	}

	/**
	 * Runs the board transition. Stage 0 waits 2 s, increments currentHole and becomes stage 1.
	 * The block below then moves the selector and sets stage 2, which waits another 2 s before
	 * starting the hole, saving the resume index outside practice.
	 */
	private boolean advanceHole() {

		if (holeActive) {
			if (holeStage==0) {
				if (System.currentTimeMillis()-stageStart>=2000) {
					holeStage=1;
					stageStart=System.currentTimeMillis();
					currentHole++;
					tutorialMode=false;
				}
			 } else if (holeStage==2) {
			 	if (System.currentTimeMillis()-stageStart>=2000) {
					selectedHole=currentHole;
					HoleScreen.startHole(currentHole);

					returnScreen = 0;
					setGameMenu();
					if (playMode!=2) {
						savedScores[18]=currentHole;
						saveData();
					}

					screenState=0;
				}
			 }
		}
		// When no transition is running, the selector just follows currentHole as the board keys
		// change it.
		if ((holeActive&&holeStage==1)||!holeActive) {
			selectorSprite[4]=cellX[currentHole];
			selectorSprite[5]=cellY[currentHole];
			if (holeActive) {
				holeStage=2;
				stageStart=System.currentTimeMillis();
			}
		}
		drawMenuScreen();
		return true;
	}


	/**
	 * Draws the terrain board, the menu and the blinking selector. In practice it also draws one
	 * of two help panels, the first until a key dismisses it and the second while showIntro is
	 * set.
	 */
	private void drawMenuScreen() {

		drawSelectBoard();
		OptionsMenu.paint();
		pulseCount++;
		if (pulseCount<5) GameGraphics.drawSprite(selectorSprite,selectorSprite[4],selectorSprite[5],GameGraphics.images[12]);
		else
			if (pulseCount>10) {pulseCount=0;}
		if (playMode==2) {
			if( !practiceHelpShown )
			{
				for (int i=0;i<9;i++) {
					for (int j=0;j<10;j++) {
						GameGraphics.drawSprite(ScreenRenderer.tileRect,(short)(16+i*16),(short)(13+j*16),GameGraphics.images[4]);
					}
				}
				GameGraphics.drawTextReversed("PRACTICE",-1,22);
				GameGraphics.drawSprite(ScreenRenderer.iconRect,(short)39,(short)81,GameGraphics.images[12]);
				GameGraphics.drawSprite(ScreenRenderer.iconRect,(short)120,(short)81,GameGraphics.images[12]);
				GameGraphics.drawSprite(ScreenRenderer.iconRect,(short)31,(short)148,GameGraphics.images[12]);
				GameGraphics.drawText("CHANGE",-1,99);
				GameGraphics.drawText("HOLE",-1,111);
				GameGraphics.drawText("SELECT",-1,152);

				GameGraphics.drawText("4",43,84);
				GameGraphics.drawText("6",124,84);
				GameGraphics.drawText("5",35,151);
				ScreenRenderer.buttonRect=GameGraphics.makeRect(0,84,21,21);
				GameGraphics.drawSprite(ScreenRenderer.buttonRect,(short)37,(short)104,GameGraphics.images[2]);
				ScreenRenderer.buttonRect=GameGraphics.makeRect(0,0,21,21);
				GameGraphics.drawSprite(ScreenRenderer.buttonRect,(short)124,(short)104,GameGraphics.images[2]);
			}

			else // practice mode message
			{
				if (showIntro)
				{
					for (int i=0;i<9;i++) {
						for (int j=0;j<10;j++) {
							GameGraphics.drawSprite(ScreenRenderer.tileRect,(short)(16+i*16),(short)(13+j*16),GameGraphics.images[4]);
						}
					}
					GameGraphics.drawTextReversed("PRACTICE",-1,22);
					GameGraphics.drawText("SELECT",-1,93);
					GameGraphics.drawText("HOLE 1 FOR",-1,105);
					GameGraphics.drawText("THE TUTORIAL",-1,117);

				}
			}

		}

	}

	private void handleBoardKey(int keyCode) {
			// During a timed transition only -7 gets through. In practice the first key only
			// dismisses the help panel, and a key while showIntro is set only clears it.
			if (holeActive&&keyCode!=-7) return;// allow for pause key to be pressed
			// display practice mode message
			if ((!practiceHelpShown)&&(playMode==2))
			{
				practiceHelpShown=true;
				return;
			}
			if (showIntro)
			{
				showIntro=false;
				return;
			}


		switch (keyCode) {
			case -7:
			// Opens the board menu in its sound variant and passes the key on to it.
			screenState = 14;
			if (!soundOn) OptionsMenu.setMenu( 14 ); else OptionsMenu.setMenu( 13 );
			OptionsMenu.handleKey(keyCode);
			if (OptionsMenu.cycling)
				OptionsMenu.setSelected((byte)0);
			OptionsMenu.clearRedraw();


			break;
			case -5:
			case 32:
			case KEY_NUM5:
				// enter play mode
				SoundManager.playMusic( 3 );

				returnScreen = 0;
				setGameMenu();
				System.gc();
				scoreFrom=currentHole;
				selectedHole=currentHole;
				if ((currentHole==0)&&(savedScores[19]==0)) {
					savedScores[19]=(byte)1;
					tutorialMode=true;
					practiceMode=false;
					HoleScreen.tutorialDone = false;
				} else tutorialMode=false;
				HoleScreen.startHole( currentHole );
				screenState = 0;
				break;
			// Right and up move to the next hole and left and down to the previous one, clamped to
			// 0..17, with music 6 at either edge.
			case -4:
			case KEY_NUM2:
			case KEY_NUM6:
				if (currentHole==17){
					SoundManager.playMusic( 6 );
					return;
				}
				else
					currentHole++;
					SoundManager.playSfx( 5 );
			break;
			case -3:
			case KEY_NUM1:
			case KEY_NUM4:
			case KEY_NUM8:
				if (currentHole==0){
					SoundManager.playMusic( 6 );
					return;
				}
				else
					currentHole--;
					SoundManager.playSfx( 4 );
				break;
			default:
			break;
		}
	}

	/**
	 * On surface 4 only, places the green ball sprite at the ball's camera-relative position,
	 * offset 3 pixels up and left.
	 */
	public final void updateBallCamera()
	{
		int rx = 0;

		if (GolfGame.surface == 4)
		{
			rx = ( GolfGame.startPos.x + GolfGame.dx - HoleScreen.cameraOriginX );
			int ry = ( GolfGame.startPos.y + GolfGame.dy - HoleScreen.cameraOriginY );

 			GolfGame.greenBall.setPosition( rx - 3, ry - 3 );
		}

	}

	private final void showCopyright()
	{
		if( System.currentTimeMillis() - timerStart < 2000 )
		{
			bufferGraphics.setClip(0, 0, 176, 208);
			bufferGraphics.setColor(0x000000);
			bufferGraphics.fillRect(0, 0, 176, 208);
			bufferGraphics.setColor(255,255,255);
			bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			bufferGraphics.drawString("(c) 2002  ACME",38,20,Graphics.TOP|Graphics.LEFT);
			bufferGraphics.drawString("INTERACTIVE",44,36,Graphics.TOP|Graphics.LEFT);
			bufferGraphics.drawString("ALL RIGHTS RESERVED.",27,57,Graphics.TOP|Graphics.LEFT);
			bufferGraphics.drawString("THE LOGO AND THE",38,95,Graphics.TOP|Graphics.LEFT);
			bufferGraphics.drawString("CHARACTER OF RAYMAN",24,111,Graphics.TOP|Graphics.LEFT);
			bufferGraphics.drawString("ARE TRADEMARKS OF",31,127,Graphics.TOP|Graphics.LEFT);
			bufferGraphics.drawString("ACME INTERACTIVE.",16,143,Graphics.TOP|Graphics.LEFT);
			bufferGraphics.drawImage( GameGraphics.images[11], 57, 170, 20 );
		}
		else
		{
			this.screenState=2;
			showMenuScreen();
		}
    }

	/**
	 * Lists nine holes. Up to hole 9 these are rows 0..8. For selectedHole s above 8 they are
	 * s-8..s, and the last row is highlighted with the band at y 175, where that ninth row is
	 * drawn.
	 */
	private void showScorecard()
	{
		scoreFrom=0;
		if (!visible) return;
		bufferGraphics.setColor(0x6BFF52);
		bufferGraphics.fillRect(0,0,176,208);
		GameGraphics.drawTextReversed("SCORECARD",-1,7);
		GameGraphics.drawText("PAR",30,40);
		GameGraphics.drawText("YOU",64,40);
		GameGraphics.drawText("OVER",98,40);
		GameGraphics.drawText("BEST",139,40);
		int jj=57;
		byte f=0;
		byte l=8;
		if (selectedHole>8) {
			f=(byte)(selectedHole-8);
			if (selectedHole==18)
				l=18;
			 else
			 	l=selectedHole;
		}
		for (byte i=f;i<=l;i++) {
			if ( (selectedHole>8)&& (i==(selectedHole-1))) {
				bufferGraphics.setColor( 0xffffff );
				bufferGraphics.fillRect( 0, 175, 176, 15 );
			} else if ((i==selectedHole)||((selectedHole==0)&&(i==0))) {
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.fillRect(0,jj-2,176,15);
			}
			GameGraphics.drawText(""+(i+1),1,jj);
			GameGraphics.drawText(""+holePars[i],41,jj);
			// Strokes appear only for holes from scoreFrom to lastPlayedHole, and only once a
			// resume index exists.
			if ((scoreFrom<=i)&&(i<=lastPlayedHole)&&(savedScores[18]>0)) {
				GameGraphics.drawText(""+holeStrokes[i],74,jj);
				GameGraphics.drawText(""+(holeStrokes[i]-holePars[i]),113,jj);
			} else {
				GameGraphics.drawText("-",74,jj);
				GameGraphics.drawText("-",113,jj);
			}
			// Best results are decoded by adding 117 back, and -128 shows a dash.
			if (savedScores[i]==-128) GameGraphics.drawText("-",159,jj);
			else GameGraphics.drawText(""+(savedScores[i]+117),159,jj);
			jj+=15;
		}
		GameGraphics.drawText("TOT.",1,194);
		GameGraphics.drawText(""+totalPar,41,194);
		GameGraphics.drawText(""+totalStrokes,74,194);
		GameGraphics.drawText(""+totalOver,113,194);
		GameGraphics.drawText(""+totalScore,159,194);
		if (overlayOpen) {
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.fillRect(20,80,136,53);
			GameGraphics.drawText("COURSE",-1,85);
			GameGraphics.drawText("COMPLETED!",-1,96);
			GameGraphics.drawText("YOUR SCORE IS",-1,109);
			GameGraphics.drawText(""+totalOver,-1,120);
			bufferGraphics.setColor(0x000000);
			bufferGraphics.drawRect(20,80,136,53);
		}
	}

/**
 * Chooses main menu 1, 8, 0 or 7 from the sound and hint flags (on/on, on/off, off/on, off/off),
 * then starts music 7.
 */
final void showMenuScreen()
{
	if (soundOn) {
		if (hintsEnabled)
			OptionsMenu.setMenu( 1 );
		else
			OptionsMenu.setMenu( 8 );
	}
	else
	{
		if (hintsEnabled)
			OptionsMenu.setMenu( 0 );
		else
			OptionsMenu.setMenu( 7 );
	}
	SoundManager.playMusic( 7 );

}

/**
 * Shows the first 26 characters, or the whole text if shorter. The text must not be empty.
 */
public final void startScrollText(String s) {
  scrollText=s;
  if (scrollText.length()>=26) {
  	scrollView = this.scrollText.substring(0, 26);
  	scrollIndex=25;
  } else {
  	scrollView=scrollText;
  	scrollIndex= (byte) (scrollText.length()-1);
  }
  scrollDeadline=System.currentTimeMillis()+250;
  scrolling=true;
}

public final void stopScrollText() {
	scrolling=false;
	scrollText=null;
}

/**
 * Every 250 ms the window drops its first character and appends the next one, wrapping to the
 * text's start. Example: a 30-character text shows 0..25, then 1..26, and after 30 wraps to 5..29
 * plus character 0.
 */
public final void drawScrollText() {
	if (!scrolling) return;
	long time = System.currentTimeMillis();
	if( time >= scrollDeadline )
	{
		scrollIndex++;
		if( scrollIndex >= scrollText.length() )
		{
			scrollIndex = 0;
		}
		scrollDeadline = time + 250;
		scrollView = scrollView.substring( 1, scrollView.length() );
		scrollView+=scrollText.charAt(scrollIndex);
  	}
	bufferGraphics.drawLine(0,0,176,0);
	bufferGraphics.drawLine(0,13,176,13);
	bufferGraphics.setColor(0xffffff);
	bufferGraphics.fillRect(0,1,176,12);
	GameGraphics.drawText(scrollView,0,2);
}


/**
 * Makes sure one writable record exists. An existing record is rewritten with its own first 39
 * bytes, otherwise the current data is added. Any exception returns false, which startup turns
 * into the no-space screen.
 */
public final boolean ensureSaveRecord()
{
	RecordStore rs=null;
	RecordEnumeration r=null;
	try
	{
			byte[] b = new byte[39];
			rs=RecordStore.openRecordStore("RGdata",true);
			r=rs.enumerateRecords(null,null,false);
			if (r.hasNextElement()) {
				int id=r.nextRecordId();
				byte[] b2=rs.getRecord(id);
				rs.setRecord( id, b2, 0, 39 );
			} else {
				for (int i = 0; i < 20; i++)
				 {
			  b[i]=savedScores[i];
				 }
				 for (int i=20;i<38;i++)
				 {
			  b[i]=holeStrokes[i-20];
				 }
				 b[38]=0;
				 if (soundOn)
			  b[38]|=1;
				 if (hintsEnabled)
			  b[38]|=2;
			 	rs.addRecord(b,0,b.length);
			 	while (r.hasNextElement()) rs.deleteRecord(r.nextRecordId());
			}
			r.destroy();
			rs.closeRecordStore();
			rs=null;
			r=null;
			b=null;
			System.gc();
	}
	catch( Exception e )
	{
		if (r!=null) r.destroy();
		try { if (rs!=null) rs.closeRecordStore(); } catch( Exception e2 ) {}
		return false;
	}
	return true;
}



/**
 * Reads the board's terrain from a resource: it skips 15 header bytes, then reads 13 rows of 11
 * tile indexes, row by row.
 */
private static boolean loadTerrain()
{
	Object obj=new Object();
	try
	{
		InputStream _is=obj.getClass().getResourceAsStream( "/18.trn");
		_is.skip( 15 );

		terrainMap=new byte[13][11];
		for( byte i=0; i<=12; i++ )
		{
			for( byte j=0; j<=10; j++ )
			{
				terrainMap[i][j] = (byte) _is.read();
			}
		}
		_is.close();
		_is=null;
	}
	catch( Exception e ) { }
	return true;
}

/**
 * Draws the 13x11 terrain grid in 16-pixel tiles, the title sprite, and the 18 numbered hole icons
 * at cellX/cellY.
 */
public final void drawSelectBoard()
{
	short x,y;
	bufferGraphics.setClip(0,0,176,208);
	x=0;
	y=0;
	for (byte i=0;i<=12;i++) {
		for (byte j=0;j<=10;j++) {
			x=(short)(j<<4);
			y=(short)(i<<4);
			bufferGraphics.setClip(x,y,16,16);
			// Tile t comes from column t%4 and row t/4 of images[14]. For example, t = 6 shifts
			// the sheet by (32, 16) inside the tile's clip.
			bufferGraphics.drawImage(GameGraphics.images[14],x-0-((terrainMap[i][j]%4)<<4),y-0-((terrainMap[i][j]/4)<<4),20);
		}
	}

	titleSprite[4]=73;
	titleSprite[5]=68;

	GameGraphics.drawSprite(titleSprite,titleSprite[4],titleSprite[5],GameGraphics.images[12]);
	for (int i=0;i<18;i++) {
		GameGraphics.drawSprite(iconSprite,cellX[i],cellY[i],GameGraphics.images[12]);
		// Single-digit numbers are drawn 2 pixels further right than two-digit ones, to stay
		// centred in the icon.
		if (i<9)
			GameGraphics.drawDigits((""+(i+1)+""),cellX[i]+6,cellY[i]+6,false);
		else
			GameGraphics.drawDigits((""+(i+1)+""),cellX[i]+4,cellY[i]+6,false);
	}
	bufferGraphics.setClip(0,0,176,208);
	bufferGraphics.setColor(0x000000);
	bufferGraphics.drawRect(0,0,175,207);
}

}
