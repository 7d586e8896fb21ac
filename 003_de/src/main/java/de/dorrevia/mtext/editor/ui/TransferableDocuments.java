/*
 * Wraps an array of document information objects for AWT data transfer and offers a single flavor
 * tied to IDocumentInformation. isDataFlavorSupported checks the requested flavor against the
 * offered list with equals. getTransferData returns the stored array only for that flavor and
 * returns null for any other, without throwing.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.common.IDocumentInformation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Wraps a number of document information objects into a transferable format.
 */
public class TransferableDocuments implements Transferable
{

    private IDocumentInformation[] mData;

    /**
     * Both the offered flavor list and getTransferData compare against this one shared flavor.
     */
    protected static final DataFlavor DOCUMENT_INFORMATION_FLAVOR =
            new DataFlavor(IDocumentInformation.class, "DocumentInformation");
    private DataFlavor[] mFlavors = {
            DOCUMENT_INFORMATION_FLAVOR,
    };

    /***************************************************************************
     * CONSTRUCTORS
     **************************************************************************/

    /**
     * Creates a new instance of {@link TransferableDocuments}.
     */
    public TransferableDocuments(final IDocumentInformation[] data)
    {
        // The array reference is stored as given, and getTransferData hands out that same
        // reference.
        mData = data;
    }

    /***************************************************************************
     * PUBLIC METHODS
     **************************************************************************/

    /**@see Transferable#getTransferDataFlavors()*/
    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        // The field array itself is returned, so a caller that changes its elements also changes
        // which flavors isDataFlavorSupported accepts.
        return mFlavors;
    }

    /**@see Transferable#isDataFlavorSupported(DataFlavor)*/
    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor)
    {
        int nSize = mFlavors.length;
        for (int i = 0; i < nSize; i++) {
            DataFlavor f = mFlavors[i];
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    /**@see Transferable#getTransferData(DataFlavor)*/
    @Override
    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException,
                IOException
    {
        if (DOCUMENT_INFORMATION_FLAVOR.equals(flavor)) {
            return mData;
        }
        // Any other flavor gives null rather than an UnsupportedFlavorException.
        return null;
    }
}
