import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * One entry of a MenuPanel. Type 0 and 8 are selectable entries, 1 a line of text, 3 a command
 * that switches to the MenuPanel in data, 10 a high-score row. A command's options[0] is its
 * soft-key code; an entry's options are the text ids it cycles through with choice.
 */
public final class MenuItem {
	public int type;
	public int[] options;
	public Object data;
	public int choice;
	public int tag = -1;
	public boolean disabled;
	public int gap;
	public int style;
	public int highlight;
	public int titleId = -1;
	public int flags;
	public String label;
	private String score;
	private int nameX;
	private int scoreX;

	public MenuItem(int type, int textId) {
		this(type, textId, null);
	}

	public MenuItem(int type, int textId, Object data) {
		// A negative text id gives no options, so the entry draws as empty text unless label or
		// data supply some.
		this(type, textId >= 0 ? new int[] {textId} : null, data);
	}

	public MenuItem(int type, int[] textIds, Object data) {
		this.type = type;
		this.options = textIds;
		this.data = data;
		// Selectable type 0 draws in the menu style; every other type draws in small text.
		this.style = type == 0 ? 0 : 2;
	}

	/* A high-score row: rank and name from nameX, score ending at scoreX */
	public MenuItem(int type, String rank, String name, String score, int nameX, int scoreX) {
		// Rank and name travel together as the String data, so getText returns them joined.
		this(type, null, rank + name);
		this.score = score;
		this.nameX = nameX;
		this.scoreX = scoreX;
	}

	public boolean isSelectable() {
		return type == 0 || type == 8;
	}

	private String getText() {
		// Precedence is label first, then String data, then an Object[] picked by choice, then
		// text ids.
		if (label != null) {
			return label;
		}
		if (data instanceof String) {
			return (String) data;
		}
		if (data instanceof Object[]) {
			return ((Object[]) data)[choice].toString();
		}
		if (options == null) {
			return "";
		}
		// choice must index options. A titleId turns the text into "title: text".
		String text = RaceCanvas.texts[options[choice]];
		return titleId >= 0 ? RaceCanvas.texts[titleId] + ": " + text : text;
	}

	public int getHeight() {
		// An Image item takes its size from the image, not from the font.
		if (data instanceof Image) {
			return ((Image) data).getHeight();
		}
		return TextDraw.lineHeight(style);
	}

	public int getWidth() {
		if (data instanceof Image) {
			return ((Image) data).getWidth();
		}
		return TextDraw.measureText(style, getText());
	}

	/* Draws at the panel's text position; MenuPanel.paint has translated to its origin. */
	public void draw(Graphics g, int spacing) {
		MenuPanel panel = MenuPanel.focused;
		// Positions are relative to the origin MenuPanel.paint has translated to.
		int x = panel.textX - panel.originX;
		if (data instanceof Image) {
			g.drawImage((Image) data, x, 0, panel.anchor);
			return;
		}
		// Highlight 1 swaps in style 1 whatever the item's own style.
		int textStyle = highlight == 1 ? 1 : style;
		if (type == 10) {
			// Anchor 20 is LEFT|TOP and 24 is RIGHT|TOP, so names align left at nameX and scores
			// align right at scoreX.
			TextDraw.drawText(textStyle, getText(), x + nameX, 0, 20);
			TextDraw.drawText(textStyle, score, x + scoreX, 0, 24);
			return;
		}
		TextDraw.drawText(textStyle, getText(), x, 0, panel.anchor);
	}
}
