/*
 * Runs a five-event athletics game on a full-screen canvas. One thread runs a loop in which
 * render() draws the current screen into an off-screen buffer image, then the loop requests a
 * repaint, and paint() copies the buffer to the display. Key callbacks store the latest game
 * action in inputAction and set or clear keyDown; the screen and event methods read both fields
 * and consume a press by setting inputAction to 0. The player, the track props and the thrown disc
 * share a set of parallel per-slot arrays. Each event is driven by a phase field that its update
 * method advances once per frame.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DS_Effects extends FullCn implements Runnable
{
	//Main components
	Display display;
	int width;
	int height;
	Font fontSmall;
	Font fontMedium;
	Font fontLarge;

	/**
	 * Off-screen image that all drawing goes to; only paint() puts it on the display, so a frame
	 * is never shown half drawn.
	 */
	Image buffer;
	Graphics bufferGraphics;

	/**
	 * Shared generator for the key the player must press, for dust positions and for the start
	 * phase.
	 */
	static Random rnd = new Random();

	//states
	boolean stopped;

	Thread thread;

	boolean flagOne = false;
	boolean flagTwo = false;

	int centerX;
	int centerY;

	//Images
	Image bgImage;
	Image cornerRight;
	Image cornerLeft;

	/**
	 * Index of the current event. It selects the update method in drawEvent, the init method in
	 * resetEvent, the name in eventNames, and the qualifying value in records and labels; the
	 * switches handle 0 to 4.
	 */
	int event;
	/**
	 * Pause between frames in run(), in milliseconds; with 20 ms, waits counted in frames, such as
	 * 60, last at least 1.2 seconds.
	 */
	int sleepMs;
	int blinkCounter;
	/**
	 * Holds one of the screen constants below; render() switches on it every frame.
	 */
	int screen;
	/**
	 * Frame counter for the timed finish and game-over screens; startGame and resetEvent set it
	 * back to 0.
	 */
	int stateTimer;

	int titleTimer;

	int menuSel;

	int optSel;

	//Messages *changeable*
	String difficultyTitle = "Difficoltà";
	String easyLabel = "Bassa";
	String mediumLabel = "Media";
	String hardLabel = "Alta";
	String gameOverTitle = "Fine Partita";
	String congratsText = "Congratulazioni";
	String finishText = "Tu hai completato il gioco";

	//Text Variables *changeable*
	String titleText = "Olympic Sports";

	String playLabel = "Gioca";
	String optionsLabel = "Opzioni";
	String infoLabel = "Info";
	String keysTitle = "Tasti";
	String keysRunText = "'4,5,6' - Corre";
	String keysJumpText = "'2' - Salta e Lancia";

	final int screenMainMenu = 0;
	final int screenEventTitle = 1;
	final int screenEvent = 2;
	final int screenGameOver = 4;
	final int screenDifficulty = 5;
	final int screenCredits = 6;
	final int screenFinish = 7;

	Image keyImage1;
	Image keyImage2;
	Image keyImage3;
	Image keyImage4;
	Image keyImage5;
	Image keyImage6;

	Image aimImage;
	Image dustImage;

	int keyX1;
	int keyX2;
	int keyX3;

	int keyY;
	int dustY;
	int aimX;
	int aimY;
	/**
	 * Amount pulled back from the finish-line position in each race init, so the second line
	 * sprite sits 16 units before the full race length.
	 */
	int trackOffset;

	int startX;
	int startY;

	String[] eventNames = {
		"100 metri", "Salto in lungo", "110 metri ostacoli", "200 metri", "Lancio del disco", "Salto in alto"
	};

	//background scroll
	int scrollOffset = 0;

	//Background
	int bgY;
	int bgWidth;
	/**
	 * Box around the background and key row, centred on screen and clamped to its edges; event
	 * drawing is clipped to it.
	 */
	int trackLeft;
	int trackRight;
	int trackTop;
	int trackBottom;

	//Sprites
	int spriteCount = 12;

	//helping variables
	int inputAction = 0;
	/**
	 * True from a key press until its release or repeat; handlers act on inputAction only while
	 * this is set.
	 */
	boolean keyDown = false;

	/**
	 * Animation table: each entry is an index into sprites, and a -1 ends an animation. The anim
	 * constants below are start offsets into this table. For example, animRun starts at 0 and
	 * plays 0,0,1,1,... up to offset 19; offset 20 holds -1, so animateSprite restarts the loop
	 * after offset 19.
	 */
	int[] frameTable = {
		0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, -1, -1, -1, -1, -1, 6, -1, -1, -1, -1, 2, -1, -1, -1, -1, 2, -1, -1, -1, -1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1, 15, -1, -1, -1, -1, 17, -1, -1, -1, -1, 14, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 18, -1, -1, -1, -1, 16, -1, -1, -1, -1, 19, 19, 20, 20,

		21, 21, 22, 22, 23, 23, 24, 24, 23, 23, 22, 22, 21, 21, 20, 20, -1, -1, -1, -1, -1, 21, -1, -1, -1, -1, 25, -1, -1, -1, -1, 26, -1, -1, -1, -1, 27, -1, -1, -1, -1, 28, -1, -1, -1, -1, 29, -1, -1, -1, -1, 30, 30, 31, 31, 32,

		32, 33, 33, 36, 36, 34, 34, -1, -1, -1, 30, -1, -1, -1, -1, 35, -1, -1, -1, -1, 37, -1, -1, -1, -1,

	};

	/**
	 * Start offsets into frameTable, stored in spriteFrame. A run such as 25 followed by -1 is a
	 * single-frame animation that shows the same image every frame.
	 */
	final int animRun = 0;
	final int tune2 = 13;
	final int tune3 = 12;
	final int tune4 = 0;
	final int animRaceReady = 25;
	final int animRaceEnd = 30;
	final int animJumpReady = 35;
	final int animJumpAim = 40;
	final int animJumpFly = 45;
	final int animResult = 50;
	final int animPit = 55;
	final int animSandMark = 60;
	final int animLine = 65;
	final int animHurdle = 70;
	final int animDiscusGround = 75;
	final int tune16 = 80;
	final int animDiscusCircle = 85;
	final int animHurdleHit = 90;
	final int animHurdleJump = 95;
	final int tune20 = 100;
	final int tune21 = 125;
	final int tune22 = 130;
	final int tune23 = 135;
	final int tune24 = 140;
	final int tune25 = 145;
	final int tune26 = 150;
	final int animDiscusSpin = 155;
	final int animDiscusReady = 170;
	final int animDiscusAim = 175;
	final int animDisc = 180;
	final int tune31 = 0;

	/**
	 * Current animation start per sprite slot. Slots 0 to 11 are track props, slot 12 is the
	 * player and slot 13 is the thrown disc.
	 */
	int[] spriteFrame = new int[14];

	Image[] sprites;

	/**
	 * Per-slot screen position; drawEvent subtracts speed from it each frame, so props scroll left
	 * as the player runs.
	 */
	int[] posX;
	int[] posY;
	int[] spriteW;
	int[] spriteH;
	/**
	 * 1 when a slot is drawn and can collide, 0 when it is skipped.
	 */
	int[] active;
	/**
	 * Per-slot step within the current animation; spriteFrame plus frameTick is the frameTable
	 * index to draw.
	 */
	int[] frameTick;

	final int scene1 = 0;
	final int scene2 = 1;
	final int scene3 = 2;
	final int scene4 = 3;

	String labelsA[] = { "Q. 14:00", " Q. 5.50", "Q. 15:00", "Q. 25:00", "Q. 50:00" };
	/**
	 * Qualifying values per event for the first difficulty. Race entries (events 0, 2, 3) are
	 * compared with minutes and must be beaten from below. Jump and throw entries (events 1 and 4)
	 * are compared with distance and must be exceeded.
	 */
	int recordsA[] = { 14, 550, 15, 25, 500 };

	String labelsB[] = { "Q. 12:00", " Q. 6.50", "Q. 13:00", "Q. 23:00", "Q. 60:00" };
	int recordsB[] = { 12, 650, 13, 23, 600 };

	String labelsC[] = { "Q. 11:00", " Q. 7.00", "Q. 12:00", "Q. 22:00", "Q. 65:00" };
	int recordsC[] = { 11, 700, 12, 22, 650 };
	/**
	 * 1 keeps the current key prompt and lets speed decay; 0 asks updateEffort for a new prompt on
	 * its next call.
	 */
	int autoMode = 0;
	/**
	 * Key the player must hit next: 0 for LEFT, 1 for RIGHT, 2 for FIRE. drawEvent shows it by
	 * swapping the image at that key slot.
	 */
	int pick = 0;
	/**
	 * Frames spent in the run phase; it is subtracted from totalDist when the result is computed,
	 * so a slower run scores less.
	 */
	int elapsed = 0;
	/**
	 * Sum of speed over the run phase; the race ends when it passes the goal, and the long-jump
	 * run ends when it passes 500.
	 */
	int totalDist = 0;

	/**
	 * Pixels per frame that the track and props scroll: 8 after a correct key, then 1 less per
	 * frame while no correct key arrives.
	 */
	int speed;
	int runFrames = 0;
	int jumpPhase = 0;
	/**
	 * Counts blocks of 60 frames in a race, with seconds as the frames within the block; the race
	 * result compares this against records.
	 */
	int minutes;
	int seconds;
	int distance;
	int countdown;
	int waitTimer;

	/**
	 * Text in the top-left HUD corner: the countdown dots, the running time or the final distance.
	 */
	String resultText = " ";

	int resultColor = 0xff0000;
	int labelX;
	/**
	 * Active qualifying texts and values, copied in from the A, B or C tables by the difficulty
	 * menu; they start equal to the B tables, matching optSel = 2.
	 */
	String labels[] = { "Q. 12:00", " Q. 6.50", "Q. 13:00", "Q. 23:00", "Q. 60:00" };
	int records[] = { 12, 650, 13, 23, 600 };

	/**
	 * Phase values for the event update methods; phaseEnd is used by races, and phaseAim, phaseFly
	 * and phaseResult by the long jump and the discus.
	 */
	final int phaseReady = 0;
	final int phaseRun = 1;
	final int phaseEnd = 2;
	final int phaseAim = 3;
	final int phaseFly = 4;
	final int phaseResult = 5;
	int phase = phaseReady;
	int power;
	int meterIndex = 0;
	/**
	 * Together with meterDy, gives the end-point offset of the power-meter line for each of the 60
	 * meterIndex values, so the line sweeps out and back once per cycle.
	 */
	int[] meterDx = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
		10, 11, 12, 13, 14, 15, 16, 17, 17, 18,
		19, 19, 20, 20, 21, 21, 21, 22, 22, 22,
		22, 22, 22, 21, 21, 21, 20, 20, 19, 19,
		18, 17, 17, 16, 15, 14, 13, 12, 11, 10,
		9, 8, 7, 6, 5, 4, 3, 2, 1, 0
	};
	int[] meterDy = {
		0,
		0,
		0,
		1,
		1,
		1,
		2,
		2,
		3,
		3,
		4,
		5,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16,
		17,
		18,
		19,
		20,
		21,
		22,
		22,
		21,
		20,
		19,
		18,
		17,
		16,
		15,
		14,
		13,
		12,
		11,
		10,
		9,
		8,
		7,
		6,
		5,
		5,
		4,
		3,
		3,
		2,
		2,
		1,
		1,
		1,
		0,
		0,
		0
	};
	/**
	 * Power picked up when UP is pressed during aiming, indexed by meterIndex. It rises by 30 per
	 * step to 450 at indices 14 and 15, falls back to 30, and repeats for indices 30 to 59.
	 */
	int[] powerTable = {
		30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360, 390, 420, 450, 450, 420, 390, 360, 330, 300, 270, 240, 210, 180, 150, 120, 90, 60, 30, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360, 390, 420, 450, 450, 420, 390, 360, 330, 300, 270, 240, 210, 180, 150, 120, 90, 60, 30
	};
	/**
	 * Discus flight counter. It starts at startX, so the peak test compares it against startX plus
	 * half the power.
	 */
	int flightFrames;

	/**
	 * Builds the buffer, loads images, fonts and sprite arrays, and derives the whole layout from
	 * the screen size and the image sizes. For example, on a 176-pixel-wide screen with a
	 * 176-pixel-wide background, trackLeft = 88 - 88 = 0 and trackRight = 176.
	 */
	public DS_Effects(Display d)
	{

		display = d;

		width = getWidth();
		height = getHeight();

		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();

		centerX = width >> 1;
		centerY = height >> 1;

		//load images
		try
		{
			// A failed load is swallowed by the empty catch and leaves the field null.
			bgImage = Image.createImage("/b");
			aimImage = Image.createImage("/j");
			dustImage = Image.createImage("/f");
			keyImage1 = Image.createImage("/k1");
			keyImage2 = Image.createImage("/k2");
			keyImage3 = Image.createImage("/k3");
			keyImage4 = Image.createImage("/k4");
			keyImage5 = Image.createImage("/k5");
			keyImage6 = Image.createImage("/k6");
		}
		catch (Exception e)
		{
		}

		try
		{
			cornerRight = Image.createImage("/a");
		}
		catch (Exception e)
		{
		}

		try
		{
			cornerLeft = Image.createImage("/it");
		}
		catch (Exception e)
		{
		}

		//set states
		stopped = false;

		//initialize fonts
		fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		// The band holds the background strip with the row of key images directly under it.
		int trackHeight = bgImage.getHeight() + keyImage1.getHeight();

		trackLeft = centerX - (bgImage.getWidth() >> 1);
		if (trackLeft < 0)
			trackLeft = 0;
		trackRight = trackLeft + bgImage.getWidth();
		if (trackRight > width)
			trackRight = width;
		trackTop = centerY - (trackHeight >> 1);
		if (trackTop < 0)
			trackTop = 0;
		trackBottom = trackTop + trackHeight;
		if (trackBottom > height)
			trackBottom = height;
		//clear the screen
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, height);

		//sprites
		loadSprites(14, 38);
		stopped = false;
		sleepMs = 20;
		blinkCounter = 0;
		stateTimer = 0;
		screen = 0;
		titleTimer = 0;
		menuSel = 1;
		optSel = 2;
		// The key images sit on the bottom edge of the band, and the background is placed right
		// above them.
		keyY = trackBottom - keyImage1.getHeight();
		keyX1 = trackLeft;
		keyX2 = centerX - (keyImage3.getWidth() >> 1);
		keyX3 = trackRight - keyImage5.getWidth();
		bgWidth = bgImage.getWidth();
		bgY = keyY - bgImage.getHeight();

		// Right-aligns the qualifying label to the band, measured on the first label.
		labelX = trackRight - fontSmall.stringWidth(labels[0]);
		// Player size comes from the image of its current animation frame; spriteFrame[12] is
		// still 0 here, so frameTable[0] picks sprites[0].
		spriteW[12] = sprites[frameTable[spriteFrame[12]]].getWidth();
		spriteH[12] = sprites[frameTable[spriteFrame[12]]].getHeight();
		// The start position is 10 pixels into the band and 16 pixels above the top of the key
		// row; the aim meter is placed right of the player and about level with its middle.
		startX = trackLeft + 10;
		startY = keyY - spriteH[12] - 16;
		aimX = startX + spriteW[12];
		aimY = startY + (spriteH[12] >> 1) - 16 + 3;
		dustY = keyY - 66;
		trackOffset = 16;
	}

	/**
	 * Box overlap test between slots a and b, with each box shrunk by m on every side; it returns
	 * false if either slot is inactive. For example, with m = 6, a 20-pixel-wide box at x = 0
	 * counts as spanning 6 to 14.
	 */
	boolean collides(int a, int b, int m)
	{
		if (active[a] != 1 || active[b] != 1)
			return false;
		int ra = (posX[a] + spriteW[a]) - m;
		int ba = (posY[a] + spriteH[a]) - m;
		int rb = (posX[b] + spriteW[b]) - m;
		int bb = (posY[b] + spriteH[b]) - m;
		// The four tests reject b when it lies fully left, right, above or below a; any remaining
		// case overlaps.
		if (rb < (posX[a] + m))
			return false;
		if ((posX[b] + m) > ra)
			return false;
		if (bb < (posY[a] + m))
			return false;
		if ((posY[b] + m) > ba)
			return false;
		return true;
	}

	/* Stop and destroy the game loop.
	 */
	void destroy()
	{
		// Ends the while loop in run() after the current frame; start() can launch a new thread.
		stopped = true;
	}

	/**
	 * Places the take-off line (slot 0), the pit (slot 1) and eight sand marks (slots 2 to 9) for
	 * the long jump.
	 */
	void initLongJump()
	{
		phase = phaseReady;
		spriteFrame[12] = animJumpReady;
		posY[0] = keyY - sprites[15].getHeight() + 1;
		// The line is 500 units ahead of the player, so it scrolls into reach at the point where
		// the run phase ends, which is when totalDist passes 500.
		posX[0] = startX + sprites[7].getWidth() - 8 + 500;
		posY[1] = posY[0];
		posX[1] = posX[0] + 32;
		active[0] = 1;
		active[1] = 1;
		spriteFrame[0] = animLine;
		frameTick[0] = 0;
		spriteFrame[1] = animPit;
		frameTick[1] = 0;
		spriteW[0] = sprites[15].getWidth();
		spriteH[0] = sprites[15].getHeight();
		spriteW[1] = sprites[10].getWidth();
		spriteH[1] = sprites[10].getHeight();
		//Segni sopra la sabbia
		for (int i = 2; i < 10; i++)
		{
			spriteFrame[i] = animSandMark;
			frameTick[i] = 0;
			spriteW[i] = sprites[11].getWidth();
			spriteH[i] = sprites[11].getHeight();
			active[i] = 1;
			posY[i] = posY[0];
			// The marks are laid end to end right after the pit.
			posX[i] = posX[1] + spriteW[1] + (i - 2) * spriteW[i];
		}
		speed = 0;
	}

	/**
	 * Loads imageCount images named by index, then allocates every per-slot array with count
	 * entries, all inactive.
	 */
	void loadSprites(int count, int imageCount)
	{
		sprites = new Image[imageCount];
		for (int i = 0; i < imageCount; i++)
		{
			try
			{
				// A missing image leaves a null entry and the loop continues.
				sprites[i] = Image.createImage("/s" + i);
			}
			catch (Exception e)
			{
			}
		}
		posX = new int[count];
		posY = new int[count];
		spriteW = new int[count];
		spriteH = new int[count];
		active = new int[count];
		frameTick = new int[count];
		for (int i = 0; i < count; i++)
		{
			active[i] = 0;
		}
	}

	/**
	 * Discus state machine, called once per frame from drawEvent: countdown, a fixed-length spin,
	 * an aiming meter, the disc flight, then the result and a wait before leaving the event.
	 */
	void updateDiscus()
	{
		if (phase == phaseReady)
		{
			//start countdown
			countdown++;
			resultColor = 0xff00;
			// The dot text grows every 10 frames; between 30 and 40 it stays unchanged, and at 41
			// the spin starts.
			if (countdown < 10)
				resultText = " °";
			else if (countdown < 20)
				resultText = " °°";
			else if (countdown < 30)
				resultText = " °°°";
			else if (countdown > 40)
			{
				countdown = 0;
				phase = phaseRun;
				frameTick[12] = 0;
				spriteFrame[12] = animDiscusSpin;
				elapsed = 0;
				totalDist = 0;
				speed = 0;
				autoMode = 1;
				// The remainder can be negative, so Math.abs keeps the prompt within 0 to 2.
				pick = Math.abs(rnd.nextInt() % 3);
				resultText = "";
			}
		}
		else if (phase == phaseRun)
		{
			// Unlike the running events, speed is reset to 0 right after it is added, so each
			// correct key adds a single burst of 8 and missed frames add nothing.
			updateEffort();
			totalDist += speed;
			elapsed++;

			speed = 0;
			scrollOffset = 0;
			// The player is nudged 2 pixels forward at five set frames, and the spin lasts until
			// elapsed passes 66.
			if (elapsed == 12)
			{
				posX[12] += 2;
			}
			if (elapsed == 24)
			{
				posX[12] += 2;
			}
			if (elapsed == 36)
			{
				posX[12] += 2;
			}
			if (elapsed == 48)
			{
				posX[12] += 2;
			}
			if (elapsed == 64)
			{
				posX[12] += 2;
			}
			if (elapsed > 66)
			{
				phase = phaseAim;
				frameTick[12] = 0;
				spriteFrame[12] = animDiscusAim;
				inputAction = 0;
				speed = 0;
			}
		}
		else if (phase == phaseAim)
		{
			//draw aim image
			if (meterIndex == 15 || meterIndex == 45)
			{
				bufferGraphics.setColor(0xffffff);
			}
			else
			{
				bufferGraphics.setColor(0x000000);
			}
			// The aim image is drawn with the old aimX, and aimX is updated afterwards for the
			// next frame.
			bufferGraphics.drawImage(aimImage, aimX, aimY - 3, Graphics.TOP | Graphics.LEFT);
			// set x
			aimX = posX[12] + sprites[35].getWidth();
			//move index
			meterIndex = (meterIndex + 1) % 60;
			//draw meter line
			bufferGraphics.drawLine(aimX + 2, aimY + 22, aimX + 2 + meterDx[meterIndex], aimY + meterDy[meterIndex]);
			bufferGraphics.drawLine(aimX + 2, aimY + 23, aimX + 2 + meterDx[meterIndex], aimY + meterDy[meterIndex] + 1);
			//if pressed ready for fly, check firing
			if (keyDown && inputAction == UP)
			{
				// The sampled power decides the throw. For example, at meterIndex 15 it is 450.
				power = powerTable[meterIndex];
				inputAction = 0;
				speed = 4;
				phase = phaseFly;
				active[13] = 1;

				frameTick[13] = 0;
				spriteFrame[13] = animDisc;
				posX[13] = startX + 30;
				posY[13] = startY;
				flightFrames = startX;
				// Distance is in tenths of a metre. For example, totalDist 80, elapsed 67 and
				// power 450 give 80 - 67 + 900 = 913, shown later as 91.3m.
				distance = totalDist - elapsed + (power << 1);
				// The flight uses the power divided by 8, so 450 becomes 56, and the disc rises
				// while flightFrames < startX + 28.
				power = power >> 3;
			}
		}
		else if (phase == phaseFly)
		{
			// During the flight the track scrolls by 4 per frame while the disc climbs, then falls
			// one pixel per frame.
			scrollOffset += speed;
			for (int i = 0; i < 11; i++)
			{
				//wrap sprites that left the screen
				if (posX[i] < -spriteW[i])
				{
					// Ground sprites are moved back by 11 sprite widths so the row repeats.
					posX[i] += (spriteW[i] * 11);
				}
			}
			flightFrames++;
			if (posY[13] < (keyY - 20))
			{
				posX[12] -= speed;
				if (flightFrames < startX + (power >> 1))
				{
					posY[13]--;
				}
				else
				{
					posY[13]++;
				}
			}
			else
			{
				// For example, 913 becomes "91" + "." + "3" + "m".
				resultText = String.valueOf(distance / 10) + "." + distance % 10 + "m";

				power = 0;
				phase = phaseResult;
				frameTick[12] = 0;
				spriteFrame[12] = animResult;
				speed = 0;
			}
		}
		else if (phase == phaseResult)
		{
			// Dust appears at a random x each frame while the throw beats the qualifier; the
			// remainder keeps x between -(range - 1) and range - 1.
			if (distance > records[event])
			{

				int x = (rnd.nextInt() % (trackRight - trackLeft));
				bufferGraphics.drawImage(dustImage, x, dustY, Graphics.TOP | Graphics.LEFT);

			}

			// After 61 frames the event ends; the discus is the last event, so success leads to
			// the finish screen rather than to another title.
			if (waitTimer++ > 60)
			{
				waitTimer = 0;
				active[13] = 0;
				if (distance > records[event])
				{
					screen = screenFinish;
				}
				else
				{
					screen = screenGameOver;
				}
			}
		}
	}

	/* Start the game loop by spawning a new thread.
	 */
	void start()
	{
		// Makes this canvas visible and starts the loop; a new thread is created only when none
		// exists or the old one has ended, since a Thread can be started once.
		try
		{
			display.setCurrent(this);
			stopped = false;
			// create a thread, and start it
			if (thread == null || thread.isAlive() == false)
			{
				thread = new Thread(this);
			}
			if (thread.isAlive() == false)
			{
				thread.start();
			}

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shows the closing message; after 301 frames it returns to the main menu.
	 */
	void drawFinish()
	{

		//clear the screen
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, height);

		bufferGraphics.setFont(fontLarge);
		bufferGraphics.setColor(0xff0000);
		bufferGraphics.drawString(congratsText, centerX, centerY - (fontLarge.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.setFont(fontSmall);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString(finishText, centerX, centerY + (fontLarge.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

		if (stateTimer++ == 300)
		{
			inputAction = 0;
			screen = screenMainMenu;
		}
	}

	/**
	 * Handles the key-prompt mini game shared by the running events. It draws a new prompt when
	 * needed, sets speed to 8 on the prompted key or 1 on a wrong one, and then lets speed decay.
	 */
	void updateEffort()
	{
		if (autoMode == 0)
		{
			// A new prompt is always different from the previous one: a repeat is bumped to the
			// next value modulo 3.
			int oldPick = pick;
			pick = Math.abs(rnd.nextInt() % 3);
			if (pick == oldPick)
				pick = (pick + 1) % 3;
		}
		//any new key pressed
		if (keyDown == true)
		{
			// A correct key consumes the press by clearing keyDown and inputAction and asks for a
			// new prompt. A wrong key leaves keyDown set, so it keeps costing speed until it is
			// released.
			if (inputAction == LEFT)
			{
				if (pick == 0)
				{
					autoMode = 0;
					speed = 8;
					keyDown = false;
					inputAction = 0;
				}
				else
				{
					speed = 1;
					autoMode = 1;
				}
			}
			else if (inputAction == RIGHT)
			{
				if (pick == 1)
				{
					autoMode = 0;
					speed = 8;
					keyDown = false;
					inputAction = 0;
				}
				else
				{
					speed = 1;
					autoMode = 1;
				}
			}
			else if (inputAction == FIRE)
			{
				if (pick == 2)
				{
					autoMode = 0;
					speed = 8;
					keyDown = false;
					inputAction = 0;
				}
				else
				{
					speed = 1;
					autoMode = 1;
				}
			}
		}
		else
		{
			autoMode = 1;
		}
		// Speed decays by 1 per frame down to a floor of 1. For example, after a hit, speeds of
		// 8,7,6,... reach 1 in seven frames.
		if (autoMode == 1 && speed > 1)
		{
			speed--;
		}

		// The background scroll follows the same speed as the props, so both move together.
		scrollOffset = scrollOffset + speed;
	}

	/**
	 * Per-frame event screen. It draws the scrolling background, moves and draws the active props,
	 * runs the current event's update, draws the player above the props, and then draws the key
	 * row and HUD texts.
	 */
	void drawEvent()
	{
		drawTrack();
		for (int i = 0; i < spriteCount; i++)
		{
			// A prop that has scrolled fully off the left edge is deactivated and is no longer
			// drawn or collided.
			if (posX[i] < -spriteW[i])
			{ //disable all spites out in left
				active[i] = 0;
			}
			else
			{
				if (active[i] == 1)
				{
					// Props move by the current speed before drawing, so the player stays fixed on
					// screen while the track slides.
					posX[i] -= speed;
					animateSprite(i, posX[i], posY[i]);
				}
			}
		}

		//animate thrown disc
		if (active[13] == 1)
		{
			animateSprite(13, posX[13], posY[13]);
		}
		// Each race passes its full length as the goal; the hurdle layout in initHurdles spaces
		// its 9 hurdles over the same 2970 units.
		switch (event)
		{
			case 0:
				updateRace(2700);
				break;
			case 1:
				updateLongJump();
				break;
			case 2:
				updateRace(2970);
				break;
			case 3:
				updateRace(5400);
				break;
			case 4:
				updateDiscus();
				break;

		}
		//animate player
		if (active[12] == 1)
		{
			// Drawn after the event update, so a position or frame change made in this frame shows
			// right away.
			animateSprite(12, posX[12], posY[12]);
		}

		// During a run, one of the three key images is swapped to mark the prompted key: slot 1
		// for pick 0, slot 3 for pick 1 and slot 2 for pick 2.
		if (phase == phaseRun)
		{
			if (pick == 0)
			{
				bufferGraphics.drawImage(keyImage2, keyX1, keyY, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(keyImage3, keyX2, keyY, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(keyImage5, keyX3, keyY, Graphics.TOP | Graphics.LEFT);
			}
			else if (pick == 1)
			{
				bufferGraphics.drawImage(keyImage1, keyX1, keyY, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(keyImage3, keyX2, keyY, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(keyImage6, keyX3, keyY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				bufferGraphics.drawImage(keyImage1, keyX1, keyY, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(keyImage4, keyX2, keyY, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(keyImage5, keyX3, keyY, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			bufferGraphics.drawImage(keyImage1, keyX1, keyY, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawImage(keyImage3, keyX2, keyY, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawImage(keyImage5, keyX3, keyY, Graphics.TOP | Graphics.LEFT);
		}

		if (phase == phaseReady)
			drawText(" °°°", fontSmall, 0x000000, 0xff0000, 1, 2, Graphics.TOP | Graphics.LEFT);
		// HUD texts are outlined through drawText so they stay readable over the background.
		drawText(resultText, fontSmall, 0x000000, resultColor, trackLeft + 1, trackTop + 2, Graphics.TOP | Graphics.LEFT);
		drawText(labels[event], fontSmall, 0x000000, 0xff0000, labelX, trackTop + 2, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Long jump state machine, called once per frame: countdown, run-up through updateEffort, aim
	 * on the power meter, a flight arc, then the result and a wait before moving on.
	 */
	void updateLongJump()
	{

		if (phase == phaseReady)
		{
			//start countdown

			countdown++;
			resultColor = 0xff00;
			if (countdown < 10)
				resultText = " °";
			else if (countdown < 20)
				resultText = " °°";
			else if (countdown < 30)
				resultText = " °°°";
			else if (countdown > 40)
			{
				countdown = 0;
				phase = phaseRun;
				frameTick[12] = 0;
				spriteFrame[12] = animRun;
				speed = 1;
				elapsed = 0;
				totalDist = 0;
				autoMode = 1;
				pick = Math.abs(rnd.nextInt() % 3);
				resultText = "";
			}

		}
		else if (phase == phaseRun)
		{
			//from start, how far, actual speed received
			updateEffort();
			// The run has no time limit; it ends once the accumulated speed passes 500.
			totalDist += speed;
			//elapsed
			elapsed++;
			if (totalDist > 500)
			{
				phase = phaseAim;
				frameTick[12] = 0;
				spriteFrame[12] = animJumpAim;
				inputAction = 0;
				speed = 0;
			}
		}
		else if (phase == phaseAim)
		{
			//draw aim image
			if (meterIndex == 15 || meterIndex == 45)
			{
				bufferGraphics.setColor(0xffffff);
			}
			else
			{
				bufferGraphics.setColor(0x000000);
			}
			bufferGraphics.drawImage(aimImage, aimX, aimY - 3, Graphics.TOP | Graphics.LEFT);
			// set x
			aimX = posX[12] + sprites[7].getWidth();
			//move index
			meterIndex = (meterIndex + 1) % 60;
			//draw meter line
			bufferGraphics.drawLine(aimX + 2, aimY + 22, aimX + 2 + meterDx[meterIndex], aimY + meterDy[meterIndex]);
			bufferGraphics.drawLine(aimX + 2, aimY + 23, aimX + 2 + meterDx[meterIndex], aimY + meterDy[meterIndex] + 1);
			//if pressed ready for fly, check firing
			if (keyDown && inputAction == UP)
			{
				// Only power is kept here; the distance is worked out in the flight phase.
				power = powerTable[meterIndex];
				inputAction = 0;
				phase = phaseFly;
				frameTick[12] = 0;
				spriteFrame[12] = animJumpFly;
			}
		}
		else if (phase == phaseFly)
		{
			// Distance is in hundredths of a metre. For example, totalDist 504, elapsed 120 and
			// power 450 give 834, shown as 8.34m; a remainder below 10 gets an extra 0, so 805
			// shows as 8.05m.
			distance = totalDist - elapsed + power;

			// The on-screen arc length grows with distance; 834 gives 20 + 69 = 89 pixels, with
			// the player rising for the first half and falling for the second.
			int jumpLength = 20 + (distance / 12);
			if (posX[12] < (startX + jumpLength))
			{
				posX[12] += 2;
				if (posX[12] < (startX + (jumpLength >> 1)))
				{
					posY[12]--;
				}
				else
				{
					posY[12]++;
				}
			}
			else
			{
				//calculate result
				int cent = distance % 100;
				//convert to text
				if (cent < 10)
					resultText = String.valueOf(distance / 100) + ".0" + cent + "m";
				else
					resultText = String.valueOf(distance / 100) + "." + cent + "m";

				phase = phaseResult;
				frameTick[12] = 0;
				spriteFrame[12] = animResult;
			}

		}
		else if (phase == phaseResult)
		{
			//on a beaten qualification celebrate and go to the next event, else game over
			if (distance > records[event])
			{

				// Celebration dust at a random x each frame while the result beats the qualifier.
				int x = (rnd.nextInt() % (trackRight - trackLeft));
				bufferGraphics.drawImage(dustImage, x, dustY, Graphics.TOP | Graphics.LEFT);

			}

			if (waitTimer++ > 60)
			{
				waitTimer = 0;
				if (distance > records[event])
				{
					// Success moves on to the next event's title screen; otherwise the game is
					// over.
					event++;
					screen = screenEventTitle;
				}
				else
				{
					screen = screenGameOver;
				}
			}
		}
	}

	/**
	 * Switches any hurdle that the player overlaps, with a 6-pixel inset, to its knocked
	 * animation; it does not change speed or the result.
	 */
	void checkHurdleHits()
	{
		//detect hit above any fences
		for (int fc = 2; fc < 12; fc++)
		{
			if (collides(12, fc, 6))
			{
				//animate char touch to fence
				frameTick[fc] = 0;
				spriteFrame[fc] = animHurdleHit;
			}
		}
	}

	void drawGameOver()
	{
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, height);

		bufferGraphics.setFont(fontLarge);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString(gameOverTitle, centerX, centerY - (fontLarge.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

		// Returns to the menu on FIRE, or when the frame counter passes 300.
		if ((keyDown && inputAction == FIRE) || stateTimer++ == 300)
		{
			inputAction = 0;
			screen = screenMainMenu;
		}
	}

	/**
	 * Shared state machine for the 100 m, the hurdles and the 200 m; goal is the distance that
	 * totalDist must pass to finish. The time is counted in frames and shown as minutes and
	 * seconds.
	 */
	void updateRace(int goal)
	{
		if (phase == phaseReady)
		{
			//start countdown
			countdown++;
			resultColor = 0xff00;
			if (countdown < 10)
				resultText = " °";
			else if (countdown < 20)
				resultText = " °°";
			else if (countdown < 30)
				resultText = " °°°";
			else if (countdown > 40)
			{
				countdown = 0;
				phase = phaseRun;
				frameTick[12] = 0;
				spriteFrame[12] = animRun;
				speed = 1;
				elapsed = 0;
				totalDist = 0;
				autoMode = 1;
				pick = Math.abs(rnd.nextInt() % 3);
			}

		}
		else if (phase == phaseRun)
		{
			updateEffort();
			// Hurdle event only: UP starts a 20-frame jump while the run continues.
			if (event == 2)
			{
				checkHurdleHits();
				if (jumpPhase == 0)
				{
					if (keyDown && inputAction == UP)
					{
						jumpPhase = 1;
						frameTick[12] = 0;
						spriteFrame[12] = animHurdleJump;
					}
				}
				else
				{
					// The jump rises 3 pixels per frame for 10 frames and falls 3 for 10, so the
					// player lands back at the same height; the next frame restores the run
					// animation.
					runFrames++;
					// A jump is never slower than 2 per frame.
					if (speed == 1)
						speed = 2;
					if (runFrames <= 10)
						posY[12] += -3;
					else if (runFrames <= 20)
						posY[12] += +3;
					else
					{
						jumpPhase = 0;
						runFrames = 0;
						frameTick[12] = 0;
						spriteFrame[12] = animRun;
					}
				}
			}

			totalDist += speed;
			elapsed++;
			String zeroMin = "";

			String zeroSec = "";
			// One frame counts as one second on the clock. For example, a run at speed 8 every
			// frame passes 2700 after 338 frames and reads T. 05:38.
			seconds++;
			if (seconds > 59)
			{
				minutes++;
				seconds = 0;
			}
			if (minutes < 10)
			{
				zeroMin = "0";
			}
			if (seconds < 10)
			{
				zeroSec = "0";
			}
			resultColor = 0xffff00;
			resultText = "T. " + zeroMin + minutes + ":" + zeroSec + seconds;
			if (totalDist > goal)
			{
				phase = phaseEnd;
				speed = 0;
				frameTick[12] = 0;
				spriteFrame[12] = animRaceEnd;
			}

		}
		else if (phase == phaseEnd)
		{
			//on a beaten qualification celebrate and go to the next event, else game over
			if (minutes < records[event])
			{

				// In races a lower minutes value beats the qualifier. For example, 5 < 12 on the
				// medium 100 m.
				int x = (rnd.nextInt() % (trackRight - trackLeft));
				bufferGraphics.drawImage(dustImage, x, dustY, Graphics.TOP | Graphics.LEFT);

			}

			// After 61 frames the event ends with the next title or with game over.
			if (waitTimer++ > 60)
			{
				waitTimer = 0;
				if (minutes < records[event])
				{
					event++;
					screen = screenEventTitle;
				}
				else
				{
					screen = screenGameOver;
				}
			}
		}
	}

	/**
	 * Shares the stop flag with destroy(); a later start() runs a new loop.
	 */
	void pause()
	{
		stopped = true;
	}

	/**
	 * Shows the key help box; FIRE returns to the main menu.
	 */
	void drawCredits()
	{
		bufferGraphics.setClip(0, 0, width, height);

		// The box width comes from the longer help line plus two characters of padding.
		int boxWidth = fontSmall.stringWidth("xx" + keysJumpText);
		int boxHeight = (fontSmall.getHeight() + 2) * 2;
		int boxLeft = centerX - (boxWidth >> 1);
		int boxTop = centerY - (boxHeight >> 1);

		bufferGraphics.setColor(0x000080);
		bufferGraphics.fillRect(0, 0, width, height);
		bufferGraphics.setFont(fontSmall);
		bufferGraphics.setColor(0xffcc00);
		bufferGraphics.drawString(keysTitle, centerX, boxTop - fontSmall.getHeight() - 8, Graphics.TOP | Graphics.HCENTER);
		bufferGraphics.setColor(0x000000);
		bufferGraphics.drawRect(boxLeft, boxTop, boxWidth, boxHeight);
		bufferGraphics.setColor(0x000060);
		bufferGraphics.fillRect(boxLeft + 1, boxTop + 1, boxWidth - 1, boxHeight - 1);
		bufferGraphics.setColor(0xffffff);

		bufferGraphics.drawString(keysRunText, centerX, boxTop + 2, Graphics.TOP | Graphics.HCENTER);
		bufferGraphics.drawString(keysJumpText, centerX, boxTop + fontSmall.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
		bufferGraphics.setColor(0xffff00);
		bufferGraphics.drawString("© www.studio.example", centerX, boxTop + ((fontSmall.getHeight() + 2) * 2), Graphics.TOP | Graphics.HCENTER);
		if (keyDown && inputAction == FIRE)
		{
			inputAction = 0;
			screen = screenMainMenu;
		}
	}

	/**
	 * Tiles the background twice side by side, so offsets from 0 up to bgWidth always fill the
	 * band.
	 */
	void drawTrack()
	{
		// Keeps the offset at most bgWidth. For example, with bgWidth 176 an offset of 180 wraps
		// to 4.
		if (scrollOffset > bgWidth)
		{
			scrollOffset = scrollOffset % bgWidth;
		}
		bufferGraphics.drawImage(bgImage, -scrollOffset, bgY, Graphics.TOP | Graphics.LEFT);
		//draw second background
		bufferGraphics.drawImage(bgImage, -scrollOffset + bgWidth, bgY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws text with a one-pixel outline: eight copies in bck at the surrounding offsets, then
	 * the text in clr on top.
	 */
	void drawText(String text, Font font, int bck, int clr, int x, int y, int align)
	{
		bufferGraphics.setFont(font);
		bufferGraphics.setColor(bck);
		bufferGraphics.drawString(text, x - 1, y - 1, align);
		bufferGraphics.drawString(text, x - 1, y, align);
		bufferGraphics.drawString(text, x - 1, y + 1, align);
		bufferGraphics.drawString(text, x, y - 1, align);
		bufferGraphics.drawString(text, x, y + 1, align);
		bufferGraphics.drawString(text, x + 1, y - 1, align);
		bufferGraphics.drawString(text, x + 1, y, align);
		bufferGraphics.drawString(text, x + 1, y + 1, align);
		bufferGraphics.setColor(clr);
		bufferGraphics.drawString(text, x, y, align);
	}

	/**
	 * Begins a new game at the first event; resetEvent also clears the pending key action.
	 */
	void startGame()
	{
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, height);
		event = 0;
		stateTimer = 0;
		resetEvent();
	}

	/**
	 * Sets up the 100 m: a start line at slot 0 and a finish line at slot 1, 2700 units ahead less
	 * trackOffset.
	 */
	void initHundred()
	{
		phase = phaseReady;
		spriteFrame[12] = animRaceReady;
		posY[0] = keyY - sprites[15].getHeight();
		posX[0] = trackLeft + 32;
		posY[1] = posY[0];
		posX[1] = posX[0] + 2700 - trackOffset;
		active[0] = 1;
		active[1] = 1;
		spriteFrame[0] = animLine;
		frameTick[0] = 0;
		spriteFrame[1] = animLine;
		frameTick[1] = 0;
		spriteW[0] = sprites[15].getWidth();
		spriteH[0] = sprites[15].getHeight();
		spriteW[1] = sprites[15].getWidth();
		spriteH[1] = sprites[15].getHeight();
		speed = 0;
	}

	void drawEventTitle()
	{
		//clear the screen
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, height);

		bufferGraphics.setFont(fontSmall);
		bufferGraphics.setColor(0xff0000);
		bufferGraphics.drawString(eventNames[event], centerX, centerY - (fontLarge.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

		// Because of the post-increment, the title shows for 61 frames. screen is set after
		// resetEvent, which itself sets it back to screenEventTitle.
		if (titleTimer++ == 60)
		{
			resetEvent();
			titleTimer = 0;
			// From here on, event drawing is clipped to the track band; the menu screens reset the
			// clip to the full screen.
			bufferGraphics.setClip(trackLeft, trackTop, trackRight - trackLeft, trackBottom - trackTop);
			bufferGraphics.setFont(fontSmall);
			screen = screenEvent;
		}
	}

	/**
	 * Prepares the current event. It clears the buffer, puts the player back at the start, marks
	 * props 0 to 11 inactive, then calls the event's init, which turns on the props it uses.
	 */
	void resetEvent()
	{
		inputAction = 0;
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, height);
		stateTimer = 0;

		posX[12] = startX;
		posY[12] = startY;
		// The size is taken from the animation frame set before the event init runs.
		spriteW[12] = sprites[frameTable[spriteFrame[12]]].getWidth();
		spriteH[12] = sprites[frameTable[spriteFrame[12]]].getHeight();
		active[12] = 1;
		frameTick[12] = 0;

		// The loop stops before slot 12, so the player stays active; slot 13 is not reset here.
		for (int i = 0; i < spriteCount; i++)
		{
			active[i] = 0;
			frameTick[i] = 0;
		}
		switch (event)
		{
			case 0:
				initHundred();
				break;
			case 1:
				initLongJump();
				break;
			case 2:
				initHurdles();
				break;
			case 3:
				init200();
				break;
			case 4:
				initDiscus();
				break;
		}
		// The race clock and the distance start at zero for each event.
		minutes = 0;
		seconds = 0;
		distance = 0;
		screen = screenEventTitle;
	}

	/**
	 * Same lines as the 100 m, plus 9 hurdles in slots 2 to 10, spaced 297 apart starting 297
	 * after the start line. The last one is at 2673, before the 2970 finish.
	 */
	void initHurdles()
	{
		runFrames = 0;
		jumpPhase = 0;
		phase = phaseReady;
		spriteFrame[12] = animRaceReady;
		posY[0] = keyY - sprites[15].getHeight();
		posX[0] = trackLeft + 32;
		posY[1] = posY[0];
		posX[1] = posX[0] + 2970 - trackOffset;
		active[0] = 1;
		active[1] = 1;
		spriteFrame[0] = animLine;
		frameTick[0] = 0;
		spriteFrame[1] = animLine;
		frameTick[1] = 0;
		spriteW[0] = sprites[15].getWidth();
		spriteH[0] = sprites[15].getHeight();
		spriteW[1] = sprites[15].getWidth();
		spriteH[1] = sprites[15].getHeight();
		speed = 0;

		//fences
		for (int i = 2; i < 11; i++)
		{
			spriteFrame[i] = animHurdle;
			frameTick[i] = 0;
			spriteW[i] = sprites[17].getWidth();
			spriteH[i] = sprites[17].getHeight();
			active[i] = 1;
			posY[i] = keyY - sprites[17].getHeight() - 1;
			posX[i] = posX[0] + ((i - 2 + 1) * 297);
		}
	}

	/**
	 * Same layout as the 100 m with the finish 5400 units ahead.
	 */
	void init200()
	{
		phase = phaseReady;
		spriteFrame[12] = animRaceReady;
		posY[0] = keyY - sprites[15].getHeight();
		posX[0] = trackLeft + 32;
		posY[1] = posY[0];
		posX[1] = posX[0] + 5400 - trackOffset;
		active[0] = 1;
		active[1] = 1;
		spriteFrame[0] = animLine;
		frameTick[0] = 0;
		spriteFrame[1] = animLine;
		frameTick[1] = 0;
		spriteW[0] = sprites[15].getWidth();
		spriteH[0] = sprites[15].getHeight();
		spriteW[1] = sprites[15].getWidth();
		spriteH[1] = sprites[15].getHeight();
		speed = 0;
	}

	/* Render the game into the buffer image. This is called from the
	 * game loop.
	 */
	void render()
	{
		// Values without a matching case draw nothing, and the buffer keeps its previous frame.
		switch (screen)
		{
			case screenMainMenu:
				drawMainMenu();
				break;
			case screenDifficulty:
				drawDifficultyMenu();
				break;
			case screenCredits:
				drawCredits();
				break;
			case screenEventTitle:
				drawEventTitle();
				break;
			case screenEvent:
				drawEvent();
				break;
			case screenGameOver:
				drawGameOver();
				break;
			case screenFinish:
				drawFinish();
				break;
		}

	}

	/**
	 * Draws the title and a three-item menu. UP and DOWN move the selection between 1 and 3; FIRE
	 * starts the game, opens the difficulty menu or opens the key help.
	 */
	void drawMainMenu()
	{
		bufferGraphics.setClip(0, 0, width, height);

		// The box is sized from the widest label plus two characters of padding.
		int boxWidth = fontSmall.stringWidth("xx" + optionsLabel);
		int boxHeight = (fontSmall.getHeight() + 2) * 3;
		int boxLeft = centerX - (boxWidth >> 1);
		int boxTop = centerY - (boxHeight >> 1);

		bufferGraphics.setColor(0x000080);
		bufferGraphics.fillRect(0, 0, width, height);
		bufferGraphics.drawImage(cornerLeft, 0, height - cornerLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawImage(cornerRight, width - cornerRight.getWidth(), height - cornerRight.getHeight(), Graphics.TOP | Graphics.LEFT);
		drawText(titleText, fontLarge, 0x000000, 0xffff00, centerX, boxTop - fontLarge.getHeight() - 8, Graphics.TOP | Graphics.HCENTER);
		bufferGraphics.setFont(fontSmall);
		bufferGraphics.setColor(0x000000);
		bufferGraphics.drawRect(boxLeft, boxTop, boxWidth, boxHeight);
		bufferGraphics.setColor(0x000060);
		bufferGraphics.fillRect(boxLeft + 1, boxTop + 1, boxWidth - 1, boxHeight - 1);
		bufferGraphics.setColor(0xffffff);

		// Only the selected item advances blinkCounter. It is drawn when the old counter value is
		// 6 to 9, and the modulo 10 below wraps it, so the item shows in 4 frames of every 10.
		if (menuSel == 1)
		{
			if (blinkCounter++ > 5)
			{
				bufferGraphics.drawString(playLabel, centerX, boxTop + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			bufferGraphics.drawString(playLabel, centerX, boxTop + 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (menuSel == 2)
		{
			if (blinkCounter++ > 5)
			{
				bufferGraphics.drawString(optionsLabel, centerX, boxTop + fontSmall.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			bufferGraphics.drawString(optionsLabel, centerX, boxTop + fontSmall.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (menuSel == 3)
		{
			if (blinkCounter++ > 5)
			{
				bufferGraphics.drawString(infoLabel, centerX, boxTop + ((fontSmall.getHeight() + 2) * 2), Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			bufferGraphics.drawString(infoLabel, centerX, boxTop + ((fontSmall.getHeight() + 2) * 2), Graphics.TOP | Graphics.HCENTER);
		}
		blinkCounter = blinkCounter % 10;
		if (keyDown)
		{
			if (inputAction == UP && menuSel > 1)
			{
				inputAction = 0;
				menuSel--;
			}
			else if (inputAction == DOWN && menuSel < 3)
			{
				inputAction = 0;
				menuSel++;
			}
			else if (inputAction == FIRE && menuSel == 1)
			{
				// startGame switches to the event title through resetEvent, which also consumes
				// the FIRE action.
				startGame();
			}
			else if (inputAction == FIRE && menuSel == 2)
			{
				inputAction = 0;
				screen = screenDifficulty;
			}
			else if (inputAction == FIRE && menuSel == 3)
			{
				inputAction = 0;
				screen = screenCredits;
			}
		}
	}

	/**
	 * Draws the current frame of a slot and advances it. It returns true and rewinds to the first
	 * frame when the next table entry is -1.
	 */
	boolean animateSprite(int index, int x, int y)
	{
		// For example, the player in animRun at frameTick 19 reads frameTable[19]; frameTable[20]
		// is -1, so frameTick is reset to 0.
		int num = spriteFrame[index] + frameTick[index];
		bufferGraphics.drawImage(sprites[frameTable[num]], x, y, Graphics.TOP | Graphics.LEFT);
		frameTick[index]++;
		if (frameTable[num + 1] == -1)
		{ //true if there is no node after
			frameTick[index] = 0; //restart the animation
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Three-item difficulty menu that blinks like the main menu. FIRE copies the chosen qualifying
	 * values and labels into records and labels, then returns to the main menu.
	 */
	void drawDifficultyMenu()
	{
		bufferGraphics.setClip(0, 0, width, height);

		int boxWidth = fontSmall.stringWidth("xx" + mediumLabel);
		int boxHeight = (fontSmall.getHeight() + 2) * 3;
		int boxLeft = centerX - (boxWidth >> 1);
		int boxTop = centerY - (boxHeight >> 1);

		bufferGraphics.setColor(0x000080);
		bufferGraphics.fillRect(0, 0, width, height);
		bufferGraphics.setFont(fontSmall);
		bufferGraphics.setColor(0xffcc00);
		bufferGraphics.drawString(difficultyTitle, centerX, boxTop - fontSmall.getHeight() - 8, Graphics.TOP | Graphics.HCENTER);
		bufferGraphics.setColor(0x000000);
		bufferGraphics.drawRect(boxLeft, boxTop, boxWidth, boxHeight);
		bufferGraphics.setColor(0x000060);
		bufferGraphics.fillRect(boxLeft + 1, boxTop + 1, boxWidth - 1, boxHeight - 1);
		bufferGraphics.setColor(0xffffff);

		if (optSel == 1)
		{
			if (blinkCounter++ > 5)
			{
				bufferGraphics.drawString(easyLabel, centerX, boxTop + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			bufferGraphics.drawString(easyLabel, centerX, boxTop + 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (optSel == 2)
		{
			if (blinkCounter++ > 5)
			{
				bufferGraphics.drawString(mediumLabel, centerX, boxTop + fontSmall.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			bufferGraphics.drawString(mediumLabel, centerX, boxTop + fontSmall.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (optSel == 3)
		{
			if (blinkCounter++ > 5)
			{
				bufferGraphics.drawString(hardLabel, centerX, boxTop + ((fontSmall.getHeight() + 2) * 2), Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			bufferGraphics.drawString(hardLabel, centerX, boxTop + ((fontSmall.getHeight() + 2) * 2), Graphics.TOP | Graphics.HCENTER);
		}
		blinkCounter = blinkCounter % 10;
		if (keyDown)
		{
			if (inputAction == UP && optSel > 1)
			{
				inputAction = 0;
				optSel--;
			}
			else if (inputAction == DOWN && optSel < 3)
			{
				inputAction = 0;
				optSel++;
			}
			else if (inputAction == FIRE && optSel == 1)
			{
				// Copies the five entries, one for each event that has a qualifier.
				for (int i = 0; i < 5; i++)
				{
					records[i] = recordsA[i];
					labels[i] = labelsA[i];
				}
				inputAction = 0;
				screen = screenMainMenu;
			}
			else if (inputAction == FIRE && optSel == 2)
			{
				for (int i = 0; i < 5; i++)
				{
					records[i] = recordsB[i];
					labels[i] = labelsB[i];
				}
				inputAction = 0;
				screen = screenMainMenu;
			}
			else if (inputAction == FIRE && optSel == 3)
			{
				for (int i = 0; i < 5; i++)
				{
					records[i] = recordsC[i];
					labels[i] = labelsC[i];
				}
				inputAction = 0;
				screen = screenMainMenu;
			}
		}
	}

	/**
	 * Sets up the discus: a throwing circle in slot 11 at the band's left edge, and 11 ground
	 * tiles in slots 0 to 10 laid end to end after it.
	 */
	void initDiscus()
	{
		phase = phaseReady;
		spriteFrame[12] = animDiscusReady;
		posY[11] = keyY - sprites[12].getHeight();
		posX[11] = trackLeft;
		active[11] = 1;
		//set discs
		spriteFrame[11] = animDiscusCircle;
		frameTick[11] = 0;
		spriteW[11] = sprites[12].getWidth();
		spriteH[11] = sprites[12].getHeight();
		for (int i = 0; i < 11; i++)
		{
			spriteFrame[i] = animDiscusGround;
			frameTick[i] = 0;
			spriteW[i] = sprites[14].getWidth();
			spriteH[i] = sprites[14].getHeight();
			active[i] = 1;
			posY[i] = posY[11];
			posX[i] = posX[11] + spriteW[11] + (i * spriteW[i]);
		}
		speed = 0;
	}

	/**
	 * inputAction holds the Canvas game action (UP, LEFT, RIGHT, DOWN, FIRE); the keypad keys '2',
	 * '4', '6', '8' and '5' map to the same actions.
	 */
	public void keyPressed(int keyCode)
	{
		// The game action is read first, then the digit keys overwrite it, so '2', '4', '5', '6'
		// and '8' work even on devices that map them differently.
		switch (getGameAction(keyCode))
		{
			case FIRE:
				inputAction = FIRE;
				keyDown = true;
				break;
			case DOWN:
				inputAction = DOWN;
				keyDown = true;
				break;
			case RIGHT:
				inputAction = RIGHT;
				keyDown = true;
				break;
			case LEFT:
				inputAction = LEFT;
				keyDown = true;
				break;
			case UP:
				inputAction = UP;
				keyDown = true;
				break;
		}

		//keypad press
		if (keyCode == '4')
		{
			inputAction = LEFT;
			keyDown = true;
		}
		else if (keyCode == '6')
		{
			inputAction = RIGHT;
			keyDown = true;
		}
		else if (keyCode == '2')
		{
			inputAction = UP;
			keyDown = true;
		}
		else if (keyCode == '8')
		{
			inputAction = DOWN;
			keyDown = true;
		}
		else if (keyCode == '5')
		{
			inputAction = FIRE;
			keyDown = true;
		}
	}

	public void keyReleased(int keyCode)
	{
		// Any of the handled keys clears keyDown; inputAction keeps its last value, but handlers
		// ignore it while keyDown is false.
		switch (getGameAction(keyCode))
		{
			case UP:
				keyDown = false;
				break;
			case DOWN:
				keyDown = false;
				break;
			case RIGHT:
				keyDown = false;
				break;
			case LEFT:
				keyDown = false;
				break;
			case FIRE:
				keyDown = false;
				break;
		}

		if (keyCode == '4')
		{
			keyDown = false;
		}
		else if (keyCode == '6')
		{
			keyDown = false;
		}
		else if (keyCode == '2')
		{
			keyDown = false;
		}
		else if (keyCode == '8')
		{
			keyDown = false;
		}
		else if (keyCode == '5')
		{
			keyDown = false;
		}
	}

	public void keyRepeated(int keyCode)
	{
		// A repeat clears keyDown, so holding a key acts only on the first press; the digit keys
		// also update inputAction.
		switch (getGameAction(keyCode))
		{
			case UP:
				keyDown = false;
				break;
			case DOWN:
				keyDown = false;
				break;
			case RIGHT:
				keyDown = false;
				break;
			case LEFT:
				keyDown = false;
				break;
			case FIRE:
				keyDown = false;
				break;
		}

		if (keyCode == '4')
		{
			inputAction = LEFT;
			keyDown = false;
		}
		else if (keyCode == '6')
		{
			inputAction = RIGHT;
			keyDown = false;
		}
		else if (keyCode == '2')
		{
			inputAction = UP;
			keyDown = false;
		}
		else if (keyCode == '8')
		{
			inputAction = DOWN;
			keyDown = false;
		}
		else if (keyCode == '5')
		{
			inputAction = FIRE;
			keyDown = false;
		}

	}

	/**
	 * Copies the finished buffer to the screen; everything is drawn in render().
	 */
	protected void paint(Graphics g)
	{
		//draw buffer
		if (buffer != null)
		{
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Game loop: on each pass it renders one frame, asks for a repaint and waits for it to finish
	 * through serviceRepaints, then sleeps sleepMs. It ends when stopped is set.
	 */
	public void run()
	{
		while (!stopped)
		{
			//collect garbage when free memory runs low
			Runtime r = Runtime.getRuntime();
			// Requests garbage collection when free heap drops below 5000 bytes.
			if (r.freeMemory() < (5 * 1000))
			{
				r.gc();
			}
			render();
			repaint();
			serviceRepaints();
			try
			{
				// An interrupt only shortens the sleep; the loop goes on until stopped is set.
				Thread.sleep(sleepMs);
			}
			catch (InterruptedException ie)
			{
			}
		}
	}

}
