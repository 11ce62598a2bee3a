/*
 * Drives the Pumpkins MIDlet in MicroEmulator's headless runner and checks the game rules by
 * setting the canvas's fields and calling its key and game methods directly. Each test gets a
 * fresh emulator from start(), which waits until the canvas is shown and its loop thread exists.
 * stop() ends that loop, so a test can change the board without the game thread racing it. The
 * board is a flat array six cells wide, indexed row * 6 + column, with 4 for an empty cell and 0
 * to 3 for colours. High scores are kept in the "hiscore" record store as one int in record 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, one fresh emulator a test.
 */
public class PumpkinsTest {
	Pumpkins midlet;
	PumpkinCanvas canvas;

	@Before
	public void start() throws Exception {
		// The last argument names the MIDlet class the emulator launches.
		Headless.main(new String[] { "--usesystemclassloader", "Pumpkins" });
		midlet = (Pumpkins) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		// Polls up to 100 times at 20 ms, about two seconds, until the canvas is on screen and has
		// a loop thread; a slow start falls through and the tests' own asserts then fail.
		for (int i = 0; i < 100 && (midlet.display.getCurrent() != canvas || canvas.thread == null); i++) {
			Thread.sleep(20);
		}
	}

	@After
	public void stop() throws Exception {
		// The thread is read before hideNotify, so the join below still reaches the old loop even
		// if hiding clears or replaces the field.
		Thread loop = canvas.thread;
		canvas.hideNotify();
		if (loop != null) {
			// The join is bounded, so a loop that does not stop cannot hang teardown.
			loop.join(2000);
		}
	}

	void press(int keyCode) {
		canvas.keyPressed(keyCode);
	}

	void pressAction(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}

	/** Stops the loop and starts a game, so that the test alone moves the board. */
	void newGame() throws Exception {
		stop();
		press(Canvas.KEY_NUM5);
	}

