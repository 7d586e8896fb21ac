/*
 * Represents one OpenType font made of an offset table followed by a table directory, and derives
 * font metrics and PCL soft-font attributes from the tables in that directory. Loading and saving
 * follow the stream format, which appends the directory after the base's offset table. onLoad then
 * checks that the declared table count matches what was read. Metric getters fetch tables through
 * a per-font cache and fall back from PCLT to OS/2, post, hmtx, cmap or glyf data when a table or
 * value is absent. Replacing the directory clears that cache and rewrites the table count.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;
import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OpenTypeFont extends OpenTypeFontBase {
    
    public TableDirectory getTableDirectory() {
        return mTableDirectory;
    }
    
    /**
     * Copies the tables into the existing directory object, which doGetStreamFormat returns. The
     * cache is cleared so getters stop returning tables of the old directory. The offset table's
     * count is updated so that onLoad's count check still holds after a save and reload.
     */
    public OpenTypeFont setTableDirectory(TableDirectory dirtab) {
        mTableDirectory.setTables(dirtab.getTables());
        mTables.clear();
        getOffsetTable().setNumTables(mTableDirectory.getTableCount());
        return this;
    }
    
    private TableDirectory mTableDirectory = new TableDirectory();

    protected LoadableObject[] doGetStreamFormat() {
        // The directory comes after the base's offset table, so it is read and written right after
        // it.
        return joinObjectArrays(super.doGetStreamFormat(), new LoadableObject[] {mTableDirectory});
    }
    
    public OpenTypeFont() {
        // Passes a TrueTypeOffsetTable, which getOffsetTable later casts back to.
        super(new TrueTypeOffsetTable());
    }
    
    private TrueTypeOffsetTable mOffsetTable = null;
    
    /**
     * Caches the base's offset table on the first call; the cast requires the base to hold a
     * TrueTypeOffsetTable at that time.
     */
    protected TrueTypeOffsetTable getOffsetTable() {
        if (null == mOffsetTable)
            mOffsetTable = (TrueTypeOffsetTable) super.getOffsetTable();
        return mOffsetTable;
    }
    
    protected LoadableObject doLoad(TTFFileReader in, int offset) throws IOException {
        return super.doLoad(in, offset);
    }
    
    protected void doSave(TTFFileWriter out) throws IOException {
        super.doSave(out);
    }
    
    public OpenTypeFont updateChecksum() {
        return updateChecksum(true);
    }
    
    /**
     * Delegates the checksum work to the directory, which receives this font and the adjustment
     * flag; returns this for chaining.
     */
    public OpenTypeFont updateChecksum(boolean updateAdjustment) {
        TableDirectory dirtab = getTableDirectory();
        if (null != dirtab) dirtab.updateChecksum(this, updateAdjustment);
        return this;
    }
    
    protected void onLoad(TTFFileReader in) throws IOException {
        // Does not call the inherited onLoad, so the extra-data handling of OpenTypeFontObject is
        // not run for a whole font. A count mismatch, such as 12 tables declared and 11 read,
        // fails the load.
        if (getOffsetTable().getNumTables() != getTableDirectory().getTableCount())
            throw new OpenTypeIOException("Mismatch between expected table count (" + getOffsetTable().getNumTables() 
                + ") and the actual table count (" + getTableDirectory().getTableCount() + ")");
    }
    
    public boolean isItalic() {
        // Any non-zero italic angle counts as italic; a missing post table yields 0 and so reads
        // as upright.
        return getItalicAngle() != 0;
    }
    
    private final HashMap<String, OpenTypeTable> mTables = new HashMap<String, OpenTypeTable>();
    
    private OpenTypeTable getTable(String tag) {
        // Misses are cached as null too, so a missing table is looked up and warned about only
        // once, until setTableDirectory clears the cache.
        if (! mTables.containsKey(tag)) {
            OpenTypeTable table = getTableDirectory().getTable(tag);
            if (null == table)
                log.warn("OpenType table '" + tag + "' not found in the table directory.");
            mTables.put(tag, table);
        }
        return mTables.get(tag);
    }
    
    private int getItalicAngle() {
        OpenTypePostTable table = (OpenTypePostTable) getTable("post");
        if (null == table) return 0; // this should not happen, but let's not crash over it!
        return table.getItalicAngle();
    }
    
    public int getUnderlinePosition() {
        OpenTypePostTable table = (OpenTypePostTable) getTable("post");
        if (null == table) return 0; // this should not happen, but let's not crash over it!
        return table.getUnderlinePosition();
    }
    
    public int getUnderlineThickness() {
        OpenTypePostTable table = (OpenTypePostTable) getTable("post");
        if (null == table) return 0; // this should not happen, but let's not crash over it!
        return table.getUnderlineThickness();
    }
    
    public boolean isProportional() {
        OpenTypePostTable table = (OpenTypePostTable) getTable("post");
        if (null == table) return true; // guess... this should not happen, but let's not crash over it!
        return ! table.isFixedPitch();
    }

    public int getPclFontNumber() {
        OpenTypePcltTable table = (OpenTypePcltTable) getTable("PCLT");
        if (null == table) return 0; // guess... this should not happen, but let's not crash over it!
        return table.getFontNumber();
     }
    
    public int getPitch() {
        // 1. Try if there is a pclt table which has the value.
        OpenTypePcltTable pclt = (OpenTypePcltTable)getTable("PCLT");
        // The PCLT pitch wins when that table exists. Otherwise the pitch is the advance width of
        // the space character's glyph, found through cmap and hmtx, and an IOException from that
        // lookup is rethrown unchecked.
        if(null != pclt)
            return pclt.getPitch();
        // 2. Use the advance width of the space character as fallback.
        try {
            OpenTypeHmtxTable hmtx;

            hmtx = (OpenTypeHmtxTable) getTableDirectory().getMandatoryTable("hmtx");

            return hmtx.get(getCharacterGlyphId((int) (' '))).getAdvanceWidth();
        } catch(IOException e) { throw new RuntimeException(e); }
    }
    
    public int getXHeight() {
        // Uses the PCLT x-height first, then the OS/2 panose description, and 0 when neither table
        // exists.
        OpenTypePcltTable table = (OpenTypePcltTable) getTable("PCLT");
        if (null == table) {
        	OpenTypeOS2Table tableOS2 = (OpenTypeOS2Table) getTable("OS/2");
        	if(null == tableOS2) return 0; // guess... this should not happen, but let's not crash over it!
            
            return tableOS2.getPanoseDescription().getXHeight();      
        }
        
        return table.getXHeight();
    }

    
    /**
     * Shifts the width class into the signed PCL range: 1 gives -5, 4 gives -2, 5 gives 0 and 9
     * gives 4. Classes below 5 lose 6 and the rest lose 5, so -1 is never produced.
     */
    private static PCLSoftFont.WidthType convertWidthType(int widthClass)
    {
        if(widthClass < 5) return PCLSoftFont.WidthType.translate(widthClass - 6);
        
        return PCLSoftFont.WidthType.translate(widthClass - 5);
    }

    public PCLSoftFont.WidthType getPclWidthType() {
        OpenTypePcltTable table = (OpenTypePcltTable) getTable("PCLT");
        if (null == table) {
            OpenTypeOS2Table tableOS2 = (OpenTypeOS2Table) getTableDirectory().
            	getMandatoryTable("OS/2");
            return convertWidthType(tableOS2.getWidthClass());
        }
        
        return table.getWidthType();
    }

    
    /**
     * Upper bounds of the weight buckets, keyed by the weight each one follows.
     * convertStrokeWeight reads them with get, so every key it uses must stay in the map, or
     * unboxing the null result throws.
     */
    private static final Map<Integer, Integer> smWeightBorders = new HashMap<Integer, Integer>();
    
    static {
        smWeightBorders.put(100, 150);
        smWeightBorders.put(200, 250);
        smWeightBorders.put(300, 350);
        smWeightBorders.put(400, 450);
        smWeightBorders.put(500, 550);
        smWeightBorders.put(600, 650);
        smWeightBorders.put(700, 750);
        smWeightBorders.put(800, 850);
    }
    
    
    
    /**
     * Compares against the borders in rising order and returns at the first bound the weight is
     * below. For example, 400 gives MEDIUM (below 550), 600 gives BOLD (below 650), and 850 or
     * more gives BLACK.
     */
    private static PCLSoftFont.StrokeWeight convertStrokeWeight(int weightClass)
    {
        if(weightClass < smWeightBorders.get(100)) return PCLSoftFont.StrokeWeight.THIN;
        if(weightClass < smWeightBorders.get(200)) return PCLSoftFont.StrokeWeight.EXTRA_LIGHT;
        if(weightClass < smWeightBorders.get(300)) return PCLSoftFont.StrokeWeight.LIGHT;
        if(weightClass < smWeightBorders.get(500)) return PCLSoftFont.StrokeWeight.MEDIUM;
        if(weightClass < smWeightBorders.get(600)) return PCLSoftFont.StrokeWeight.SEMI_BOLD;
        if(weightClass < smWeightBorders.get(700)) return PCLSoftFont.StrokeWeight.BOLD;
        if(weightClass < smWeightBorders.get(800)) return PCLSoftFont.StrokeWeight.EXTRA_BOLD;
        
        return PCLSoftFont.StrokeWeight.BLACK;
    }
    
    public PCLSoftFont.StrokeWeight getPclStrokeWeight() {
        OpenTypePcltTable table = (OpenTypePcltTable) getTable("PCLT");
        if (null == table) {           
            OpenTypeOS2Table tableOS2 = (OpenTypeOS2Table) getTableDirectory().
            	getMandatoryTable("OS/2");
            // Without PCLT, the OS/2 table is fetched as mandatory and its weight class is
            // converted.
            return convertStrokeWeight(tableOS2.getWeightClass());
        }
        
        return table.getStrokeWeight();
    }
       
    public int getCapHeight() {
    	// 1. Try if there is a pclt table which has the value.
    	OpenTypePcltTable pclt = (OpenTypePcltTable)getTable("PCLT");
    	if(null != pclt)
    		return pclt.getCapHeight();
    	
    	// 2. Try if there is a os2 table which has the value.
    	int capHeight = 0;
    	OpenTypeOS2Table os2 = (OpenTypeOS2Table)getTableDirectory().
    			getMandatoryTable("OS/2");
    	if(null != os2)
    		capHeight = os2.getCapHeight();
    	
        if(0 != capHeight)
        	return capHeight;
        
    	// 3. Find the H and return size
        try {
			OpenTypeGlyfData glyfData = getCharacterGlyphData(72);
			return glyfData.getHeight();
		} catch(IOException e) { throw new RuntimeException(e); }       
    }

    
    public boolean hasSerifs() {
        OpenTypePcltTable table = (OpenTypePcltTable) getTable("PCLT");
        if (null == table) return false; // guess... this should not happen, but let's not crash over it!
        
        return table.hasSerifs();
    }
    
    public String getFullName() {
        OpenTypeNameTable table = (OpenTypeNameTable) getTable("name");
        
        // Returns null when there is no name table, so callers must handle null.
        if (null == table) return null; // this should not happen, but let's not crash over it!
        
        return table.getFullName();
    }

    public int getInterLineSpacing() {
    	// Get the os2 table and calculate from os2.sTypoAscender, os2.sTypoLineGap
    	// and os2.sTypoDescender.
        
    	OpenTypeOS2Table table = (OpenTypeOS2Table) getTableDirectory().
            	getMandatoryTable("OS/2");
        // With a negative descender, for example ascender 800, line gap 200 and descender -200,
        // this gives 800 + 200 + 200 = 1200 units.
        return table.getTypoAscender() + table.getTypoLineGap() - table.getTypoDescender();
    }
    
	// Return the glyph ID for a given character code.    
    public int getCharacterGlyphId(int code) throws IOException {
        // Used by getPitch and getCharacterGlyphData; the cmap table is fetched from the directory
        // on each call, not through the table cache.
        OpenTypeCmapTable cmap = (OpenTypeCmapTable) getTableDirectory().getMandatoryTable("cmap");
      
        return cmap.getCharIndex(code);
    }
    
	// Return the OpenTypeGlyfData for a given character code.
   public OpenTypeGlyfData getCharacterGlyphData(int code) throws IOException {
        
	   OpenTypeGlyfTable glyf = (OpenTypeGlyfTable) getTableDirectory().getMandatoryTable("glyf");
      
       // Chains cmap and glyf: the code becomes a glyph ID, which then indexes the glyf table.
       return glyf.get(getCharacterGlyphId(code));
    }
   
}
