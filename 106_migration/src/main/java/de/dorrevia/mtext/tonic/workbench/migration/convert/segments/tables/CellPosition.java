/*
 * Stores a cell's zero-based column and row index together with the last valid index in each
 * direction, and the edge tests compare against those. Because the totals are last indices, not
 * counts, RowSegment passes size minus one: with three cells, totalX is 2 and the cell at x 2 is
 * on the right. Positions are immutable and are made only through the Builder.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

public class CellPosition
{
    public final int mX;
    public final int mY;
    public final int mTotalX;
    public final int mTotalY;

    /**
     * Parameter order is x, totalX, y, totalY, which differs from the field order, so keep build()
     * in step if this signature changes.
     */
    private CellPosition(int x, int totalX, int y, int totalY) 
    {
        mX = x;
        mTotalX = totalX;
        mY = y;
        mTotalY = totalY;
    }

    public boolean isLeft() 
    {
        if(mX == 0)
        {
            return true;
        }
            
        return false;
    }

    public boolean isRight() 
    {
        if(mX == mTotalX)
        {
            return true;
        }
            
        return false;
    }

    public boolean isTop() 
    {
        if(mY == 0)
        {
            return true;
        }
            
        return false;
   }

    public boolean isBottom() 
    {
        if(mY == mTotalY)
        {
            return true;
        }
            
        return false;
    }

    /**
     * True for any cell in the first or last row or column, so in a single-cell table (all values
     * 0) the cell is every edge at once.
     */
    boolean isEdge() 
    {
        if(isLeft() || isTop() || isRight() || isBottom())
            return true;
        return false;
    }
    
    @Override
    public String toString() 
    {
    	// Adds one to each value to show one-based numbers with no separator between x and y.
    	return String.format("%d%d/%d%d", mX +1, mY +1, mTotalX + 1, mTotalY + 1);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * A mutable builder that can be reused: each setter overwrites only its own value, so a caller
     * can keep y and totalY and change just x and totalX per cell.
     */
    public static class Builder 
    {
        private Integer x;
        private Integer y;
        private Integer totalX;
        private Integer totalY;

        public Builder setX(Integer xPar) 
        {
            x = xPar;
            return this;
        }

        public Builder setY(Integer yPar) 
        {
            y = yPar;
            return this;
        }

        public Builder setTotalX(Integer totalXPar) 
        {
            totalX = totalXPar;
            return this;
        }

        public Builder setTotalY(Integer totalYPar) 
        {
            totalY = totalYPar;
            return this;
        }

        public CellPosition build() 
        {
            // Each of the four values must be set at least once before building, or an
            // IllegalStateException reports which ones are still null.
            if(x == null || y == null || totalX == null || totalY == null)
                throw new IllegalStateException("Cannot build CellPosition from " + toString());

            return new CellPosition(x, totalX, y, totalY);
        }

        @Override
        public String toString() {
            return String.format("Builder [x=%s, y=%s, totalX=%s, totalY=%s]", x, y, totalX, totalY);
        }
    }
}
