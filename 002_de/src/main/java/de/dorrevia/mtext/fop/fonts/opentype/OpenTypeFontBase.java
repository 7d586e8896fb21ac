/*
 * Loads a font file by first reading the offset table, then picking the concrete handler whose
 * version matches the file's sfnt version, either a font collection or a single font. The rest of
 * the load is handed to that handler. The offset argument of doLoad separates this dispatch step
 * (0) from the handler's own load (non-zero).
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenTypeFontBase extends OpenTypeFontObject {
    
    protected Log log = LogFactory.getLog(OpenTypeFontBase.class);
    
    private OffsetTable mOffsetTable;
    
    protected OffsetTable getOffsetTable() {
        return mOffsetTable;
    }
    
    
    public OpenTypeFontBase() {
        this((OffsetTable) null);
    }
    
    protected OpenTypeFontBase(OffsetTable offsetTable) {
        if (null == offsetTable)
            mOffsetTable = new OffsetTable();
        else
            mOffsetTable = offsetTable;
    }
    
    protected OpenTypeFontBase[] getHandlers() {
        return new OpenTypeFontBase[] {
            new TrueTypeFontCollection(),
            new OpenTypeFont()
        };
    }
    
    protected LoadableObject[] doGetStreamFormat() {
        return new LoadableObject[] {mOffsetTable};
    }
    
    /**
     * Offset 0 triggers dispatch. The handler is called with 1 so that it skips dispatch and
     * reuses the offset table already read instead of reading it again. Its result, not this
     * object, is what the load yields.
     */
    protected LoadableObject doLoad(TTFFileReader in, int offset) throws IOException {
        if (0 != offset)
            // process substructure of the concrete handler object
            return super.doLoad(in, offset);
        
        // get offset table
        mOffsetTable = (OffsetTable) mOffsetTable.load(in);
        
        // determine and invoke concrete handler
        int sfntVersion = mOffsetTable.getVersion();
        OpenTypeFontBase handler = null;
        OpenTypeFontBase[] handlers = getHandlers();
        
        // The first handler whose own version equals the file's wins, so the order in getHandlers
        // decides between handlers.
        for (int i = 0; i < handlers.length; ++i) {
            OpenTypeFontBase current = handlers[i];
            if (current.getVersion() == sfntVersion) {
                handler = current;
                break;
            }
        }
        
        if (null == handler)
            throw new IOException("Unknown Open Type offset table version: '0x" 
                + Integer.toHexString(sfntVersion) + "'");
        
        handler.mOffsetTable = mOffsetTable; // take over offset table
        
        return handler.doLoad(in, 1); // invoke concrete handler
    }
    
    public final int getVersion() {
        return mOffsetTable.getVersion();
    }
}
