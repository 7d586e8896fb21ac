package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.Color;

public class PaintPalette {
    private final Color[] mColors;

    /**
     * All slots start as null. Only the no-argument constructor fills in default colors.
     */
    public PaintPalette(int size) {
        mColors = new Color[size];
    }

    public PaintPalette() {
        this(16);
        setDefaultColors();
    }

    /**
     * Gets the color at a given position
     * 
     * @param index
     *            the index of the color
     * @return the color at a given position or null if out of range.
     */
    public Color getColor(int index) {
        // Reading outside the range returns null. Both setColor methods throw
        // ArrayIndexOutOfBoundsException there instead.
        if (index >= 0 && index < mColors.length) {
            return mColors[index];
        }
        return null;
    }

    private void setColor(int index, int r, int g, int b) {
        mColors[index] = new Color(r, g, b);
    }

    public void setColor(int index, Color color) {
        this.mColors[index] = color;
    }
    
    /**
     * This needs 16 slots, so it is only called after the default size is set. Greys 1 to 5 fall
     * in nearly equal steps of about 43, from 213 down to 43.
     */
    private void setDefaultColors() {
        // Define Default-Colors (0 white, 1-5 greys, 6 black, 7-15 colors)
        this.setColor( 0, Color.WHITE);     // 0 white
        this.setColor( 1, 213, 213, 213);   // 1 grey
        this.setColor( 2, 170, 170, 170);   // 2 dark grey
        this.setColor( 3, 128, 128, 128);   // 3 darker grey
        this.setColor( 4,  86,  86,  86);   // 4 darkest grey
        this.setColor( 5,  43,  43,  43);   // 5 very grey
        this.setColor( 6, Color.BLACK);     // 6 black
        this.setColor( 7,  Color.RED);      // 7 red
        this.setColor( 8,  Color.GREEN);    // 8 green
        this.setColor( 9,  Color.BLUE);     // 9  blue
        this.setColor(10, 128,  64,   0);   // 10 brown
        this.setColor(11, 255, 255,   0);   // 11 yellow
        this.setColor(12, 255, 128,   0);   // 12 orange
        this.setColor(13, 255,   0, 255);   // 13 violet
        this.setColor(14,   0, 255, 255);   // 14 lightblue/cyan
        this.setColor(15,   0,   0, 128);   // 15 deepblue
    }
}