	@Test
	public void startShowsTitleWithStoredHiscore() throws Exception {
		assertSame(canvas, midlet.display.getCurrent());
		assertFalse(canvas.playing);
		assertTrue(canvas.thread.isAlive());
		RecordStore store = RecordStore.openRecordStore("hiscore", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(canvas.hiscore, new DataInputStream(new ByteArrayInputStream(record)).readInt());
	}

	@Test
	public void titleKeysStartGameAndToggleMute() throws Exception {
		stop();
		final boolean[] muted = new boolean[1];
		// A fake volume control records each mute call, so the toggle can be checked without real
		// audio.
		canvas.volume = new VolumeControl() {
			public void setMute(boolean mute) { muted[0] = mute; }
			public boolean isMuted() { return muted[0]; }
			public int setLevel(int level) { return level; }
			public int getLevel() { return 100; }
		};
		press(Canvas.KEY_NUM0);
		assertTrue(muted[0]);
		press(Canvas.KEY_NUM0);
		assertFalse(muted[0]);

		// A stale score and a filled cell show that starting a game resets both.
		canvas.score = 70;
		canvas.board[5] = 1;
		press(Canvas.KEY_NUM5);
		assertTrue(canvas.playing);
		assertEquals(0, canvas.score);
		for (int i = 0; i < canvas.cellCount; i++) {
			assertEquals(4, canvas.board[i]);
		}
		// A new piece stands in column 3 with its bottom cell on row 0 and two cells above the
		// board.
		assertArrayEquals(new int[] { 3, 3, 3 }, canvas.pieceColumns);
		assertArrayEquals(new int[] { 0, -1, -2 }, canvas.pieceRows);
		for (int i = 0; i < 3; i++) {
			assertTrue(canvas.currentColors[i] >= 0 && canvas.currentColors[i] < 4);
		}

		// Once a game is running, NUM0 no longer toggles mute.
		press(Canvas.KEY_NUM0);
		assertFalse(muted[0]);
	}

	@Test
	public void keysMoveDropAndRotatePiece() throws Exception {
		newGame();
		// Four lefts from column 3 stop at column 0, and six rights stop at column 5, so moves are
		// clamped to the six columns.
		for (int i = 0; i < 4; i++) {
			pressAction(Canvas.LEFT);
		}
		assertArrayEquals(new int[] { 0, 0, 0 }, canvas.pieceColumns);
		for (int i = 0; i < 6; i++) {
			pressAction(Canvas.RIGHT);
		}
		assertArrayEquals(new int[] { 5, 5, 5 }, canvas.pieceColumns);
		// Row 0, column 4 is now filled, so a piece whose bottom cell is on row 0 cannot move left
		// into it.
		canvas.board[4] = 1;
		pressAction(Canvas.LEFT);
		assertArrayEquals(new int[] { 5, 5, 5 }, canvas.pieceColumns);

		pressAction(Canvas.DOWN);
		assertArrayEquals(new int[] { 1, 0, -1 }, canvas.pieceRows);

		canvas.currentColors = new int[] { 0, 1, 2 };
		pressAction(Canvas.FIRE);
		assertArrayEquals(new int[] { 1, 2, 0 }, canvas.currentColors);

		// DOWN pressed while the game thread places the piece acts on the next piece.
		canvas.pieceRows = new int[] { 11, 10, 9 };
		Thread key = new Thread(() -> pressAction(Canvas.DOWN));
		// Holding the canvas monitor around dropPiece and spawnPiece mirrors the game thread
		// placing a piece, and the 200 ms sleep lets the key thread reach its press while the lock
		// is held. The asserts then expect the bottom colour 1 at row 11, column 5, and the press
		// to move only the new piece down one row.
		synchronized (canvas) {
			canvas.dropPiece();
			key.start();
			Thread.sleep(200);
			canvas.spawnPiece();
		}
		key.join(2000);
		assertEquals(1, canvas.board[11 * 6 + 5]);
		assertArrayEquals(new int[] { 1, 0, -1 }, canvas.pieceRows);
	}

	@Test
	public void piecesLandSpawnAndFall() throws Exception {
		newGame();
		canvas.currentColors = new int[] { 0, 1, 2 };
		canvas.pieceRows = new int[] { 11, 10, 9 };
		// From rows 11 to 9 a single DOWN lands the piece; its colours become 4, an empty piece
		// until the next spawn.
		pressAction(Canvas.DOWN);
		assertEquals(0, canvas.board[11 * 6 + 3]);
		assertEquals(1, canvas.board[10 * 6 + 3]);
		assertEquals(2, canvas.board[9 * 6 + 3]);
		assertArrayEquals(new int[] { 4, 4, 4 }, canvas.currentColors);

		// The loop runs only until it sets pendingPumpkins, which is expected to be 3.
		canvas.showNotify();
		for (int i = 0; i < 100 && canvas.pendingPumpkins == 0; i++) {
			Thread.sleep(20);
		}
		stop();
		assertEquals(3, canvas.pendingPumpkins);

		canvas.currentColors = new int[] { 3, 3, 0 };
		canvas.pieceRows = new int[] { 8, 7, 6 };
		// Once this piece lands, its colours are on the board and pendingPumpkins is back to 0.
		pressAction(Canvas.DOWN);
		assertEquals(3, canvas.board[8 * 6 + 3]);
		assertEquals(0, canvas.board[6 * 6 + 3]);
		assertEquals(0, canvas.pendingPumpkins);

		// A lone cell on row 0, column 2 falls to the bottom row, 11.
		canvas.board[2] = 1;
		canvas.applyGravity();
		assertEquals(4, canvas.board[2]);
		assertEquals(1, canvas.board[11 * 6 + 2]);
	}

	/** Fills the given cells of an empty board with one colour, clears, and returns the score. */
	int scoreOf(int[] cells) {
		canvas.score = 0;
		for (int i = 0; i < canvas.cellCount; i++) {
			canvas.board[i] = 4;
		}
		for (int i = 0; i < cells.length; i++) {
			canvas.board[cells[i]] = 3;
		}
		canvas.clearMatches();
		int left = 0;
		for (int i = 0; i < canvas.cellCount; i++) {
			if (canvas.board[i] < 4) {
				left++;
			}
		}
		// A scoring clear must remove every placed cell, and no score must leave all of them.
		assertEquals(canvas.score == 0 ? cells.length : 0, left);
		return canvas.score;
	}

	@Test
	public void linesOfFourOrMoreClearAndScore() throws Exception {
		stop();
		// Four cells on row 0 score 80 and five on row 4 score 100. The same holds for column 3
		// and for the diagonals with step 7 and step 5. Three in a row score 0.
		assertEquals(80, scoreOf(new int[] { 2, 3, 4, 5 }));
		assertEquals(100, scoreOf(new int[] { 25, 26, 27, 28, 29 }));
		assertEquals(80, scoreOf(new int[] { 51, 57, 63, 69 }));
		assertEquals(100, scoreOf(new int[] { 45, 51, 57, 63, 69 }));
		assertEquals(80, scoreOf(new int[] { 48, 55, 62, 69 }));
		assertEquals(80, scoreOf(new int[] { 51, 56, 61, 66 }));
		assertEquals(0, scoreOf(new int[] { 57, 63, 69 }));
	}

	@Test
	public void gameOverSavesOnlyAHigherScore() throws Exception {
		newGame();
		canvas.score = 120;
		// A filled cell on row 1, column 3 sits just under the new piece, so one DOWN ends the
		// game.
		canvas.board[1 * 6 + 3] = 0;
		pressAction(Canvas.DOWN);
		assertFalse(canvas.playing);
		// Zeroing hiscore before loading shows that the 120 came from storage.
		canvas.hiscore = 0;
		canvas.loadHiscore();
		assertEquals(120, canvas.hiscore);

		canvas.score = 60;
		canvas.saveHiscore();
		canvas.loadHiscore();
		assertEquals(120, canvas.hiscore);
	}

	@Test
	public void exitCommandEndsMidlet() throws Exception {
		midlet.commandAction(midlet.exitCommand, canvas);
		// Waits up to about two seconds until the bridge no longer reports this MIDlet.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(20);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void hideEndsLoopAndMusicShowRestartsLoop() throws Exception {
		Thread loop = canvas.thread;
		assertNotNull(canvas.music);
		canvas.hideNotify();
		loop.join(2000);
		assertFalse(loop.isAlive());
		// showNotify must start a new loop thread and set the music playing again.
		canvas.showNotify();
		assertTrue(canvas.thread.isAlive());
		assertEquals(Player.STARTED, canvas.music.getState());
	}
}
