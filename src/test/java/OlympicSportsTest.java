/*
 * Boots the game in MicroEmulator with no window and checks its menus, events, timings and input
 * by reading its fields. Each test first runs startMidlet, which waits for the game's loop thread
 * to start, pauses it and waits for the thread to end, so frames advance only when the test calls
 * render. The helpers build on each other: press sends a key around one frame, run and throwAt
 * play an event through its phases, and reach chains whole events. until counts frames, so tests
 * can assert exact timings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts OlympicSports in MicroEmulator with no window, stops its loop thread, and plays the game
 * frame by frame through render, as run does, with the phone's keys.
 */
public class OlympicSportsTest
{
	OlympicSports midlet;
	DS_Effects game;

	@Before
	public void startMidlet() throws Exception
	{
		// Record stores are kept in memory, and the MIDlet is loaded by the system class loader,
		// the same one that loads this test, so the cast on the next line sees a single
		// OlympicSports class.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "OlympicSports" });
		midlet = (OlympicSports) MIDletBridge.getCurrentMIDlet();
		game = midlet.effects;
		// The loop must exist before pause can stop it, and after the join no other thread calls
		// render.
		waitFor(() -> game.thread != null && game.thread.isAlive());
		game.pause();
		game.thread.join(5000);
		assertFalse(game.thread.isAlive());
	}

