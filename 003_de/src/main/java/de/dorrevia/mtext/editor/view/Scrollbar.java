/*
 * Declares what a scrollbar offers: reading and setting a position, setting a from-to range,
 * stepping or paging by a delta, and jumping home or to the end.
 */
package de.dorrevia.mtext.editor.view;

public interface Scrollbar {

    public int  getPosition();
    public void setPosition(int position);
    
    public void setRange(int from, int to);
    
    public void setRange(int from, int to, int position);
    
    public void stepUp(int positionDelta);
    public void stepDown(int positionDelta);
    public void pageUp(int positionDelta);
    public void pageDown(int positionDelta);
    public void home();
    public void end();
    
    public int getRangeFrom();
    public int getRangeTo();
    
    /**
     * The private constructor allows only these two orientations; each carries the same number as
     * its matching id constant.
     */
    public static class Orientation {

        private int mIdent;

        private Orientation(int ident) {
            mIdent = ident;
        }

        public final static Orientation HORIZONTAL = new Orientation(1);

        final static int HORIZONTAL_ID = 1;

        public final static Orientation VERTICAL = new Orientation(2);

        final static int VERTICAL_ID = 2;

        int getIdent() {
            return mIdent;
        }

    }

}
