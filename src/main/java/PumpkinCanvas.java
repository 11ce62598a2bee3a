/*
 * Runs a falling-pumpkin puzzle on a 6 by 12 board. A column of three pumpkins drops, can be
 * shifted and can have its colors cycled, and lines of four or more equal colors clear for points.
 * A thread started by showNotify draws each frame into an off-screen image about every 30 ms.
 * While playing, that thread also advances the drop timer, clears matches, applies gravity and
 * spawns pieces. keyPressed changes the same arrays from the event thread under the same lock. A
 * hiscore is kept in a record store, and a looping MIDI tune plays while the canvas is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class PumpkinCanvas extends Canvas implements Runnable {
	/**
	 * The board is stored row by row, so the cell at row r, column c is board[r * columns + c];
	 * row 2, column 3 is index 15. Each cell is drawn 8 pixels square, making the grid 48 by 96
	 * pixels, and the score text starts at x = 50 just right of it.
	 */
	final int columns = 6, rows = 12, cellCount = columns * rows;
	final int pieceSize = 3;
	
	/**
	 * Switches between the game and the title screen, both in what run draws and in how keyPressed
	 * reads keys.
	 */
	boolean playing;
	Thread thread;
	Graphics bufferGraphics;
	Image buffer;
	/**
	 * dropTimer counts frames since the last automatic drop. pendingPumpkins is set to pieceSize
	 * at spawn and falls by one for each pumpkin that lands, so a new piece appears only once it
	 * reaches 0.
	 */
	int score, hiscore, dropTimer, pendingPumpkins;
	
	/**
	 * Indexed by colors 0 to 3. The value 4 in board or currentColors marks an empty cell or an
	 * already landed pumpkin and is never drawn.
	 */
	Image pumpkinImages[] = new Image[4];
	
	int[] board = new int[cellCount];
	int[] nextColors = new int[pieceSize];
	/**
	 * Index 0 is the bottom pumpkin of the falling column; indexes 1 and 2 sit one and two rows
	 * above it in the same column, since every move shifts all three alike.
	 */
	int[] pieceColumns = new int[pieceSize];
	int[] pieceRows = new int[pieceSize];
	int[] currentColors = new int[pieceSize];
	
	Player music;
	VolumeControl volume;
	
	private Random random = new Random();

	/**
	 * Reads the hiscore as one int from record 1, creating that record with 0 when the store is
	 * empty. Any store or stream failure is ignored and leaves hiscore as it was.
	 */
	public void loadHiscore() {
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
		RecordStore recordStore;
		
		try {
			recordStore = RecordStore.openRecordStore("hiscore", true);
			try {
				if (recordStore.getNumRecords() == 0) {
					hiscore = 0;
					dataOut.writeInt(hiscore);
					byte[] record = byteArrayOut.toByteArray();
					dataOut.close();
					recordStore.addRecord(record, 0, record.length);
				} else {
					byte[] record = recordStore.getRecord(1);
					ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(record);
					DataInputStream dataIn = new DataInputStream(byteArrayIn);
					hiscore = dataIn.readInt();
					dataIn.close();
				}
			} catch (IOException e) {
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Writes score into record 1 only when it beats the current hiscore; an empty store instead
	 * gets a fresh record of 0.
	 */
	public void saveHiscore() {
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
		RecordStore recordStore;
		
		try {
			recordStore = RecordStore.openRecordStore("hiscore", true);
			try {
				if (recordStore.getNumRecords() == 0) {
					hiscore = 0;
					dataOut.writeInt(hiscore);
					byte[] record = byteArrayOut.toByteArray();
					dataOut.close();
					recordStore.addRecord(record, 0, record.length);
				} else if (hiscore < score) {
					hiscore = score;
					dataOut.writeInt(hiscore);
					byte[] record = byteArrayOut.toByteArray();
					dataOut.close();
					recordStore.setRecord(1, record, 0, record.length);
				}
			} catch (IOException e) {
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	public PumpkinCanvas() {
		String marchingMidi = "/marching.midi";
		
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream(marchingMidi), "audio/midi");
			// A loop count of -1 repeats the tune without end. volume stays null when the player
			// offers no VolumeControl, and the mute key checks for that.
			music.setLoopCount(-1);
			music.start();
			volume = (VolumeControl) music.getControl("VolumeControl");
		} catch (MediaException e) {
			// Without the tune the game plays silently, and 0 on the title screen mutes nothing.
		} catch (IOException e) {
		}
		try {
			pumpkinImages[0] = Image.createImage("/pumpkin_red.png");
			pumpkinImages[1] = Image.createImage("/pumpkin_green.png");
			pumpkinImages[2] = Image.createImage("/pumpkin_blue.png");
			pumpkinImages[3] = Image.createImage("/pumpkin_yellow.png");
		} catch (IOException e) {
		}

		// Every frame is drawn into this screen-sized image and paint only copies it out, so the
		// screen never shows a half-drawn frame.
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
		
		playing = false;
		
		loadHiscore();
	}

	public void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * While playing, keys are read as game actions that shift, drop or recolor the piece. On the
	 * title screen raw key codes are used instead: 0 toggles mute and 5 starts a new game.
	 */
	public synchronized void keyPressed(int keyCode) {
		if (playing) {
			switch (getGameAction(keyCode)) {
				case Canvas.LEFT:
					// A shift needs the piece to stay inside the board and the cell beside its
					// bottom pumpkin to be empty (4); from column 0, LEFT does nothing.
					if (pieceColumns[0] > 0 && pieceColumns[1] > 0 && board[pieceRows[0] * columns + (pieceColumns[0] - 1)] == 4) {
						for (int i = 0; i < pieceSize; i++) {
							pieceColumns[i] -= 1;
						}
					}
					break;
				case Canvas.RIGHT:
					if (pieceColumns[0] < columns - 1 && pieceColumns[1] < columns - 1 && board[pieceRows[0] * columns + (pieceColumns[0] + 1)] == 4) {
						for (int i = 0; i < pieceSize; i++) {
							pieceColumns[i] += 1;
						}
					}
					break;
				case Canvas.DOWN:
					// Resetting the timer makes the wait for the next automatic drop start over
					// after this forced one.
					dropTimer = 0;
					dropPiece();
					break;
				case Canvas.FIRE:
					int[] tempColor = new int[pieceSize];
					for (int i = 0; i < pieceSize; i++) {
						tempColor[i] = currentColors[i];
					}
					// Rotates the colors one place down the column: colors a, b, c in indexes 0 to
					// 2 become b, c, a.
					currentColors[0] = tempColor[1];
					currentColors[1] = tempColor[2];
					currentColors[2] = tempColor[0];
					break;
			}
		} else {
			switch (keyCode) {
				case KEY_NUM0:
					if (volume != null && volume.isMuted())
					{
						volume.setMute(false);
					}
					else if (volume != null)
					{
						volume.setMute(true);
					}
					break;
				case KEY_NUM5:
					newGame();
					break;
			}
		}
	}

	public void keyReleased(int keyCode) {
			switch (getGameAction(keyCode)) {
				case Canvas.LEFT:
					break;
				case Canvas.RIGHT:
					break;
				case Canvas.UP:
					break;
				case Canvas.DOWN:
					break;
			}
	}
	
	public void run() {
		long updateTime;
		// the loop ends once hideNotify() has released this thread
		while (thread == Thread.currentThread()) {
			// The frame is given a 30 ms slot; the sleep below waits out what is left of it, or
			// does not wait at all when drawing ran over.
			updateTime = System.currentTimeMillis() + 30;

			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
			if (playing) {
				bufferGraphics.setColor(0, 255, 0);
				
				// draw grid
				
				for (int i = 0; i <= columns; i++) {
					bufferGraphics.drawLine(i * 8, 0, i * 8, rows * 8);
				}
				for (int i = 0; i <= rows; i++) {
					bufferGraphics.drawLine(0, i * 8, columns * 8, i * 8);
				}

				// draw score

				bufferGraphics.drawString("HISCORE:", 50, 0, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawString("" + hiscore, 50, 12, Graphics.TOP | Graphics.LEFT);  
				bufferGraphics.drawString("SCORE:", 50, 24, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawString("" + score, 50, 36, Graphics.TOP | Graphics.LEFT);  
				bufferGraphics.drawString("NEXT:", 50, 48, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < pieceSize; i++) {
					// Drawn top to bottom from index 2 to index 0, so the preview matches
					// spawnPiece, which puts index 2 on top.
					bufferGraphics.drawImage(pumpkinImages[nextColors[2 - i]], 50, 60 + i * 8, Graphics.TOP | Graphics.LEFT);
				}
				
				// update

				bufferGraphics.setColor(0, 0, 0);
				
				// Keys change the same state from another thread, so keyPressed holds the same lock.
				synchronized (this) {
					// The post-increment compares the old value, so starting from 0 the piece
					// drops on every 32nd frame.
					if (dropTimer++ > 30) {
						dropTimer = 0;
						dropPiece();
					}
				
					// Matches are cleared before gravity, so pumpkins above a cleared line fall
					// this frame, and any lines they form are found on a later frame.
					clearMatches();
					applyGravity();
				
					if (pendingPumpkins == 0) {
						spawnPiece();
					}
				}
				
				// draw pieces
				
				for (int i = 0; i < pieceSize; i++) {
					// Landed slots hold 4 and are skipped. Pumpkins in negative rows are drawn at
					// negative y, above the buffer.
					if (currentColors[i] < 4) {
						bufferGraphics.drawImage(pumpkinImages[currentColors[i]], pieceColumns[i] * 8, pieceRows[i] * 8, Graphics.TOP | Graphics.LEFT);
					}
				}
				
				for (int i = 0; i < cellCount; i++) {
					if (board[i] < 4) {
						bufferGraphics.drawImage(pumpkinImages[board[i]], (i % columns) * 8, (i / columns) * 8, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				bufferGraphics.setColor(255, 0, 0);
				// draw title
				String title = "PUMPKINS v0.99";
				bufferGraphics.drawString(title, (getWidth() - Font.getDefaultFont().stringWidth(title)) / 2, 2, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.setColor(0, 255, 0);
				// show the hiscore
				String hiscoreText = "HISCORE " + hiscore;
				bufferGraphics.drawString(hiscoreText, (getWidth() - Font.getDefaultFont().stringWidth(hiscoreText)) / 2, 24, Graphics.TOP | Graphics.LEFT);
				// draw information
				String information = "Press 5 key to Play";
				bufferGraphics.drawString(information, (getWidth() - Font.getDefaultFont().stringWidth(information)) / 2, getHeight() - 48, Graphics.TOP | Graphics.LEFT);
				information = "by Alex Morrow";
				bufferGraphics.drawString(information, (getWidth() - Font.getDefaultFont().stringWidth(information)) / 2, getHeight() - 36, Graphics.TOP | Graphics.LEFT);
				information = "Copyright 2006";
				bufferGraphics.drawString(information, (getWidth() - Font.getDefaultFont().stringWidth(information)) / 2, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
				information = "All Rights Reserved";
				bufferGraphics.drawString(information, (getWidth() - Font.getDefaultFont().stringWidth(information)) / 2, getHeight() - 12, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.setColor(0, 0, 0);
			}

			repaint();

			try {
				Thread.sleep(Math.max(0, updateTime - System.currentTimeMillis()));
			} catch (InterruptedException ie) {
			}

		}
	}

	public void showNotify() {
		// Starts a frame thread only when none is running, so a second show does not start a
		// second loop.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		if (music != null) {
			try {
				music.start();
			} catch (MediaException e) {
			}
		}
	}

	public void hideNotify() {
		if (thread != null) {
			// Clearing thread makes the loop condition in run false, so the running thread
			// finishes its frame and exits.
			thread = null;
		}
		// The music only stops here, so that showNotify can start it again.
		if (music != null) {
			try {
				music.stop();
			} catch (MediaException e) {
			}
		}
	}

	public void randomizeNext() {
		for (int i = 0; i < pieceSize; i++) {
			// randomInt(4) gives each slot a color from 0 to 3.
			nextColors[i] = randomInt(4);
		}
	}
	
	public void spawnPiece() {
		// The new piece takes the preview colors in column 3, with its bottom pumpkin in row 0 and
		// the other two in rows -1 and -2 above the board. A fresh preview is then rolled.
		pendingPumpkins = pieceSize;
		for (int i = 0; i < pieceSize; i++) {
			pieceColumns[i] = 3;
			pieceRows[i] = 0 - i;
			currentColors[i] = nextColors[i];
		}
		randomizeNext();
	}
	
	/**
	 * Looks at the cell below the bottom pumpkin, pieceRows[0] * columns + pieceColumns[0] +
	 * columns. If that cell is filled while the bottom pumpkin is in rows 0 to 2, the game ends
	 * and the hiscore is saved. If it is filled lower down, or the piece is on the last row, the
	 * three colors go into board. Otherwise the piece moves down one row.
	 */
	public void dropPiece() {
		if (pieceRows[0] < 3 && board[pieceRows[0] * columns + (pieceColumns[0] + columns)] < 4) {
			// GAME OVER
			playing = false;
			saveHiscore();
		} else if (pieceRows[0] < rows - 1 && board[pieceRows[0] * columns + (pieceColumns[0] + columns)] < 4) {
			// stop piece
			for (int i = 0; i < pieceSize; i++) {
				// The stop branches run only with the bottom pumpkin in row 3 or lower, so the top
				// one is in row 1 or lower and every index written is inside board.
				board[pieceRows[i] * columns + pieceColumns[i]] = currentColors[i];
				currentColors[i] = 4;
				pendingPumpkins--;
			}
		} else if (pieceRows[0] == rows - 1) {
			// stop piece
			for (int i = 0; i < pieceSize; i++) {
				board[pieceRows[i] * columns + pieceColumns[i]] = currentColors[i];
				currentColors[i] = 4;
				pendingPumpkins--;
			}
		} else {
			for (int i = 0; i < pieceSize; i++) {
				pieceRows[i]++;
			}
		}
	}
	
	/**
	 * Scans from the top row down, moving each pumpkin into an empty cell below it. A pumpkin
	 * moved to i + columns is met again later in the same pass, so it falls until it lands. A
	 * pumpkin resting on it follows only on a later call.
	 */
	public void applyGravity() {
		for (int i = 0; i < cellCount - columns; i++) {
			if (board[i] < 4 && board[i + columns] == 4) {
				board[i + columns] = board[i];
				board[i] = 4;
			}
		}
	}
	
	/**
	 * For each filled cell, counts an unbroken run of its color rightward, downward and along both
	 * downward diagonals. A run of four or more is emptied and scores 20 per pumpkin: a row 1, 1,
	 * 1, 1, 0, 2 starting in column 0 counts 4 and adds 80.
	 */
	public void clearMatches() {
		for (int j = 0; j < cellCount; j++) {
			if (board[j] < 4) {
				// LEFT TO RIGHT
				if (j % columns < 3) {
					int equalCounter = 1;
					boolean equal = true;
					for (int i = 1; i < columns - j % columns; i++) {
						if (board[j] != board[j + i]) {
							// Once a different color appears, equal stays false, so matches past
							// the gap add nothing.
							equal = false;
						} else {
							if (equal) {
								equalCounter++;
							}
						}
					}
					if (equalCounter > 3) {
						score += equalCounter * 20;
						for (int i = 0; i < equalCounter; i++) {
							board[j + i] = 4;
						}
					}
				}
				// TOP TO BOTTOM
				if (board[j] < 4 && j < cellCount - (columns * 3)) {
					int equalCounter = 1;
					boolean equal = true;
					for (int i = 1; i < rows - j / columns; i++) {
						if (board[j] != board[j + i * columns]) {
							equal = false;
						} else {
							if (equal) {
								equalCounter++;
							}
						}
					}
					if (equalCounter > 3) {
						score += equalCounter * 20;
						for (int i = 0; i < equalCounter; i++) {
							board[j + i * columns] = 4;
						}
					}
				}
				
				// RIGHT-DOWN
				if (board[j] < 4 && (j % columns < 3) && (j < cellCount - (columns * 3))) {
					int equalCounter = 1;
					boolean equal = true;
					// Diagonals compare exactly four cells, so one start counts at most 4
					// pumpkins.
					for (int i = 1; i < 4; i++) {
						if (board[j] != board[j + i * columns + i]) {
							equal = false;
						} else {
							if (equal) {
								equalCounter++;
							}
						}
					}
					if (equalCounter > 3) {
						score += equalCounter * 20;
						for (int i = 0; i < equalCounter; i++) {
							board[j + i * columns + i] = 4;
						}
					}
				}
				
				// LEFT-DOWN
				if (board[j] < 4 && (j % columns > 2) && (j < cellCount - (columns * 3))) {
					int equalCounter = 1;
					boolean equal = true;
					for (int i = 1; i < 4; i++) {
						if (board[j] != board[j + i * columns - i]) {
							equal = false;
						} else {
							if (equal) {
								equalCounter++;
							}
						}
					}
					if (equalCounter > 3) {
						score += equalCounter * 20;
						for (int i = 0; i < equalCounter; i++) {
							board[j + i * columns - i] = 4;
							
						}
					}
				}
				
			}
		}
	}

	/**
	 * Empties every cell, then rolls the preview twice: spawnPiece takes the first roll and leaves
	 * the second as the next preview.
	 */
	public void newGame() {
		dropTimer = 0;
		score = 0;
		for (int i = 0; i < cellCount; i++) {
			board[i] = 4;
		}
		randomizeNext();
		spawnPiece();
		playing = true;
	}
	
	public int randomInt(int max) {
		// nextInt can be negative, and then so is its remainder, so negative draws are retried;
		// the result lies in 0 to max - 1.
		int result = random.nextInt() % max;
		while (result < 0) {
			result = random.nextInt() % max;
		}
		return result;
	}
}