	void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 500 times, 10 ms apart (about five seconds), and then asserts, so a
		// condition that never holds fails the test instead of hanging it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(done.getAsBoolean());
	}

	/** Renders frames until done holds and returns how many it took. */
	int until(BooleanSupplier done)
	{
		int n = 0;
		while (!done.getAsBoolean())
		{
			// A condition that is already true returns 0, and the 20000-frame cap turns a state
			// that never comes into a failure.
			assertTrue("no end in sight", ++n < 20000);
			game.render();
		}
		return n;
	}

	void press(int key)
	{
		// The key is held down for exactly one rendered frame, so each call counts as one press.
		game.keyPressed(key);
		game.render();
		game.keyReleased(key);
	}

	/** While the event runs, presses the key that pick asks for, then lets a frame pass. */
	void run(int presses)
	{
		for (int i = 0; i < presses && game.phase == game.phaseRun; i++)
		{
			// "465" maps pick 0, 1 and 2 to the keys '4', '6' and '5'; for example, pick 2 presses
			// '5'. The extra render gives a frame with no key held, so the next press counts as
			// new.
			press("465".charAt(game.pick));
			game.render();
		}
	}

	/** Aims, and presses UP when the meter reaches step. */
	void throwAt(int step)
	{
		run(Integer.MAX_VALUE);
		assertEquals(game.phaseAim, game.phase);
		// Waits for the position one before step, wrapping at 60: step 14 waits for 13, and step 0
		// waits for 59.
		until(() -> game.meterIndex == (step + 59) % 60);
		press('2');
		assertEquals(game.phaseFly, game.phase);
		until(() -> game.phase == game.phaseResult);
	}

	/** From the main menu, starts a game and qualifies in every event before the one given. */
	void reach(int event)
	{
		press('5');
		while (true)
		{
			until(() -> game.phase == game.phaseRun);
			if (game.event == event)
				return;
			// Event 1 needs a throw at step 14 to qualify, while the running events qualify by
			// pressing the asked keys until the run ends.
			if (game.event == 1)
				throwAt(14);
			else
				run(Integer.MAX_VALUE);
			leaveEventTo(game.screenEventTitle);
		}
	}

	/** Renders until the event's screen is left, and checks the screen that follows. */
	void leaveEventTo(int screen)
	{
		until(() -> game.screen != game.screenEvent);
		assertEquals(screen, game.screen);
	}

	Command exitCommand()
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// The first command on the current screen is the one that startShowsTheMainMenuWithFine
		// finds labelled "Fine".
		return ((CommandUI) display.getCurrentUI().getCommandsUI().get(0)).getCommand();
	}

	@Test
	public void startShowsTheMainMenuWithFine() throws Exception
	{
		waitFor(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() == game);
		assertEquals("Fine", exitCommand().getLabel());
		game.render();
		assertEquals(game.screenMainMenu, game.screen);
		int[] shown = new int[1];
		int[] corner = new int[1];
		// getRGB arguments are buffer, offset, scan length, x, y, width and height, so each call
		// reads one pixel. The bottom-left and bottom-right pixels on screen must match the
		// matching pixels of the two corner images.
		game.buffer.getRGB(shown, 0, 1, 0, game.height - 1, 1, 1);
		game.cornerLeft.getRGB(corner, 0, 1, 0, game.cornerLeft.getHeight() - 1, 1, 1);
		assertEquals(corner[0], shown[0]);
		game.buffer.getRGB(shown, 0, 1, game.width - 1, game.height - 1, 1, 1);
		game.cornerRight.getRGB(corner, 0, 1, game.cornerRight.getWidth() - 1, game.cornerRight.getHeight() - 1, 1, 1);
		assertEquals(corner[0], shown[0]);
	}

	@Test
	public void mainMenuMovesBetweenItsEndsAndOpensTheChoice()
	{
		press('2');
		assertEquals(1, game.menuSel);
		// Three downs from item 1 stop at 3, so the selection does not wrap past the last item.
		press('8');
		press('8');
		press('8');
		assertEquals(3, game.menuSel);
		press('2');
		assertEquals(2, game.menuSel);
		press('5');
		assertEquals(game.screenDifficulty, game.screen);
	}

	@Test
	public void difficultyCopiesItsMarksAndLabelsInPairs()
	{
		String[][] labels = { game.labelsA, game.labelsB, game.labelsC };
		int[][] records = { game.recordsA, game.recordsB, game.recordsC };
		// The moves pick each choice in turn; after each pick, the labels and records in use must
		// equal that choice's pair.
		int[] moves = { '2', '8', '8' };
		press('8');
		for (int i = 0; i < 3; i++)
		{
			press('5');
			assertEquals(game.screenDifficulty, game.screen);
			press(moves[i]);
			press('5');
			assertEquals(game.screenMainMenu, game.screen);
			assertArrayEquals(labels[i], game.labels);
			assertArrayEquals(records[i], game.records);
		}
		press('5');
		press('8');
		assertEquals(3, game.optSel);
	}

	@Test
	public void keysScreenShowsAndFireReturns()
	{
		press('8');
		press('8');
		press('5');
		assertEquals(game.screenCredits, game.screen);
		game.render();
		assertEquals(game.screenCredits, game.screen);
		press('5');
		assertEquals(game.screenMainMenu, game.screen);
	}

	@Test
	public void hundredMetresRunsToTheNextTitle()
	{
		press('5');
		assertEquals(game.screenEventTitle, game.screen);
		// The exact counts pin the timing: 61 frames of title screen, then 41 more before the run
		// starts.
		assertEquals(61, until(() -> game.screen == game.screenEvent));
		assertEquals(41, until(() -> game.phase == game.phaseRun));
		run(Integer.MAX_VALUE);
		assertTrue(game.totalDist > 2700);
		assertTrue(game.resultText.matches("T\\. \\d\\d:\\d\\d"));
		// A perfect run beats the first stored record, so the game moves on to the next event's
		// title.
		assertTrue(game.minutes < game.records[0]);
		leaveEventTo(game.screenEventTitle);
		assertEquals(1, game.event);
	}

	@Test
	public void longJumpShowsTheDistanceAndGoesOn()
	{
		reach(1);
		throwAt(14);
		// The same metres-with-centimetres format turns 705 into "0"+5 = "05", and so into
		// "7.05m".
		assertEquals(game.totalDist - game.elapsed + 450, game.distance);
		String cent = "0" + game.distance % 100;
		assertEquals(game.distance / 100 + "." + cent.substring(cent.length() - 2) + "m", game.resultText);
		leaveEventTo(game.screenEventTitle);
		assertEquals(2, game.event);
	}

	@Test
	public void hurdlesAreHitOrJumped()
	{
		reach(2);
		// Steps one press at a time, up to 100, until sprite 2 shows the hurdle-hit frame.
		for (int i = 0; i < 100 && game.spriteFrame[2] != game.animHurdleHit; i++)
			run(1);
		assertEquals(game.animHurdleHit, game.spriteFrame[2]);
		press('2');
		game.render();
		for (int i = 0; i < 9; i++)
			game.render();
		// Counting the frame inside press, the jump peaks 30 above startY after eleven frames and
		// lands eleven frames later with jumpPhase reset.
		assertEquals(game.startY - 30, game.posY[12]);
		for (int i = 0; i < 11; i++)
			game.render();
		assertEquals(game.startY, game.posY[12]);
		assertEquals(0, game.jumpPhase);
		run(Integer.MAX_VALUE);
		assertTrue(game.totalDist > 2970);
		leaveEventTo(game.screenEventTitle);
		assertEquals(3, game.event);
	}

	@Test
	public void twoHundredMetresRunsToTheDiscus()
	{
		reach(3);
		run(Integer.MAX_VALUE);
		assertTrue(game.totalDist > 5400);
		leaveEventTo(game.screenEventTitle);
		assertEquals(4, game.event);
	}

	@Test
	public void weakDiscusEndsTheGameAndLeavesNoDisc()
	{
		reach(4);
		throwAt(0);
		// A throw at step 0 gives 67 elapsed, and the distance shown in tenths turns 123 into
		// "12.3m".
		assertEquals(67, game.elapsed);
		assertEquals(game.totalDist - game.elapsed + 60, game.distance);
		assertEquals(game.distance / 10 + "." + game.distance % 10 + "m", game.resultText);
		leaveEventTo(game.screenGameOver);
		// The first fire leaves game over and the second starts a new game; sprite 13 must not be
		// left active from the failed discus.
		press('5');
		press('5');
		assertEquals(0, game.active[13]);
	}

	@Test
	public void gameOverLeavesOnFireOrAfter301Frames()
	{
		for (int i = 0; i < 2; i++)
		{
			press('5');
			until(() -> game.phase == game.phaseRun);
			// With no keys pressed, the 100 m ends without beating the record, which leads to game
			// over.
			until(() -> game.phase == game.phaseEnd);
			assertTrue(game.minutes >= game.records[0]);
			leaveEventTo(game.screenGameOver);
			assertEquals("Fine Partita", game.gameOverTitle);
			if (i == 0)
				press('5');
			else
				assertEquals(301, until(() -> game.screen != game.screenGameOver));
			assertEquals(game.screenMainMenu, game.screen);
		}
		press('5');
		assertEquals(game.screenEventTitle, game.screen);
		// A new game starts again at event 0.
		assertEquals(0, game.event);
	}

	@Test
	public void qualifyingDiscusShowsTheFinish()
	{
		reach(4);
		throwAt(14);
		leaveEventTo(game.screenFinish);
		// The finish screen also lasts 301 frames.
		assertEquals(301, until(() -> game.screen != game.screenFinish));
		assertEquals(game.screenMainMenu, game.screen);
	}

	@Test
	public void fineDestroysTheMidlet() throws Exception
	{
		midlet.commandAction(exitCommand(), game);
		// The Fine command marks the game stopped, and the emulator then drops the MIDlet.
		assertTrue(game.stopped);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void pauseAndResumeGoOnWithOneLoop() throws Exception
	{
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.startApp();
		Thread loop = game.thread;
		game.keyPressed('5');
		// Fire is held until titleTimer passes 5, which shows that the restarted loop is rendering
		// frames.
		waitFor(() -> game.titleTimer > 5);
		game.keyReleased('5');
		host.startApp();
		// A second startApp while the loop runs must not start another thread.
		assertSame(loop, game.thread);
		host.pauseApp();
		loop.join(5000);
		int stoppedAt = game.titleTimer;
		Thread.sleep(100);
		// After pauseApp ends the loop, no frames run, so titleTimer stays the same.
		assertEquals(stoppedAt, game.titleTimer);
		host.startApp();
		assertNotSame(loop, game.thread);
		waitFor(() -> game.screen == game.screenEvent);
		assertTrue(game.thread.isAlive());
	}

	@Test
	public void effortRewardsOnlyTheAskedKey()
	{
		game.pick = 0;
		// Pick 0 asks for '4'. The asked key gives speed 8 and clears keyDown, and the next frame
		// without a new press drops speed to 7 and picks a new key.
		game.autoMode = 1;
		game.keyPressed('4');
		game.updateEffort();
		assertEquals(8, game.speed);
		assertFalse(game.keyDown);
		game.updateEffort();
		assertEquals(7, game.speed);
		assertTrue(game.pick != 0);
		// By the "465" mapping, pick 1 asks for '6' and pick 2 for '5', so this presses the key
		// not asked for, and speed falls to 1. Releasing both keys keeps it there.
		game.keyPressed(game.pick == 1 ? '5' : '6');
		game.updateEffort();
		assertEquals(1, game.speed);
		game.keyReleased('5');
		game.keyReleased('6');
		game.updateEffort();
		assertEquals(1, game.speed);
	}

	@Test
	public void collisionShrinksBoxesAndSkipsInactiveSprites()
	{
		for (int i = 0; i < 2; i++)
		{
			game.active[i] = 1;
			game.posY[i] = 0;
			game.spriteW[i] = 20;
			game.spriteH[i] = 20;
		}
		game.posX[0] = 0;
		game.posX[1] = 8;
		// With 20-wide boxes and 6 as the third argument, an offset of 8 on either side hits and 9
		// misses, so boxes narrower than the sprites are tested. An inactive sprite never hits.
		assertTrue(game.collides(0, 1, 6));
		game.posX[1] = 9;
		assertFalse(game.collides(0, 1, 6));
		game.posX[1] = -8;
		assertTrue(game.collides(0, 1, 6));
		game.posX[1] = 0;
		game.active[1] = 0;
		assertFalse(game.collides(0, 1, 6));
	}

	@Test
	public void keysMapToActionsAndARepeatCountsOnce()
	{
		int[] digits = { '2', '4', '6', '8', '5' };
		int[] actions = { Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE };
		for (int i = 0; i < 5; i++)
		{
			// Both the device's own code for each action and its digit key must give the same
			// action. A repeat clears keyDown, so a held key counts only once.
			int code = game.getKeyCode(actions[i]);
			game.keyPressed(code);
			assertEquals(actions[i], game.inputAction);
			game.keyRepeated(code);
			assertFalse(game.keyDown);
			game.keyPressed(digits[i]);
			assertEquals(actions[i], game.inputAction);
			assertTrue(game.keyDown);
			game.keyReleased(digits[i]);
			assertFalse(game.keyDown);
		}
	}
}
