/*
 * Keeps a fixed number of best scores for each category in parallel arrays, sorted best first, and
 * fills them from a record store when built. It paints one category as a table of place, name and
 * score rows. addEntry places a new score and can select its row. Once the caller sets state to
 * STATE_NAME, the player spells a name letter by letter, and confirming it writes the row as a new
 * record. Each row's record id ties the arrays to the store, so a row pushed off the end is
 * deleted from it. Drawing and the return to the caller go through the MenuHost.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// the high-score table: the best scores of each category, kept in a record store and painted through its host
final class Menu extends Canvas {
    static final int STATE_TABLE = 1, 
            STATE_NAME = 2;
    // indices of the host's item names
    private static final int TEXT_PLACE = 0, 
            TEXT_NAME = 1, 
            TEXT_SCORE = 2, 
            TEXT_PROMPT = 3, 
            TEXT_EMPTY = 4, 
            TEXT_OK = 5, 
            TEXT_BACK = 10;
    /**
     * The caret stops at index NAME_LENGTH - 1, so a typed name has at most 8 letters.
     */
    private static final int NAME_LENGTH = 8;
    private String storeName;
    private MenuHost host;
    private Font font;
    private int leftSoftKey, 
            rightSoftKey, 
            places;
    /**
     * The box is centered across the screen; the list inside it is inset 5 pixels on each side, so
     * width is 10 less than boxWidth.
     */
    int boxX, 
        boxY, 
        boxWidth, 
        boxHeight;
    int left, 
        top, 
        width, 
        height;
    int rowHeight;
    private int cursorY;
    int titleColor, 
        itemColor, 
        padding, 
        footerY, 
        footerWidth, 
        highlightColor;
    /**
     * category is the one qualifies reads; page is the one shown, typed into and saved; row is the
     * selected place in page.
     */
    int category, 
        page, 
        row, 
        state;
    /**
     * Per category, rows 0 to counts-1 hold entries, best first; the four arrays always shift
     * together in insert.
     */
    int[][] scores;
    long[][] times;
    private String[][] names;
    private int[][] recordIds;
    private int[] counts;
    private int column;

    Menu(String storeName, MenuHost host, Font font, int leftSoftKey, int rightSoftKey, int categories, int places, int y, int width, int height) {
        this.setFullScreenMode(true);
        this.storeName = storeName;
        this.host = host;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.places = places;
        this.boxX = (this.getWidth() - width) / 2;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;
        this.left = this.boxX + 5;
        this.top = this.boxY;
        this.width = width - 10;
        this.height = height;
        this.scores = new int[categories][places];
        this.times = new long[categories][places];
        this.names = new String[categories][places];
        this.recordIds = new int[categories][places];
        this.counts = new int[categories];
        this.state = STATE_TABLE;
        this.load();
    }

    // the spacing is the height of two rows
    final void setRowSpacing(int spacing) {
        // With a spacing of 40, each row is 20 pixels high.
        this.rowHeight = spacing / 2;
    }

    // where the first place's row begins, below the top of the list
    final void setCursorY(int y) {
        this.cursorY = y;
    }

    /**
     * Asks about the current category. A positive score gets in while places are free, or when it
     * beats the last place outright; a tie with the last does not, since insert would put it after
     * that entry and off the end. With 30, 10, 10 in three places, 10 fails and 11 passes.
     */
    final boolean qualifies(int score) {
        int count = this.counts[this.category];
        return score > 0 && (count < this.places || score > this.scores[this.category][count - 1]);
    }

    final void setSelection(int category) {
        this.category = category;
        this.page = category;
    }

    /**
     * The time stamp is taken here, so among equal scores the entry added later ranks lower. save
     * adds a record and replaces recordId with the store's id.
     */
    final void addEntry(int recordId, int category, String name, int score, boolean select, boolean save) {
        int at = this.insert(recordId, category, name, score, System.currentTimeMillis());
        if (at >= 0 && select) {
            this.page = category;
            this.row = at;
        }
        if (at >= 0 && save) {
            this.save(category, at);
        }
    }

    /**
     * Selects the row with this exact score and time, the last one if several match, and leaves
     * row alone if none does.
     */
    final void moveCursor(int score, long time, int column) {
        for (int i = 0; i < this.counts[this.page]; ++i) {
            if (this.scores[this.page][i] == score && this.times[this.page][i] == time) {
                this.row = i;
            }
        }
        this.column = column;
    }

    final void refresh() {
        this.repaint();
    }

    // puts an entry in its place, higher scores first and of equal scores the older first; returns its row, or -1
    private int insert(int recordId, int category, String name, int score, long time) {
        // Example with three places holding 30, 10, 10 and a new 20: the scan stops at 1, the full
        // list drops its last 10 and deletes that record, and the rest shift down, giving 30, 20,
        // 10.
        int count = this.counts[category];
        int at = 0;
        while (at < count && (this.scores[category][at] > score || this.scores[category][at] == score && this.times[category][at] <= time)) {
            ++at;
        }
        // at reaches places only when the list is full and no entry ranks below the new one;
        // nothing is changed then.
        if (at >= this.places) {
            return -1;
        }

        if (count == this.places) {
            --count;
            this.deleteRecord(this.recordIds[category][count]);
        }
        for (int i = count; i > at; --i) {
            this.scores[category][i] = this.scores[category][i - 1];
            this.times[category][i] = this.times[category][i - 1];
            this.names[category][i] = this.names[category][i - 1];
            this.recordIds[category][i] = this.recordIds[category][i - 1];
        }
        this.scores[category][at] = score;
        this.times[category][at] = time;
        this.names[category][at] = name;
        this.recordIds[category][at] = recordId;
        this.counts[category] = count + 1;
        return at;
    }

    private void load() {
        try {
            // Records come in enumeration order and insert sorts them. In a full category, a
            // higher-ranking record deletes the lowest one from the store, while a lower-ranking
            // one is skipped but stays stored. Any failure, such as a category outside the arrays,
            // ends the load with the rows read so far.
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                this.insert(id, input.readByte(), input.readUTF(), input.readInt(), input.readLong());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void save(int category, int at) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // The fields are written in the order load reads them: category byte, name, score,
            // time.
            output.writeByte(category);
            output.writeUTF(this.names[category][at]);
            output.writeInt(this.scores[category][at]);
            output.writeLong(this.times[category][at]);
            byte[] data = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // Each call adds a new record; if writing fails, the row keeps its old id.
            this.recordIds[category][at] = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void deleteRecord(int recordId) {
        // A row added with a negative id and never saved has no record to delete.
        if (recordId >= 0) {
            try {
                RecordStore store = RecordStore.openRecordStore(this.storeName, true);
                store.deleteRecord(recordId);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // turns the letter under the caret through A to Z; past the name's end it starts at A going up, Z going down
    private void changeLetter(int step) {
        String name = this.names[this.page][this.row];
        // Letters count from 'A'. At the name's end, -1 plus 1 gives 0, an A, and 26 minus 1 gives
        // 25, a Z; adding 26 before the modulo turns a step down from A into 25. The caret never
        // passes the name's end, so the substrings are valid.
        int letter = this.column < name.length() ? name.charAt(this.column) - 'A' : (step > 0 ? -1 : 26);
        letter = (letter + step + 26) % 26;
        String rest = this.column < name.length() ? name.substring(this.column + 1) : "";
        this.names[this.page][this.row] = name.substring(0, this.column) + (char)('A' + letter) + rest;
    }

    protected final void keyPressed(int keyCode) {
        int action = 0;
        // Soft keys are not put through getGameAction, so they cannot read as a direction or fire.
        if (keyCode != this.leftSoftKey && keyCode != this.rightSoftKey) {
            action = this.getGameAction(keyCode);
        }
        boolean fire = keyCode == KEY_NUM5 || action == FIRE;

        if (this.state == STATE_NAME) {
            String name = this.names[this.page][this.row];
            if (keyCode == KEY_NUM2 || action == UP) {
                this.changeLetter(1);
            } else if (keyCode == KEY_NUM8 || action == DOWN) {
                this.changeLetter(-1);
            } else if (keyCode == KEY_NUM6 || action == RIGHT) {
                // The caret may sit one past the last letter, where UP or DOWN appends a letter.
                if (this.column < name.length() && this.column < NAME_LENGTH - 1) {
                    ++this.column;
                }
            } else if (keyCode == KEY_NUM4 || action == LEFT) {
                if (this.column > 0) {
                    --this.column;
                }
            } else if ((fire || keyCode == this.rightSoftKey) && name.trim().length() > 0) {
                this.save(this.page, this.row);
                this.state = STATE_TABLE;
            }
            this.repaint();
        } else if (fire || keyCode == this.leftSoftKey) {
            this.host.show();
        }
    }

    private void drawFooter(Graphics g, int text) {
        String line = this.host.itemName(text);
        // paint clips to the box, so the clip is widened to the whole screen before the footer
        // line is centered over footerWidth.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(this.itemColor);
        g.drawString(line, this.left + (this.footerWidth - this.font.stringWidth(line)) / 2, this.footerY, Graphics.TOP | Graphics.LEFT);
    }

    protected final void paint(Graphics g) {
        this.host.paintBackground(g);
        g.setFont(this.font);
        int count = this.counts[this.page];
        int textX = this.left + this.padding;
        // Names start after the width of the place heading plus a space; scores are right-aligned
        // at the list's inner right edge.
        int nameX = textX + this.font.stringWidth(this.host.itemName(TEXT_PLACE) + " ");
        int scoreX = this.left + this.width - this.padding;
        // Centers text in a row: with rows 20 high and a font 14 high, text starts 4 pixels down,
        // plus the 1.
        int textY = (this.rowHeight - this.font.getHeight()) / 2 + 1;
        // The heading takes the row above cursorY, so the first place's row starts at top +
        // cursorY.
        int y = this.top + this.cursorY - this.rowHeight;

        if (count == 0) {
            this.drawFooter(g, TEXT_EMPTY);
        } else {
            g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            g.setColor(this.titleColor);
            g.drawString(this.host.itemName(TEXT_PLACE), textX, y + textY, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.host.itemName(TEXT_NAME), nameX, y + textY, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.host.itemName(TEXT_SCORE), scoreX, y + textY, Graphics.TOP | Graphics.RIGHT);

            // Every place gets a numbered row, filled or not; score and name are drawn only for
            // filled ones.
            for (int i = 0; i < this.places; ++i) {
                y += this.rowHeight;
                boolean current = this.state == STATE_NAME && i == this.row;
                // the rows are stripes across the box
                g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
                // paintRow spans the whole screen width from x 0, and the clip trims it to the
                // box.
                this.host.paintRow(g, 0, y, this.getWidth(), this.rowHeight, i % 2 == 0, current);
                g.setColor(this.itemColor);
                g.drawString(Integer.toString(i + 1), textX, y + textY, Graphics.TOP | Graphics.LEFT);
                if (i < count) {
                    g.drawString(Integer.toString(this.scores[this.page][i]), scoreX, y + textY, Graphics.TOP | Graphics.RIGHT);
                    g.setColor(current ? this.highlightColor : this.itemColor);
                    g.drawString(this.names[this.page][i], nameX, y + textY, Graphics.TOP | Graphics.LEFT);
                }

                if (current) {
                    String name = this.names[this.page][i];
                    int caretX = nameX + this.font.stringWidth(name.substring(0, this.column));
                    // Past the end there is no letter, so the caret box is sized as for a W.
                    char letter = this.column < name.length() ? name.charAt(this.column) : 'W';
                    this.host.paintBox(g, caretX - 2, y, this.font.charWidth(letter) + 4, this.rowHeight);
                    // The box covers the highlighted letter, so the letter is drawn again on top.
                    if (this.column < name.length()) {
                        g.setColor(this.itemColor);
                        g.drawChar(letter, caretX, y + textY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if (this.state == STATE_NAME) {
                this.drawFooter(g, TEXT_PROMPT);
            }
        }

        // The tabs match keyPressed: the right soft key confirms a name, the left one leaves the
        // table.
        if (this.state == STATE_NAME) {
            this.host.paintRightTab(g, this.host.itemName(TEXT_OK));
        } else {
            this.host.paintLeftTab(g, this.host.itemName(TEXT_BACK));
        }
    }
}
