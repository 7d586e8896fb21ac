package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * An instance of this class is capable if holding the different formats of data
 * that are possible for content of the clipboard
 * 
 *
 */
public class SwingClipboardData implements Transferable, ClipboardOwner {
    
    // Data flavors we know to handle
    private static final int STRING = 0;
    /**
     * Indexes into the flavors array below; they must follow its element order.
     */
    private static final int JEDI_XML = 1;
    private static final int SELECTION_INFO = 2;
    
    // We need very special flavors that are the same regardless of classloader
    public static final DataFlavor JEDI_SERIALIZED_FLAVOR
      = createConstant(ClipboardFormat.JEDI_SERIALIZED.getMime(), ClipboardFormat.JEDI_SERIALIZED.getDescription());
    /**
     * Each constant is null if createConstant could not build it.
     */
    public static final DataFlavor SELECTION_INFO_FLAVOR
      = createConstant(ClipboardFormat.SELECTION_INFO.getMime(), ClipboardFormat.SELECTION_INFO.getDescription());
    public static final DataFlavor JEDI_XML_FLAVOR
      = createConstant(ClipboardFormat.JEDI_XML.getMime(), ClipboardFormat.JEDI_XML.getDescription());
    public static final DataFlavor IMAGE 
      = createConstant(ClipboardFormat.IMAGE.getMime(), ClipboardFormat.IMAGE.getDescription());
    
    public static final DataFlavor JEDI_PASTE_HTML_FLAVOR = createConstant(ClipboardFormat.JEDI_HTML_READER.getMime(),
          ClipboardFormat.JEDI_HTML_READER.getDescription());
    
    /**
     * Create a data flavor, or null if it cannot be created
     */
    private static DataFlavor createConstant(String mt, String prn) {
      // The first attempt uses the current context class loader. An IllegalArgumentException,
      // raised when the flavor cannot be built, triggers one retry with this class's own loader.
      try {
          return new MatchDataFlavor(mt, prn);
      } catch (IllegalArgumentException e) {
          // retry with the class loader of this class as context class loader
          ClassLoader osgi = SwingClipboardData.class.getClassLoader();
          ClassLoader thread = Thread.currentThread().getContextClassLoader();
          // The loader is switched only for the retry and restored in finally, so the thread keeps
          // its loader even if the retry throws.
          Thread.currentThread().setContextClassLoader(osgi);
          try {
              return new MatchDataFlavor(mt, prn);
          } finally {
              Thread.currentThread().setContextClassLoader(thread);
          }
      } catch (Exception e) {
          // Any other failure is logged at level 2, and the constant becomes null.
          Debug.message(e.toString(), 2);
          return null;
      }
    }
    
    /**
     * Array of particular flavors that this Transferable class supports
     */
    private static final DataFlavor flavors[] = {
        DataFlavor.stringFlavor,
        JEDI_XML_FLAVOR,
        SELECTION_INFO_FLAVOR};
    

    // Attributes: The particular flavor data transfered with this object linked to their flavor
    private String mStringData;
    private byte[] mBinData;
    private Point[] mSelectionInfo;
    
    /**
     * Constructor just for each data
     */
    public SwingClipboardData(String txtData, byte[] binData, Point[] selection) {
        mStringData = txtData;
        mBinData = binData;
        mSelectionInfo = selection;
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    public DataFlavor[] getTransferDataFlavors() {
        // Returns a copy so callers cannot alter the shared static array.
        return flavors.clone();
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavor.equals(flavors[i]))
                return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException 
    {
        // Exact equals rather than match, so only the three listed flavors are served. The XML
        // data is wrapped in a new stream on each call, so every read starts at the first byte.
        if (flavor.equals(flavors[STRING]))
            return mStringData;
        else if (flavor.equals(flavors[SELECTION_INFO]))
            return mSelectionInfo;
        else if (flavor.equals(flavors[JEDI_XML]))
            return new ByteArrayInputStream(mBinData);
        else
            throw new UnsupportedFlavorException(flavor);
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // We are removing from Clipboard, free content
        mBinData = null;
        // Drops the references once another owner takes the clipboard, so the data can be
        // collected.
        mStringData = null;
        mSelectionInfo = null;
    }
    
    /**
     * Data flavor that matches on representation class, primary type and
     * sub type, where "*" matches any sub type.
     */
    static class MatchDataFlavor extends DataFlavor {
        MatchDataFlavor(String mimeType, String humanPresentableName) {
            super(mimeType, humanPresentableName);
        }
        @Override
        public boolean match(DataFlavor that) {
            if (that == null) return false;
            if (this == that) return true;
            Class<?> representationClass = getRepresentationClass();
            if (!Objects.equals(representationClass, that.getRepresentationClass())) return false;
            String primaryType = getPrimaryType();
            if (!primaryType.equals(that.getPrimaryType())) return false;
            String subType = getSubType();
            if (!subType.equals(that.getSubType())
                    && !"*".equals(subType)
                    && !"*".equals(that.getSubType()))
            {                
                return false;
            }
            return true;
        }
    }


}
