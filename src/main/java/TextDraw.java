import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Text drawing in the game's three styles (0 menu entry, 1 highlight, 2 small text). The "/font"
 * resource gives each style a face, a style, a size and a colour.
 */
public final class TextDraw {
	private static Font[] fonts;
	private static int[] colors;

	public static void loadFont(DataInputStream data) throws IOException {
		// There is one entry per style, so style numbers must stay below this signed count.
		int count = data.readByte();
		fonts = new Font[count];
		colors = new int[count];
		for (int i = 0; i < count; i++) {
			// Java evaluates arguments left to right, so face, style and size are read in stream
			// order.
			fonts[i] = Font.getFont(data.readByte(), data.readByte(), data.readByte());
			colors[i] = data.readInt();
		}
		// The stream is closed here, so callers give up their stream to this method.
		data.close();
	}

	public static void drawText(int style, String text, int x, int y, int anchor) {
		Graphics g = GMIDlet.graphics;
		g.setFont(fonts[style]);
		g.setColor(colors[style]);
		g.drawString(text, x, y, anchor);
	}

	public static int measureText(int style, String text) {
		return fonts[style].stringWidth(text);
	}

	public static int measureChar(int style, char c) {
		return fonts[style].charWidth(c);
	}

	public static int lineHeight(int style) {
		return fonts[style].getHeight();
	}
}
