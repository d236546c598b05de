/*
 * Holds a vertical list of MenuItem entries for one menu screen, works out how many fit in the
 * panel's height, and tracks a selected index plus a scrolling window of visible items. Items are
 * added first, then layout() measures the window and picks the first selectable entry;
 * moveSelection and handleKey change that state as keys arrive, and paint draws soft-key labels,
 * scroll arrows and the visible items from it. Key actions go to the listener, while screen
 * changes and repaints go through the shared static controller, which must be set before keys are
 * handled. A static thread started from paint keeps asking the controller to repaint while a panel
 * is running.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel
implements Runnable {
    /**
     * Turns a command option code, or one of the fixed slots 7, 8 and 14, into the soft-key label
     * index that paint switches on; for example slot 14 holds 9, which paint draws as EXIT.
     */
    private static final int[] softKeyMap;
    /**
     * Label indexes for the two soft keys; -1 means no label is drawn on that side.
     */
    private int leftKeyIndex;
    private int rightKeyIndex;
    /**
     * Shared by all panels: run keeps looping only while this holds its own thread, so clearing or
     * replacing it ends the old loop.
     */
    public static Thread repaintThread;
    public RaceCanvas listener;
    /**
     * Static target for repaints, screen switches, the exit-command check and the won and
     * altScreen flags.
     */
    public static RaceCanvas controller;
    /**
     * When set, the up/down keys, key 5 as select and the right soft key are ignored by handleKey.
     */
    public boolean isTouchMode;
    public MenuItem leftCommand;
    public MenuItem rightCommand;
    public int itemSpacing;
    public int originX;
    public int originY;
    public int titleHeight;
    public Vector items;
    public MenuItem selectedItem;
    /**
     * Index into items of the highlighted entry, -1 until layout finds one.
     */
    public int selectedIndex;
    /**
     * firstVisible is the index of the top item drawn; visibleCount is how many items from there
     * fit, and stays -1 until measureVisible runs.
     */
    private int firstVisible;
    private int visibleCount;
    public int width;
    public int height;
    /**
     * When above zero, replaces height minus originY as the vertical space items may use.
     */
    public int limitHeight;
    public boolean running;
    public int screenType;
    /**
     * Bit 8 turns off wrap-around at the ends of the list in moveSelection.
     */
    public int flags;
    /**
     * These only let paint enter its arrow block; an arrow itself is drawn only when scrolling is
     * possible or on screen types 8, 9 and 3.
     */
    public boolean alwaysShowUpArrow;
    public boolean alwaysShowDownArrow;
    public static int activeCount;
    /**
     * The panel last made current through activate.
     */
    public static MenuPanel focused;
    public int textX;
    public int anchor;

    /**
     * The caption image named by textIdx, when not negative, takes its height out of the usable
     * height.
     */
    public MenuPanel(int width, int height, int textIdx, int n3) {
        this.rightKeyIndex = -1;
        this.itemSpacing = 17;
        this.originX = -20;
        this.originY = 60;
        this.items = new Vector();
        this.selectedIndex = -1;
        this.visibleCount = -1;
        this.limitHeight = -1;
        // Reads the field, so it copies the 60 set just above.
        this.titleHeight = originY;
        this.width = width;
        this.height = height;
        if (textIdx >= 0) {
            this.height -= GMIDlet.getImageHeight(textIdx);
        }
        // Items are drawn relative to the screen's horizontal centre, replacing the earlier value.
        this.originX = RaceCanvas.centerX;
        this.textX = this.originX;
        // 17 is Graphics.HCENTER | Graphics.TOP.
        this.anchor = 17;
    }

    /** Makes this the panel on show and refreshes its soft keys. */
    public final void activate() {
        focused = this;
        this.updateSoftKeys();
    }

    /**
     * Adds the image as one item and returns it so the caller can set further fields; no gap is
     * set here.
     */
    public final MenuItem addImage(int type, Image image) {
        MenuItem menuItem = new MenuItem(type, null, image);
        this.items.addElement(menuItem);
        return menuItem;
    }

    /**
     * Gives the item the standard 10-pixel gap below it before appending.
     */
    public final void add(MenuItem menuItem) {
        menuItem.gap = 10;
        this.items.addElement(menuItem);
    }

    /**
     * Type 2 with text is treated as a paragraph: a String is wrapped to the panel width in style
     * 2 and each line becomes a type 1 item with a 10-pixel gap, while a String[] wraps each
     * element separately by recursion; null is returned because no single item stands for the
     * paragraph. Any other type, or type 2 with null data, adds one item holding the object and
     * returns it.
     */
    public final MenuItem addText(int type, Object object) {
        MenuItem menuItem;
        if (type == 2 && object != null) {
            if (object instanceof String) {
                object = this.wrapText((String)object, this.width, 2);
                for (int i = 0; i < ((String[])object).length; ++i) {
                    menuItem = new MenuItem(1, null, ((String[])object)[i]);
                    menuItem.gap = 10;
                    this.items.addElement(menuItem);
                }
            } else {
                int count = ((String[])object).length;
                for (int i = 0; i < count; ++i) {
                    this.addText(2, ((String[])object)[i]);
                }
            }
            menuItem = null;
        } else {
            menuItem = new MenuItem(type, null, object);
            this.items.addElement(menuItem);
        }
        return menuItem;
    }

    /**
     * Like the paragraph form of addText, but the caller picks the wrap width and style, and the
     * first line gets firstGap instead of 10. A String[] skips these settings and goes through
     * addText, wrapping to the panel width in style 2.
     */
    public final void addWrapped(Object object, int style, int maxWidth, int firstGap) {
        if (object != null) {
            if (object instanceof String) {
                object = this.wrapText((String)object, maxWidth, style);
                for (int i = 0; i < ((String[])object).length; ++i) {
                    MenuItem menuItem = new MenuItem(1, null, ((String[])object)[i]);
                    menuItem.gap = i == 0 ? firstGap : 10;
                    SystemUtil.out.println("offY TEXT_GAP 10");
                    // Each line carries the style it was measured in by wrapText.
                    menuItem.style = style;
                    this.items.addElement(menuItem);
                }
            } else {
                int count = ((String[])object).length;
                for (int i = 0; i < count; ++i) {
                    this.addText(2, ((String[])object)[i]);
                }
            }
        }
    }

    /**
     * For type 2, the object, if any, is added as a paragraph first, then the text at index textId
     * of RaceCanvas.texts is wrapped beneath it as type 1 lines with no gap set on them; a
     * negative textId adds an "Error!" line instead, and null is returned. Other types add a
     * single item, using the textId constructor unless textId is exactly -1.
     */
    public final MenuItem addEntry(int type, int textId, Object object) {
        SystemUtil.out.println("addItem ");
        if (type == 2) {
            if (object != null) {
                this.addText(type, object);
            }
            if (textId >= 0) {
                object = this.wrapText(RaceCanvas.texts[textId], this.width, 2);
                for (int i = 0; i < ((String[])object) .length; ++i) {
                    this.items.addElement(new MenuItem(1, null, ((String[])object)[i]));
                }
            } else {
                this.addText(2, "Error!");
            }
            return null;
        }
        MenuItem menuItem = textId != -1 ? new MenuItem(type, textId, object) : new MenuItem(type, null, object);
        this.items.addElement(menuItem);
        return menuItem;
    }

    /**
     * Scrolls back to the top, measures the window, and selects the first selectable item inside
     * it. Must run after items are added and before paint or keys, since visibleCount is -1 until
     * then. Example: with items heading, A, B where only A and B are selectable and all three fit,
     * the search stops at index 1 and A is selected.
     */
    public final void layout() {
        this.firstVisible = 0;
        this.selectedIndex = -1;
        this.measureVisible();
        int visible = Math.min(this.visibleCount, this.items.size());
        // Starting from -1, the pre-increment tests index 0 first; the loop body is empty because
        // the condition does the work.
        while (++this.selectedIndex < visible && !((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
        }
        // When nothing visible is selectable, fall back to the last visible item so something is
        // still selected. With no items, visible is 0 and the index becomes -1.
        if (this.selectedIndex == visible) {
            this.selectedIndex = visible - 1;
        }
        if (this.selectedIndex >= 0) {
            this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
        }
        this.updateSoftKeys();
    }

    /**
     * Adds each item's height plus gap from firstVisible onward and stops at the first item whose
     * running total passes the budget; the budget is the usable height less the height of image
     * 31, the arrow image paint draws. Example: budget 100 and items of height 20 with gap 10 give
     * totals 30, 60, 90, 120, so three are visible. The returned budget is not read by the callers
     * here.
     */
    private int measureVisible() {
        int end = 0;
        int count = this.items.size();
        int budget = this.height - this.originY;
        if (this.limitHeight > 0) {
            budget = this.limitHeight;
        }
        budget -= GMIDlet.getImageHeight(31);
        end = this.firstVisible;
        if (!this.items.isEmpty()) {
            int used = 0;
            // The sum is taken inside the condition, so the item that overflows is counted in used
            // but not in end.
            while (end < count && (used += ((MenuItem)this.items.elementAt(end)).getHeight() + ((MenuItem)this.items.elementAt(end)).gap) <= budget) {
                ++end;
            }
        }
        this.visibleCount =  end - this.firstVisible;
        return budget;
    }

    /**
     * Up and down are mirrored: the limit is the item just outside the window, so one step can
     * scroll it by one. If the selection already sits on that limit and flag bit 8 is clear, it
     * wraps to the other end of the list. Otherwise it steps toward the limit, skipping items that
     * are not selectable, and stops on the limit even if that item is not selectable; then the
     * window moves one item at a time, remeasuring each time, until the selection is inside it.
     */
    public final void moveSelection(boolean up) {
        int bound;
        if (this.items.isEmpty()) {
            return;
        }
        if (up) {
            // At the top of the list this is 0, so pressing up on item 0 wraps to the last item.
            bound = Math.max(0, this.firstVisible - 1);
            if (this.selectedIndex == bound && ( this.flags & 8) == 0) {
                this.selectedIndex = this.items.size() - 1;
                this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
                // Uses the window size measured for the old position so the last items of the list
                // are shown; measureVisible then recounts from there.
                this.firstVisible = this.items.size() - this.visibleCount;
                this.measureVisible();
                this.updateSoftKeys();
                return;
            }
            while (this.selectedIndex > bound) {
                --this.selectedIndex;
                if (((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) break;
            }
            while (this.selectedIndex < this.firstVisible) {
                --this.firstVisible;
                this.measureVisible();
            }
        } else {
            // Example: 10 items with firstVisible 0 and visibleCount 4 give a limit of 4; moving
            // down from 3 to a selectable 4 makes 4 >= 0 + 4, so firstVisible becomes 1 and the
            // window is remeasured.
            bound = Math.min(this.items.size() - 1, this.firstVisible + this.visibleCount);
            if (this.selectedIndex == bound && ( this.flags & 8) == 0) {
                this.selectedIndex = 0;
                this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
                this.firstVisible = 0;
                this.measureVisible();
                this.updateSoftKeys();
                return;
            }
            while (this.selectedIndex < bound) {
                ++this.selectedIndex;
                if (((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) break;
            }
            while (this.selectedIndex >= this.firstVisible + this.visibleCount) {
                ++this.firstVisible;
                this.measureVisible();
            }
        }
        this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
        this.updateSoftKeys();
    }

    /**
     * Works out which label index each soft key gets from the selected item and the panel's
     * commands; paint then picks the text from that index and screenType.
     */
    public final void updateSoftKeys() {
        this.leftKeyIndex = -1;
        this.rightKeyIndex = -1;
        if (this.selectedItem != null) {
            // On screen type 10 a left command takes priority over the selected item.
            if (this.leftCommand != null && this.screenType == 10) {
                this.leftKeyIndex = MenuPanel.softKeyMap[this.leftCommand.options[0]];
            } else if (this.selectedItem.type == 0) {
                // A type 0 item with String, MenuItem or option data and a tag of -1 uses slot 7,
                // which maps to 0; any other type 0 item uses slot 8, which maps to 6.
                this.leftKeyIndex = ((this.selectedItem.data instanceof String) || (this.selectedItem.data instanceof MenuItem) || null != this.selectedItem.options) && -1 == this.selectedItem.tag ? MenuPanel.softKeyMap[7] : MenuPanel.softKeyMap[8];
            } else if (this.selectedItem.type == 8) {
                this.leftKeyIndex = MenuPanel.softKeyMap[7];
            }
        }
        // With no label from the selected item, the left command's first option code chooses it.
        if (this.leftKeyIndex == -1 && this.leftCommand != null) {
            this.leftKeyIndex = MenuPanel.softKeyMap[this.leftCommand.options[0]];
        }
        // rightKeyIndex was reset above, so this is decided only by rightCommand.
        if (this.rightKeyIndex == -1 && this.rightCommand != null) {
            // The exit command gets its own fixed label entry, and nothing further is checked.
            if (this.rightCommand == controller.exitItem) {
                this.rightKeyIndex = MenuPanel.softKeyMap[14];
                return;
            }
            this.rightKeyIndex = MenuPanel.softKeyMap[this.rightCommand.options[0]];
        }
    }

    /**
     * Outside touch mode, key -2 or 8 moves down and -1 or 2 moves up. A select key (-6, -5 or 5)
     * on a type 0 or 8 item either cycles its choice or picks the item; when nothing is picked,
     * select falls to the left command and -7 to the right command. The picked item then goes to
     * the listener, and type 3 items also switch the controller to the panel held in their data.
     */
    public final void handleKey(int key) {
        MenuItem menuItem = null;
        if ((key == -2 || key == Canvas.KEY_NUM8) && !this.isTouchMode) {
            this.moveSelection(false);
            controller.repaint();
        } else if ((key == -1 || key == Canvas.KEY_NUM2) && !this.isTouchMode) {
            this.moveSelection(true);
            controller.repaint();
        } else if (this.selectedItem == null) {
        } else if (this.selectedItem.type == 0 || this.selectedItem.type == 8) {
            if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
                menuItem = this.selectedItem;
                // For array data, select advances choice and wraps to 0 past the end; with three
                // entries, choice 2 becomes 3, equal to the length, so it resets to 0. The item is
                // still passed to the listener.
                if (this.selectedItem.data instanceof Object[] && this.selectedItem.type == 0) {
                    if (key == -3) {
                        if (--this.selectedItem.choice < 0) {
                            this.selectedItem.choice = ((Object[])this.selectedItem.data).length - 1;
                        }
                    } else if (++this.selectedItem.choice == ((Object[])this.selectedItem.data).length) {
                        this.selectedItem.choice = 0;
                    }
                } else if (this.selectedItem.options != null && this.selectedItem.options.length > 1 && this.selectedItem.type == 0) {
                    if (key == -3) {
                        if (--this.selectedItem.choice < 0) {
                            this.selectedItem.choice = this.selectedItem.options.length - 1;
                        }
                    } else if (++this.selectedItem.choice >= this.selectedItem.options.length) {
                        this.selectedItem.choice = 0;
                    }
                } else if (key == -3 || key == -4) {
                    menuItem = null;
                }
            }
            controller.repaint();
        }
        // The left command answers a select key only when the selected item did not already take
        // it; key 5 counts only outside touch mode.
        if (menuItem == null && (key == -6 || key == -5 || !this.isTouchMode && key == Canvas.KEY_NUM5) && this.leftCommand != null) {
            menuItem = this.leftCommand;
            // After a win, the left command also hands a fixed web address to the platform through
            // the MIDlet; won is cleared only if that request does not throw, and a failure is
            // just logged.
            if(controller.won){
            	try{
	            	 GMIDlet.midlet.platformRequest("http://www.facebook.com/dialog/feed?app_id=YOUR_APP_ID&link=http://www.acme.example&picture=http://data.acme.example/wap/fr_dialog_doc.png&name=Play Now&caption=Racing Rustle&description= I've just won a gold trophy playing Acme's 'Racing Rustle' mobile game. Are you up for the challenge? Hit Play Now&message=www.acme.example&redirect_uri=http://www.facebook.com/");
	            	controller.won=false;
            	}
            	catch(Exception e){
            		SystemUtil.out.println("EXCEPTION :platformRequest err  at GameController->actionPerformed()::"+e);
            	}
            }
        }
        // The right command is refused while the selected item is disabled.
        if (menuItem == null && key == -7 && this.rightCommand != null && !this.isTouchMode && (this.selectedItem == null || !this.selectedItem.disabled)) {
        	controller.altScreen = false;
            menuItem = this.rightCommand;
            controller.won=false;
        }
        // A type 3 item carries the panel to switch to in its data; the listener hears of it
        // first, and clearing menuItem stops it being sent to the listener a second time below.
        if (menuItem != null && menuItem.type == 3) {
            if (this.listener != null) {
                this.listener.handleAction(menuItem, this);
            }
            controller.setScreen((MenuPanel)menuItem.data);
            menuItem = null;
        }
        if (menuItem != null && this.listener != null) {
            this.listener.handleAction(menuItem, this);
        }
    }

    /**
     * Also starts the shared repaint thread the first time a running panel paints, and clears it
     * when a panel that is not running paints, which ends the loop in run whichever panel started
     * it.
     */
    public final void paint(Graphics g) {
        if (this.running) {
            if (repaintThread == null) {
                repaintThread = new Thread(this);
                repaintThread.start();
            }
        } else {
            repaintThread = null;
        }
        int softKeyHeight = GMIDlet.getImageHeight(42);
        // Cancels the current horizontal translation so the soft-key image lands 1 pixel from the
        // left edge.
        int tX = -g.getTranslateX()+1;
        int softKeyY = this.height -1-softKeyHeight;

        // left soft key label
        if (this.leftKeyIndex != -1) {
            int offsetY = RaceCanvas.screenH + 2;
            // On screen types 7, 15 and 28 a left label index of 0 draws nothing.
            if (this.leftKeyIndex != 0 || this.screenType != 7 && this.screenType != 15 && this.screenType != 28) {
                if (this.leftKeyIndex == 3 && (this.screenType == 45 || this.screenType == 35 || this.screenType == 41)) {
                    TextDraw.drawText(2, "OK", 1, offsetY, 36);
                } else if (this.leftKeyIndex != 0 && this.leftKeyIndex != 6 && this.leftKeyIndex != 3) {
                    GMIDlet.drawImageTile(42, tX, softKeyY, 8, 1, this.leftKeyIndex, 0);
                } else if (this.screenType == 19 && this.leftKeyIndex == 3) {
                    TextDraw.drawText(2, "CONTINUE", 1, offsetY, 36);
                } else if (this.screenType == 6 && this.leftKeyIndex == 0) {
                    TextDraw.drawText(2, "YES", 1, offsetY, 36);
                } else if (this.screenType == 46 && this.leftKeyIndex == 3) {
                    TextDraw.drawText(2, "CONTINUE", 1, offsetY, 36);
                } else if (this.screenType != 21 && this.screenType != 49) {
                    if (this.screenType == 14 && this.leftKeyIndex == 0) {
                        TextDraw.drawText(2, "YES", 1, offsetY, 36);
                    } else if (this.screenType == 47 && this.leftKeyIndex == 0) {
                        TextDraw.drawText(2, "YES", 1, offsetY, 36);
                    } else if (this.screenType == 30) {
                        TextDraw.drawText(2, "CONTINUE", 1, offsetY, 36);
                    } else if (this.screenType == 42) {
                        TextDraw.drawText(2, "OK", 1, offsetY, 36);
                    } else if (this.screenType == 29) {
                        TextDraw.drawText(2, "YES", 1, offsetY, 36);
                    } else if (this.screenType == 40) {
                        TextDraw.drawText(2, "OK", 1, offsetY, 36);
                    } else {
                        TextDraw.drawText(2, "SELECT", 1, offsetY, 36);
                    }
                } else {
                    TextDraw.drawText(2, "YES", 1, offsetY, 36);
                }
            }
        }

        // right soft key label
        if (this.rightKeyIndex != -1) {
            // Right labels use anchor 40, Graphics.RIGHT | Graphics.BOTTOM, at the right edge;
            // left labels use 36, Graphics.LEFT | Graphics.BOTTOM.
            int offset = RaceCanvas.screenW - 1;
            int offsetY = RaceCanvas.screenH + 2;
            // Index 9 comes from softKeyMap slot 14, which updateSoftKeys gives the controller's
            // exit item.
            if (this.rightKeyIndex == 9) {
                TextDraw.drawText(2, "EXIT", offset, offsetY, 40);
            } else if (this.rightKeyIndex == 2 && this.screenType != 41) {
                TextDraw.drawText(2, "BACK", offset, offsetY, 40);
            } else if (this.rightKeyIndex == 5 && this.screenType != 19 && this.screenType != 20 && this.screenType != 18) {
                TextDraw.drawText(2, "MAIN MENU", offset, offsetY, 40);
            } else if ((this.screenType != 47 || this.rightKeyIndex != 1) && (this.screenType != 28 || this.rightKeyIndex != 0)) {
                if (this.screenType == 21) {
                    TextDraw.drawText(2, "MAIN MENU", offset, offsetY, 40);
                } else if (this.screenType == 46 && this.rightKeyIndex == 1) {
                    TextDraw.drawText(2, "EXIT", offset, offsetY, 40);
                } else if (this.screenType == 41) {
                    TextDraw.drawText(2, "BACK", offset, offsetY, 40);
                } else if (this.screenType == 20 || this.screenType == 19) {
                    TextDraw.drawText(2, "BACK", offset, offsetY, 40);
                } else if (this.screenType == 18) {
                    TextDraw.drawText(2, "MAIN MENU", offset, offsetY, 40);
                } else if (this.screenType == 35 || this.screenType == 45) {
                    TextDraw.drawText(2, "NEXT", offset, offsetY, 40);
                } else if (this.screenType == 49 || this.screenType == 28 || this.screenType == 15) {
                    TextDraw.drawText(2, "NO", offset, offsetY, 40);
                } else {
                    TextDraw.drawText(2, "NO", offset, offsetY, 40);
                }
            } else {
                TextDraw.drawText(2, "NO", offset, offsetY, 40);
            }
        }
        if (this.screenType == 9) {
        	TextDraw.drawText(2, " ",  RaceCanvas.centerX, 20, 17);
        }

        // scroll arrows
        boolean scrollDown = this.canScrollDown();
        boolean scrollUp = this.canScrollUp();
        if (scrollDown || scrollUp || this.alwaysShowUpArrow || this.alwaysShowDownArrow) {
            int arrowWidth = GMIDlet.getImageWidth(31);
            int arrowX = RaceCanvas.centerX - arrowWidth;
            // Arrows sit one arrow width above screenH; on screen type 30 they are lifted a
            // further 30 pixels plus the height of image 41.
            int arrowY = (this.screenType != 30 ? RaceCanvas.screenH : RaceCanvas.screenH - 30 - GMIDlet.getImageHeight(41)) - arrowWidth;
            // The arrow for scrolling down is drawn left of centre and the one for scrolling up
            // right of it; screen types 8, 9 and 3 show both regardless of scrolling.
            if (scrollDown || this.screenType == 8 || this.screenType == 9 || this.screenType == 3) {
                GMIDlet.drawImageTile(31, arrowX - 1, arrowY, 1, 2, 0, 1);
            }
            if (scrollUp || this.screenType == 8 || this.screenType == 9 || this.screenType == 3) {
                GMIDlet.drawImageTile(31, arrowX + arrowWidth + 1, arrowY, 1, 2, 0, 0);
            }
        }
        // From here on, coordinates are relative to originX and originY; each item moves the
        // origin down by its gap plus height, so items stack.
        g.translate(this.originX, this.originY);
        int remaining = this.visibleCount;
        int index = this.firstVisible;
        while (index < this.items.size()) {
            MenuItem menuItem;
            // Only type 0 items are highlighted: the selected one draws in style 1 and others in
            // style 0, and on screen type 10 image 31 also marks it on its left.
            if ((menuItem = (MenuItem)this.items.elementAt(index)).type == 0) {
                if (index == this.selectedIndex) {
                    if (this.screenType == 10) {
                        GMIDlet.drawImageById(31, - menuItem.getWidth() / 2 - 10, 3, 20);
                    }
                    menuItem.style = 1;
                } else {
                    menuItem.style = 0;
                }
            }
            menuItem.draw(g, this.itemSpacing);
            g.translate(0, menuItem.gap + menuItem.getHeight());
            // Stops after visibleCount items have been drawn.
            if (--remaining == 0) break;
            ++index;
        }
    }

  /**
   * Splits text into display lines no wider than maxWidth in the given style, with '|' acting as a
   * forced line break. The text is cut into tokens that end just after the earliest delimiter; a
   * token joins the current line if it fits, otherwise the line moves to outStr with a newline and
   * the token starts the next one, and a token wider than maxWidth is broken by characters.
   * Example, if letters measure 6 and a space 3, maxWidth 40: "Go " counts 12 plus 3, so 15;
   * adding "fast" makes 39, not below 39, so the result is {"Go", "fast"}.
   */
  public final static String[] wrapText(String str, int maxWidth, int style) {
		str = str.replace('|','\n');
      int lineWrap=0;
      int lengthWrap=0;
        String lineStr = "";
        String outStr = "";
        while ( str != null && str.length() > 0) {
            int maxIndexSel = str.length();
            for(int i = 0; i < wrapDelimiters.length; i++) {
                int index = str.indexOf(wrapDelimiters[i]);
                if(index < maxIndexSel && index != -1) {
                    maxIndexSel = index;
                }
            }
          String strr;
          if (maxIndexSel == str.length()) {
        	  strr = str.substring(0, maxIndexSel);
        	  str = "";
            } else {
            	strr = str.substring(0, maxIndexSel+1);
            	str = str.substring(maxIndexSel+1, str.length());
            }

          int lengthVal;
        // One-character tokens are measured untrimmed so a lone space or delimiter still has a
        // width.
        if ( strr.length() <= 1) {
        	lengthVal = TextDraw.measureText(style, strr);
          } else {
        	  lengthVal = TextDraw.measureText(style, strr.trim());
          }
         int gap=0;
         // A token with leading or trailing spaces gets one space width added, since trimming
         // dropped it from lengthVal.
         if (strr.trim().length() != strr.length()) {
           gap = TextDraw.measureText(style, " ");
          } 
          // A line that already holds a newline is never extended, so a forced break ends the
          // line.
          if(((lineWrap + lengthVal + gap) < maxWidth-1) && lineStr.indexOf('\n') == -1 ) 
          {
        	  lineStr = lineStr + strr;
        	  lineWrap=lineWrap + lengthVal + gap;
          }
          else
          {
        	 int pointI=0;
        	 if( lengthVal>maxWidth ) {
                // the word does not fit on one line: break it up character by character
                while( pointI < strr.length() ) {
	                	// Advances pointI while characters still fit after lineWrap; at the first
	                	// that does not, the head up to one character before it joins the line and
	                	// the rest carries on as the token.
	                	if(( ( lineWrap + TextDraw.measureChar(style, strr.charAt( pointI ) )  ) < ( maxWidth ))) {
		                	lineWrap += TextDraw.measureChar(style, strr.charAt( pointI ));
		                	pointI++;
		                }
	                	else {
		                	if (pointI>1) {
		                		lineStr = lineStr + strr.substring( 0, pointI -1);
				                strr = strr.substring( pointI-1 , strr.length());				                
				                lengthVal = TextDraw.measureText(style, strr.trim());		                
		                	}
			                // If the rest now fits on a line, the current line is flushed and the
			                // rest starts the next one; otherwise the line is flushed, lineWrap
			                // drops to 0 and the character loop restarts on the rest.
			                if (lengthVal < maxWidth ) {
                                if (lineStr.indexOf('\n') == 0) lengthWrap++;
				                outStr = outStr + lineStr;
                                if (lineStr.indexOf('\n') == -1 || lineStr.indexOf('\n') == 0) {
                                    outStr = outStr + '\n';
			                	}
				                lineStr = strr;
				                lineWrap=lengthVal+gap;
				                lengthWrap++;
				                break;
		                    }
			                else{
                                if (lineStr.indexOf('\n') == 0) lengthWrap++;
                                outStr = outStr + lineStr;
			                    if((lineStr.indexOf("\n") == -1 || lineStr.indexOf('\n')==0))
                                {
                                    outStr = outStr + '\n';
                                }
			                    lineStr = "";
					            lengthWrap++;
			                    lineWrap=0;
					            pointI=0;
			                 }
		                }		                     
        	  	} 
             
             }
        	 else 
        	 {
        	   // Normal break: flush the current line, adding a newline unless one is already in
        	   // it or the token brings its own at the start; lengthWrap counts the break.
        	   if (lineStr.length() > 0)
               {
                    outStr = outStr + lineStr;
                    if(lineStr.indexOf('\n') == -1 && strr.indexOf('\n') != 0)
                    {
                        outStr = outStr + '\n';
                    }
                    if (strr.indexOf('\n') != 0 || str.indexOf('\n') == 0 && strr.indexOf('\n') == 0 || lineStr.indexOf('\n') != -1)
                    {
                        lengthWrap++;
                    }
        	  }
        	   lineWrap=  lengthVal+gap;
               lineStr = strr;
        	 }
          }
        // At the last token the pending line is appended, since no later token will flush it.
        if ( str.length() == 0 && strr.length()>0) {
        		 outStr = outStr + lineStr;
        	 }
      }
        // The result has lengthWrap + 1 slots; each newline-separated piece of outStr fills the
        // next one, trimmed, until outStr or the array runs out.
        String buffer[] = new String[lengthWrap+1];
        int i=0;
        int lastP=0;

        while (lastP!=-1 && i < buffer.length) {
        	lastP = outStr.indexOf("\n");
        	if (lastP == -1) {
        		buffer[i] = outStr.substring( 0, outStr.length());
        	} else {
                buffer[i] = outStr.substring(0, lastP);
            }
        	buffer[i] = buffer[i].trim();
        	if ( lastP>=outStr.length() || lastP==-1) break;
        	outStr = outStr.substring(lastP+1,outStr.length());
        	i++;
        }
        return ( buffer );
	} 
	
	/**
	 * A token ends just after one of these, so the delimiter stays attached to the text before it.
	 */
	private static char[] wrapDelimiters = new char[]{'\n',' ', ',', '?','-',':', ';','/','.','"', '!'} ;

  private boolean canScrollUp() {
        if (this.firstVisible > 0) {
            return true;
        }
        return false;
    }

    public final boolean canScrollDown() {
        if (this.firstVisible + this.visibleCount < this.items.size()) {
            return true;
        }
        return false;
    }

    /**
     * Asks the controller to repaint about every 100 ms until repaintThread is cleared or replaced.
     * The thread is checked again after sleeping, so it cannot repaint after being stopped.
     */
    public final void run() {
        while (repaintThread == Thread.currentThread()) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException interruptedException) {}
            if (repaintThread != Thread.currentThread()) return;
            controller.repaint();
        }
    }

    static {
        MenuPanel.repaintThread = null;
        MenuPanel.activeCount = 0;
        // paint turns right-side values 9, 2 and 5 into EXIT, BACK and MAIN MENU on most screens,
        // draws left-side 0, 3 and 6 as words and other left values from image 42.
        softKeyMap = new int[]{0, 1, 0, 1,  3, 2, 5, 0, 6, 7,  1, 0, 1, 0,  9     };
    }
}
