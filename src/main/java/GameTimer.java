/*
 * Counts a minutes:seconds budget down to zero and keeps it in a record store. The constructor
 * loads the saved time, or the canvas's demoTime minutes when the store is empty. It then runs the
 * countdown on a new thread, or, without extraMode, on the caller's thread, which blocks until
 * zero. The count moves only while RaceCanvas.runState is 5 and the race is in the required state.
 * At zero it saves, sets running and sets RaceCanvas.gameRunning. It also wraps text into lines
 * and formats the time as mm:ss.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameTimer implements Runnable {
	public int minutes;
	public int seconds;
	public RaceCanvas game;
	/**
	 * The store's record 1 holds minutes and then seconds as two ints.
	 */
	public String recordName;
	public StringBuffer timeText;
	/**
	 * Becomes true when the count reaches zero, which ends run's loop.
	 */
	public boolean running;

	public GameTimer(RaceCanvas data, boolean extraMode) {
		recordName = "Cars";
		timeText = new StringBuffer();
		this.game = data;
		running = false;
		loadConfig();
		if (extraMode) {
			new Thread(this).start();
		} else {
			this.run();
		}
	}

	/* Main loop for game timer */
	public final void run() {
		try {
			// Time comes from SystemUtil.now, so unless real time is on, seconds pass only as
			// ticks are counted.
			long timeRef = SystemUtil.now();
			while (!running) {

				if (minutes == 0 && seconds == 0) {
					saveConfig();
					running = true;
					RaceCanvas.gameRunning = true;
				} else {
					if (SystemUtil.now() - timeRef > 1000L
							&& RaceCanvas.runState == 5) {
						if (RaceCanvas.race != null && RaceCanvas.race.baseY
								&& !RaceCanvas.race.running) {
							// timeRef is reset only when a second is counted, so after a paused
							// stretch the next second is taken at once.
							timeRef = SystemUtil.now();
							if (seconds > 0) {
								seconds--;
							} else {
								seconds = 59;
								minutes--;
							}
						}
					}
				}
				Thread.sleep(50L);
			}
		} catch (Exception exception) {
		}
	}

	/* Get text about to be rendered as being sliced into text wrap */
	public final String[] wrapText(String s, int maxWidth) {
		Vector lines = new Vector();
		int end = 0;
		/* Split until the end of the text */
		while (end < s.length()) {
			int start = end;
			/* Skip blank spaces */
			while (start < s.length() && s.charAt(start) == ' ') {
				++start;
				/* Skip a slash that follows a space */
				if (start < s.length() && s.charAt(start) == '/') {
					++start;
				}
			}
			end = this.findWrapIndex(s, start, maxWidth);
			lines.addElement(s.substring(start, end));
			if (end < s.length()) {
				if (s.charAt(end) == '/') {
					++end;
				}
			}
		}

		String[] result = new String[lines.size()];
		int i;
		for (i = 0; i < result.length; ++i) {
			result[i] = ((String) lines.elementAt(i));
		}
		return result;
	}

	/**
	 * Returns the first slash if it comes before any space, or the text end if there is no space.
	 * Otherwise it extends the line word by word while the text up to the next space or slash
	 * measures under maxWidth. A first word that is too wide is still returned whole.
	 */
	private int findWrapIndex(String text, int startIndex, int maxWidth) {
		Font.getFont(0, 0, 8);
		int slashIndex = text.indexOf('/', startIndex);
		int spaceIndex = text.indexOf(' ', startIndex);
		if (slashIndex != -1) {
			if (slashIndex < spaceIndex || spaceIndex == -1) {
				return slashIndex;
			}
		}
		if (spaceIndex == -1) {
			return text.length();
		}
		int breakIndex = spaceIndex;
		String str = text.substring(startIndex, spaceIndex);
		while (measureWidth(str) < maxWidth) {
			breakIndex = spaceIndex;
			if (spaceIndex == slashIndex || spaceIndex == text.length()) {
				return breakIndex;
			}
			spaceIndex = text.indexOf(' ', spaceIndex + 1);
			if (slashIndex != -1 && (slashIndex < spaceIndex || spaceIndex == -1)) {
				spaceIndex = slashIndex;
			} else if (spaceIndex == -1) {
				spaceIndex = text.length();
			}
			str = text.substring(startIndex, spaceIndex);

		}
		return breakIndex;
	}

	private static int measureWidth(String text) {
		// Width is estimated at a fixed 4 pixels per character.
		return text.length() * 4;
	}

	public final void saveConfig() {
		try {
			RecordStore store = RecordStore.openRecordStore(this.recordName,
					true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.minutes);
			out.writeInt(this.seconds);
			byte[] record = bytes.toByteArray();
			// An empty store gets its first record added; otherwise record 1 is overwritten.
			// Errors are printed, not thrown.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
			bytes.close();
			out.close();
		} catch (Exception e) {
			SystemUtil.out
					.println(new StringBuffer().append("write_config ").append(e)
							.toString());
		}

	}

	private void loadConfig() {
		try {
			RecordStore store = RecordStore.openRecordStore(this.recordName,
					true);
			ByteArrayInputStream bytes = null;
			DataInputStream in = null;
			if (store.getNumRecords() != 0) {
				byte[] record = store.getRecord(1);
				bytes = new ByteArrayInputStream(record);
				in = new DataInputStream(bytes);
				this.minutes = in.readInt();
				this.seconds = in.readInt();
			} else {
				// With no saved record, the time starts at demoTime minutes and 0 seconds.
				this.minutes = this.game.demoTime;
				this.seconds = 0;
			}

			store.closeRecordStore();
			if (in != null) {
				in.close();
				bytes.close();
			}
		} catch (Exception e) {
			SystemUtil.out
					.println(new StringBuffer().append("read_config ").append(e)
							.toString());
		}

	}

	/**
	 * One shared buffer is reused, and each field is padded to two digits; 5 and 7 give "05:07".
	 */
	public final String formatTime() {
		this.timeText.delete(0, this.timeText.length());
		if (this.minutes < 10) {
			this.timeText.append("0");
		}

		this.timeText.append(Integer.toString(this.minutes));
		this.timeText.append(":");
		if (this.seconds < 10) {
			this.timeText.append("0");
		}

		this.timeText.append(Integer.toString(this.seconds));
		return this.timeText.toString();
	}

}
