/*
 * Treats all pages of one renderer as a single document and builds a new FOPPreviewPage each time
 * a page is requested. Copies, duplex mode and collation are derived by scanning every page's
 * OutputControl in order, and the last page that sets a non-null value wins. Without any such
 * value, the defaults are 1 copy, a null duplex mode and collated copies.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.render.IPreviewRenderer;

public class FOPPreviewDocument implements IPreviewDocument
{
    public FOPPreviewDocument(IPreviewRenderer previewRenderer, String documentName)
    {
        mPreviewRenderer = previewRenderer;
        mName = documentName;
    }

    @Override
    public int getChildCount()
    {
        return mPreviewRenderer.getNumberOfPages();
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public IPreviewPage getPage(int index)
    {
        return new FOPPreviewPage(index, mPreviewRenderer);
    }

    @Override
    public int getCopies() {
    	// Every page is visited, so per-page copy counts of unset, 2, unset and 3 yield 3, and no
    	// pages yield 1.
    	int copies = 1;
        for (int i=0; i<getChildCount(); i++) {
            IPreviewPage page = getPage(i);
            OutputControl outputControl = page.getOutputControl();
            if (outputControl != null) {
            	Integer pageCopies = outputControl.getDocumentNumCopies();
            	if (pageCopies != null) {
            		copies = pageCopies;
            	}
            }
        }
    	return copies;
    }
    
    @Override
    public DuplexMode getDefaultDuplexMode() {
    	// Null means that no page specified a duplex mode; a later page's mode replaces an earlier
    	// one.
    	DuplexMode duplexMode = null;
        for (int i=0; i<getChildCount(); i++) {
            IPreviewPage page = getPage(i);
            OutputControl outputControl = page.getOutputControl();
            if (outputControl != null) {
            	DuplexMode pageDuplexMode = outputControl.getDuplexMode();
            	if (pageDuplexMode != null) {
            		duplexMode = pageDuplexMode;
            	}
            }
        }
    	return duplexMode;
    }

    @Override
    public boolean isCollateCopies() {
    	// Defaults to true, so a document whose pages never set collation is treated as collated.
    	boolean collate = true;
        for (int i=0; i<getChildCount(); i++) {
            IPreviewPage page = getPage(i);
            OutputControl outputControl = page.getOutputControl();
            if (outputControl != null) {
            	Boolean pageCollate = outputControl.getCollate();
            	if (pageCollate != null) {
            		collate = pageCollate;
            	}
            }
        }
    	return collate;
    }
    
    private IPreviewRenderer mPreviewRenderer;

    private String mName;
}
