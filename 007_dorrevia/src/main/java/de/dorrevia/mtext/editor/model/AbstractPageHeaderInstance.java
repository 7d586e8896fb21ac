/*
 * Lays out a header or footer section placed at a fixed document position. On construction it
 * takes its landscape orientation from the parent when the parent has one. It reports itself as
 * protected, as coming from a header, footer or watermark, and as having no parent element. It
 * collects the delayed variables registered with it so that createCopy can reset them when the
 * instance is placed again.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPageHeaderInstance extends DocumentSection implements HeaderFooterInstance, Cloneable {
    private int mPosition;
    private List<DelayedVariable> mDelayedVariables = new ArrayList<DelayedVariable>();

	private boolean mEmptyBackPage;
	
	public boolean isEmptyBackPage() {
		return mEmptyBackPage;
	}
	
	public void setEmptyBackPage(boolean emptyBackPage) {
		mEmptyBackPage = emptyBackPage;
	}

    public AbstractPageHeaderInstance(Document document, DocumentSection parent, FontData font, int position) {
        super(document, parent, font);
        // A null parent orientation means unset, and the instance then keeps its inherited
        // default.
        final Boolean parentLandscape = parent.getLandscape();
        if (parentLandscape != null) {
            setLandscape(parentLandscape.booleanValue());
        }
        mPosition = position;
    }

    /**
     * Returns this same object rather than a new one, moved to the given position and with every
     * registered delayed variable reset. Any holder of the earlier reference sees the new
     * position.
     */
    public AbstractPageHeaderInstance createCopy(int position) {
        AbstractPageHeaderInstance copy = null;
        copy = this;
        copy.setPosition(position);
        for (DelayedVariable var : mDelayedVariables) {
        	var.reset();
        }
        return copy;
    }
        
    @Override
	public int getPosition() {
        return mPosition;
    }

    private void setPosition(int position) {
        mPosition = position;
    }

    /**
     * The start offset is the placement position, so offsets inside this section are anchored
     * where it is placed.
     */
    @Override
	public int getStartOffset() {
        return mPosition;
    }

    @Override
    public AbstractDocumentElement getParentElement() {
        return null;
    }

    @Override
    public boolean isProtected() {
        return true;
    }

    @Override
    int joinWithNextSibling(AbstractDocumentPart part, int deleteCount, boolean deep, boolean undoable) {
        return 0;
    }

    @Override
    public boolean isFromHeaderOrFooterOrWatermark() {
        return true;
    }
    
    /**
     * Registered variables are kept in arrival order, duplicates included, and each one is reset
     * on every createCopy.
     */
    public void delayedVariableAdded(DelayedVariable result) {
        mDelayedVariables.add(result);
    }

}
