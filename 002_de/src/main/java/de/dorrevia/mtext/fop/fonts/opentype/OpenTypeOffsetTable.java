package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

public class OpenTypeOffsetTable extends OffsetTable
{
    public OpenTypeOffsetTable()
    {
        // Signature 'OTTO' of opentype fonts with postscript outlines
        super(1330926671);
    }

    /**
     * This method would load a sub table, but postscript outlines
     * are not supported
     * 
     * @param in
     *      The ttf file reader
     *      
     * @param idxTableEntry
     *      The entry of the table that should be loaded
     *      
     * @return
     *      Never returns
     *      
     * @throws IOException
     *      Always, because postscript outlines are not supported
     */
    protected LoadableObject<?, ?> doLoad(TTFFileReader in, int idxTableEntry)
            throws IOException
    {
        // Every table load ends here, so a font read through this offset table fails on its first
        // table entry. idxTableEntry is not used.
        throw new IOException("The opentype fonts with postscript outlines are not supported!");
    }
}
