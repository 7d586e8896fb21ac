/*
 * Carries a part reference builder for inserting a model, with a permanent flag, an optional
 * parent element and insertion index, a manual execution flag, and a title and description.
 * Whenever a builder and a parent are both present, the builder is pointed at the parent as its
 * target, both at construction and in setBuilder. Replacing the builder also checks that the built
 * model's type suits the parent and rejects a mismatch with an IllegalArgumentException.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;

public class InsertModelParameter {

	private final boolean mPermanent;
	/**
	 * Null when no parent was given; then neither the target is set nor the type check runs.
	 */
	private final Element mParent;
	/**
	 * -1 when a constructor without an index is used.
	 */
	private final int mIndex;
	private PartRef.Builder mBuilder;
	private boolean mExecuteManually = false;

	private String mTitle;
	private String mDescription;
	
	public InsertModelParameter(PartRef.Builder builder, boolean permanent) {
		this(builder, permanent, null);
	}

	public InsertModelParameter(PartRef.Builder builder, boolean permanent, Element parent) {
		this(builder, permanent, parent, -1);
	}
	
	/**
	 * The builder passed here is not type-checked; only setBuilder checks.
	 */
	public InsertModelParameter(PartRef.Builder builder, boolean permanent, Element parent, int index) {
		mBuilder = builder;
		mPermanent = permanent;
		mParent = parent;
		mIndex = index;
		setModelTarget();
	}
	
	public PartRef.Builder getBuilder() {
		return mBuilder;
	}
	
	public void setBuilder(PartRef.Builder builder) {
		// The check runs before the assignment, so a rejected builder leaves the previous builder
		// and its target in place.
		if (mParent != null) {
			checkModelType((PartRef) builder.getBuiltInstance(), mParent);
		}
		mBuilder = builder;
		setModelTarget();
	}
	
	private void setModelTarget() {
		if (mBuilder != null && mParent != null) {
			mBuilder.setTarget(mParent);
		}
	}

	public PartRef getModel() {
		return (PartRef) getBuilder().getBuiltInstance();
	}
	
	public boolean isPermanent() {
		return mPermanent;
	}
	
	/**
	 * Set to true if the model has to be inserted and executed by the caller.
	 */
	public void setExecuteManually(boolean executeManually) {
		mExecuteManually = executeManually;
	}
	
	public boolean isExecuteManually() {
		return mExecuteManually;
	}
	
	public Element getParent() {
		return mParent;
	}

	public String getTitle() {
	    return mTitle;
	}
	
	public void setTitle(String title) {
	    mTitle = title;
	}

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }
    
    public int getIndex() {
        return mIndex;
    }

	/**
	 * Each model type needs its matching parent type, so a SectionPartRef under a TableElement
	 * throws while one under a SectionElement passes; the first matching branch decides, and
	 * models of any other type pass unchecked.
	 */
	private static void checkModelType(PartRef model, Element parent) {
		if (model instanceof ContainerPartRef) {
			if (!(parent instanceof ContainerElement)) {
				throwIncompatibleTypes();
			}
		} else if (model instanceof SectionPartRef) {
			if (!(parent instanceof SectionElement)) {
				throwIncompatibleTypes();
			}
		} else if (model instanceof ParPartRef) {
			if (!(parent instanceof ParElement)) {
				throwIncompatibleTypes();
			}
		} else if (model instanceof TablePartRef) {
			if (!(parent instanceof TableElement)) {
				throwIncompatibleTypes();
			}
		} else if (model instanceof RowPartRef) {
			if (!(parent instanceof RowElement)) {
				throwIncompatibleTypes();
			}
		} else if (model instanceof DocumentPartRef) {
            if (!(parent instanceof DocumentElement)) {
                throwIncompatibleTypes();
            }
		} else if (model instanceof RootPartRef) {
            if (!(parent instanceof Root)) {
                throwIncompatibleTypes();
            }
		}
	}
	
	/**
	 * The exception message comes from the localized message service.
	 */
	private static void throwIncompatibleTypes() {
		throw new IllegalArgumentException(DOMMessagesService.Instance.get().modelInsertion_Failed());
	}
	
}
