package de.dorrevia.mtext.afpbox.paint.foca.glyphs;

import de.dorrevia.mtext.afpbox.internal.common.BitArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Arrays;

/**
 * Represents a font glyph image encoded as run length.
 */
final class RunLengthEncodedImage
{
    /**
     * Number of columns (width).
     */
    public int mWidth;

    /**
     * The transparent and opaque run lengths of each scanline, stored as alternating pairs.
     */
    public int[][] mRunLengths;

    /**
     * Creates the current instance by using the passed values directly (no defensive copy).
     * @param width the number of columns
     * @param runLengths the transparent and opaque run lengths as described for {@linkplain #mRunLengths}, requires an even number of elements in every scanline array,
     * must not be <code>null</code>
     */
    public RunLengthEncodedImage(final int width, final int[][] runLengths)
    {
        if (runLengths==null) throw new IllegalArgumentException();
        mWidth=width;
        mRunLengths=runLengths;
    }

    /**
     * Number of columns (width).
     */
    public int getWidth()
    {
        return mWidth;
    }

    /**
     * Number of rows (height).
     */
    public int getHeight()
    {
        //XXX Not optimal because scanlines at the beginning and the end of the image might contain only transparent pixels
        return mRunLengths.length;
    }

    /**
     * Returns the image as a monochrome bitmap with the specified scanline stride (multiple scanlines are adjacent to one byte array).
     * @param scanlineStrideBits the scanline stride in bits (not bytes)
     */
    public byte[] getMatrix(final int scanlineStrideBits)
    {
        int height=mRunLengths.length;
        // Rounds the total bit count up to whole bytes. Example: stride 10 and height 3 give 30
        // bits, so 4 bytes.
        byte[] bitmap=new byte[(scanlineStrideBits*height+7)/8];
        for (int y=0;y<height;y++)
        {
            int x=0;
            // Runs are read in pairs, so a trailing odd element is ignored.
            for (int i=0;i+2<=mRunLengths[y].length;i+=2)
            {
                int count=mRunLengths[y][i];
                int count2=mRunLengths[y][i+1];
                // Rejects runs that would pass the image width, which would otherwise write bits
                // into the next scanline.
                if (x+count+count2>mWidth) throw new IllegalStateException("Invalid RunLengthEncodedImage.");
                if (count2>0)
                {
                    for (int b=0;b<count2;b++) BitArrayUtil.setBits(bitmap,y*scanlineStrideBits+x+count+b,1,1);
                }
                x+=count+count2;
            }
        }
        return bitmap;
    }

    /**
     * Returns the image as a shape which can be used for painting it.
     */
    public Shape toShape()
    {
        Rectangle rect=new Rectangle();
        Path2D path=new Path2D.Float();
        for (int y=0;y<mRunLengths.length;)
        {
            // Merge consecutive identical scanlines into one block
            int equalScanlinesCount;
            // Counts how many following scanlines equal scanline y. All of them are covered by
            // rectangles of that height, and y then jumps past them.
            for (equalScanlinesCount=1;y+equalScanlinesCount<mRunLengths.length && Arrays.equals(mRunLengths[y],mRunLengths[y+equalScanlinesCount]);equalScanlinesCount++) ;
            int x=0;
            for (int i=0;i+2<=mRunLengths[y].length;i+=2)
            {
                int count=mRunLengths[y][i];
                int count2=mRunLengths[y][i+1];
                if (count2>0)
                {
                    // The same Rectangle is reused, since Path2D.append copies its geometry into
                    // the path.
                    rect.setBounds(x+count,y,count2,equalScanlinesCount);
                    path.append(rect,false);
                }
                x+=count+count2;
            }
            y+=equalScanlinesCount;
        }
        return path;
    }

    /**
     * Converts a bitmap matrix consisting of bits to a run length encoded image.
     * The pixels are read in rows (scanlines).
     * @param data the row-aligned data of the image
     * @param bitmapWidthBits the number of columns (number of significant bits in each scanline)
     * @param bitmapHeight the number of rows
     * @param scanlineStride the row stride in bytes
     */
    public static RunLengthEncodedImage fromMatrixData(final byte[] data, final int bitmapWidthBits, final int bitmapHeight, final int scanlineStride)
    {
        // An alternating pattern such as 1010101 gives at most one pair per two columns. Example:
        // width 7 gives 8 slots, width 8 gives 8.
        final int[] temp=new int[(bitmapWidthBits+1)&~1];       // Round up to even number
        final int[][] runLengths=new int[bitmapHeight][];

        // temp is shared across scanlines, which is safe because encodeScanline returns a copy.
        for (int y=0;y<bitmapHeight;y++) runLengths[y]=encodeScanline(data,y*scanlineStride,bitmapWidthBits,temp);

        return new RunLengthEncodedImage(bitmapWidthBits,runLengths);
    }

    /**
     * Encodes one scanline as run lengths, using the specified temp array as working storage.
     * @param data the row-aligned data of the image
     * @param scanlineOffset the byte offset of the current scanline
     * @param bitmapWidthBits the number of columns (number of significant bits in one scanline)
     * @param temp a temporary array which must be long enough to store every possible number of alternating zero-bit sequences and one-bit sequences
     * @return the run length encoded output
     */
    private static int[] encodeScanline(final byte[] data, final int scanlineOffset, final int bitmapWidthBits, final int[] temp)
    {
        // Each pair is (zeros before a run, length of the run of ones). Trailing zeros are not
        // stored, and an all-zero scanline gives an empty array. Example: 00110100 with width 8
        // gives {2,2,1,1}.
        boolean prevPixel,currentPixel=false;
        int x,runZeroNextX=0,runOneX=0,count=0,p=scanlineOffset,currentByte=0;
        for (x=0;x<bitmapWidthBits;x++)
        {
            // Pixels are taken most significant bit first, loading a new byte every 8 columns.
            if ((x&7)==0) currentByte=ByteArrayUtil.getByte(data,p++);
            prevPixel=currentPixel;
            currentPixel=(currentByte&0x80)!=0;
            currentByte<<=1;
            if (currentPixel && !prevPixel)
            {
                runOneX=x;
            }
            else if (!currentPixel && prevPixel)
            {
                temp[count++]=runOneX-runZeroNextX;
                temp[count++]=x-runOneX;
                runZeroNextX=x;
            }
        }
        // Closes a run of ones that reaches the last column, since no 1-to-0 transition ended it.
        if (currentPixel)
        {
            temp[count++]=runOneX-runZeroNextX;
            temp[count++]=bitmapWidthBits-runOneX;
        }
        return Arrays.copyOf(temp,count);
    }

    /**
     * Returns a hash code based on the run lengths and the width.
     */
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal images have equal hash codes.
        return Arrays.deepHashCode(mRunLengths)*31+mWidth;
    }

    /**
     * Tests whether the specified object is equal to this one. This is only true for the same class and the same contents (not reference identity).
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this==obj) return true;
        if (obj==null || getClass()!=obj.getClass()) return false;

        RunLengthEncodedImage other=(RunLengthEncodedImage)obj;
        return Arrays.deepEquals(mRunLengths,other.mRunLengths) && mWidth==other.mWidth;
    }
}
