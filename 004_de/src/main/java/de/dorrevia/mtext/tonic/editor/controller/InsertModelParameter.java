/*
 * Bundles what inserting a part reference needs: the reference builder, whether it is permanent,
 * an optional parent element with an insert index, a manual-execution flag, and a title and
 * description. When a parent is given, the builder's target is set to it at construction and again
 * whenever the builder is replaced. Replacing the builder also checks that the built reference
 * kind matches the parent kind, and throws IllegalArgumentException with a localized message if
 * not.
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
    private final Element mParent;
    private final int mIndex;
    /**
     * Not final, because setBuilder replaces it.
     */
    private PartRef.Builder mBuilder;
    private boolean mExecuteManually = false;
    private String mTitle;
    private String mDescription;

    public InsertModelParameter(PartRef.Builder builder, boolean permanent) {
        this(builder, permanent, null);
    }

    public InsertModelParameter(PartRef.Builder builder, boolean permanent, Element parent) {
        // The index is -1 when only a parent is given.
        this(builder, permanent, parent, -1);
    }

    /**
     * No type check runs here; only the builder's target is set.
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
        // Checked before assignment, so a mismatch leaves the current builder and its target
        // unchanged; without a parent any builder is accepted.
        if (mParent != null) {
            checkModelType((PartRef) builder.getBuiltInstance(), mParent);
        }
        mBuilder = builder;
        setModelTarget();
    }

    private void setModelTarget() {
        // Needs both a builder and a parent; with no parent the builder's target is left as it
        // was.
        if (mBuilder != null && mParent != null) {
            mBuilder.setTarget(mParent);
        }
    }

    public PartRef getModel() {
        // Reads from the current builder, so the result follows any setBuilder call; the builder
        // must not be null.
        return (PartRef) getBuilder().getBuiltInstance();
    }

    public boolean isPermanent() {
        return mPermanent;
    }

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

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public int getIndex() {
        return mIndex;
    }

    private static void checkModelType(PartRef model, Element parent) {
        // Each reference kind is matched against one element kind, and the first instanceof branch
        // that matches decides, e.g. a SectionPartRef needs a SectionElement. References of any
        // other kind pass without a check.
        if (model instanceof ContainerPartRef) {
            if (!(parent instanceof ContainerElement)) {
                throwIncompatibleTypes();
            }
        }
        else if (model instanceof SectionPartRef) {
            if (!(parent instanceof SectionElement)) {
                throwIncompatibleTypes();
            }
        }
        else if (model instanceof ParPartRef) {
            if (!(parent instanceof ParElement)) {
                throwIncompatibleTypes();
            }
        }
        else if (model instanceof TablePartRef) {
            if (!(parent instanceof TableElement)) {
                throwIncompatibleTypes();
            }
        }
        else if (model instanceof RowPartRef) {
            if (!(parent instanceof RowElement)) {
                throwIncompatibleTypes();
            }
        }
        else if (model instanceof DocumentPartRef) {
            if (!(parent instanceof DocumentElement)) {
                throwIncompatibleTypes();
            }
        }
        else if (model instanceof RootPartRef) {
            if (!(parent instanceof Root)) {
                throwIncompatibleTypes();
            }
        }
    }

    private static void throwIncompatibleTypes() {
        // The message comes from the DOM message service, so it is localized and does not name the
        // mismatched types.
        throw new IllegalArgumentException(DOMMessagesService.Instance.get().modelInsertion_Failed());
    }

}
