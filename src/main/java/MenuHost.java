import javax.microedition.lcdui.Graphics;

// what the high-score table asks of the screen that opens it
interface MenuHost {
    void paintBackground(Graphics g);

    void paintBox(Graphics g, int x, int y, int width, int height);

    void paintLeftTab(Graphics g, String label);

    void paintRightTab(Graphics g, String label);

    /**
     * even alternates the stripes; current marks the row whose name is being typed.
     */
    void paintRow(Graphics g, int x, int y, int width, int height, boolean even, boolean current);

    String itemName(int index);

    void show();
}
