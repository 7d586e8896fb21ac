/*
 * Records the insertion of an image so it can be replayed or reverted. Redo reinserts the image
 * with its line metrics and properties. If section properties were saved through
 * addAttachmentProperty, redo reapplies them to the image's section. For barcode definitions it
 * also registers the barcode data. Undo deletes the inserted elements and, for barcodes, removes
 * the registered definition.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UndoInsertImage extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final ImageData mImageData;
    private final ImagePropertyMap mProperties;
    private final boolean mProtected;
    private final int mLineHeight;
    private final int mLineDescent;
    /**
     * Stays null until addAttachmentProperty is first called, so redo skips the section step for
     * images that had no attachment.
     */
    private HashMap<DocumentSectionProperty, Object> mOriginalAttachmentProperties;
    private final boolean mBarcodeDefinition;
    private final int mDeleteCount;

    public UndoInsertImage(final boolean oInverse, final int oPosition, final ImageData oImageData,
                           final int lineHeight, final int lineDescent, final ImagePropertyMap oProperties,
                           final boolean oIsProtected, final int deleteCount, final boolean barcodeDefinition) {
        super(oInverse);
        mPosition = oPosition;
        mImageData = oImageData;
        // Stores a new ImagePropertyMap built from the given map's hash map form instead of
        // keeping the caller's instance.
        mProperties = new ImagePropertyMap(oProperties.toHashMap());
        mProtected = oIsProtected;
        mDeleteCount = deleteCount;
        mLineHeight = lineHeight;
        mLineDescent = lineDescent;
        mBarcodeDefinition = barcodeDefinition;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        oDocument.insertImage(mPosition, mImageData, mLineHeight, mLineDescent, mProperties, mProtected,
                false, false, mBarcodeDefinition);

        if (mOriginalAttachmentProperties != null) {
            // attach section properties
            final Image image = (Image)oDocument.getElementAt(mPosition);
            final AbstractDocumentSection section = image.getDocumentSection();
            // Saved properties are applied only when the image's section is a DocumentSection; any
            // other section type leaves them unused.
            if (section instanceof DocumentSection) {
                final DocumentSection ds = (DocumentSection)section;
                for (final Iterator<Map.Entry<DocumentSectionProperty, Object>> it = mOriginalAttachmentProperties.entrySet().iterator(); it.hasNext();) {
                    final Map.Entry<DocumentSectionProperty, Object> e = it.next();
                    final DocumentSectionProperty prop = e.getKey();
                    ds.setProperty(prop, e.getValue());
                }
            }
        }

        // Runs after the image insert. The cast requires mImageData to be a BarcodeImageData
        // whenever the barcode flag is true.
        if (mBarcodeDefinition) {
            // if this is a barcode definition, insert the barcode data
            final BarcodeImageData barcode = (BarcodeImageData)mImageData;
            oDocument.insertBarcodeDefinition(mPosition, null, barcode, false);
        }
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Deletes the caller-supplied count of elements, then drops the barcode definition keyed
        // by the barcode's original data.
        oDocument.delete(false, mPosition, mDeleteCount, false);
        if (mBarcodeDefinition) {
            final BarcodeImageData barcode = (BarcodeImageData)mImageData;
            oDocument.removeBarcodeDefinition(barcode.getOriginal());
        }
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

    /**
     * Adds an original section property in order to be able to restore the section
     * properties when redoing the attachment
     * @param prop the section propety
     * @param value the property value
     */
    void addAttachmentProperty(final DocumentSectionProperty prop, final Object value) {
        // Creates the map on first use. A second value for the same property replaces the earlier
        // one.
        if (mOriginalAttachmentProperties == null) {
            mOriginalAttachmentProperties = new HashMap<DocumentSectionProperty, Object>();
        }
        mOriginalAttachmentProperties.put(prop, value);
    }
}
