package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;

import org.eclipse.core.resources.IFile;

/**
 * An entry that holds a copy of a model object.
 *
 */
public class ModelDesignerCopyPasteEntry implements Comparable
{
    /** the original object. */
    private final AbstractModelObject mOriginalObject;

    /** clone of the original object. */
    private final AbstractModelObject mNewObject;

    /** the labels font. */
    private final DialogFont mLabelFont;

    /** the labels color. */
    private final Color mLabelColor;

    /**
     * the last paste position of this object. This is tracked only for root
     * objects.
     */
    private DialogUnitPoint mLastPastePosition;

    /**
     * The clone is taken once, here. The original is kept for ordering and for the edited file.
     * The original's element must be an AbstractFieldSyntax, or this throws ClassCastException.
     * Its position seeds the last paste position.
     */
    public ModelDesignerCopyPasteEntry(AbstractModelObject originalObject,
            Color labelColor, DialogFont labelFont)
    {
        mOriginalObject = originalObject;
        mNewObject = (AbstractModelObject) mOriginalObject.clone();
        mLabelColor = labelColor;
        mLabelFont = labelFont;

        // initialized with the position attribute of the original object.
        mLastPastePosition = ((AbstractFieldSyntax) originalObject
                .getElement())
                .getPosition();
    }

    /**
     * Provides access to the copied object.
     *
     * @return the new object
     */
    public AbstractModelObject getNewObject()
    {
        return mNewObject;
    }

    /**
     * Provides access to the labels color.
     *
     * @return the labels color
     */
    public Color getLabelColor()
    {
        return mLabelColor;
    }

    /**
     * Provides access to the labels font.
     *
     * @return the labels font.
     */
    public DialogFont getLabelFont()
    {
        return mLabelFont;
    }

    /**
     * Provides access to the last paste position. This is tracked only for root
     * objects.
     *
     * @return the lastPastePosition.
     */
    public DialogUnitPoint getLastPastePosition()
    {
        return mLastPastePosition;
    }

    /**
     * Set the last paste position. This is tracked only for root objects.
     *
     * @param pLastPastePosition
     *            the lastPastePosition to set.
     */
    public void setLastPastePosition(DialogUnitPoint pLastPastePosition)
    {
        mLastPastePosition = pLastPastePosition;
    }

    /**
     * Implements the {@link Comparable} interface. Compares the positions of
     * the original objects in the model tree.
     *
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object pArgument)
    {
        // Only other entries can be compared; any other argument throws ClassCastException.
        ModelDesignerCopyPasteEntry listEntry = (ModelDesignerCopyPasteEntry) pArgument;
        // speed up processing by escaping if both are the same
        AbstractModelObject otherModel = listEntry.mOriginalObject;
        if (otherModel == this.mOriginalObject)
        {
            return 0;
        }

        // first check if "other object" is contained in "current object"
        AbstractModelObject otherChild = otherModel;
        AbstractModelObject otherParent = otherChild.getParent();

        // If the current object is an ancestor of the other, the other sorts first. Children
        // therefore always come before their containers.
        while (otherParent != null)
        {
            if (otherParent == this.mOriginalObject)
            {
                // other object is before current object in list (smaller index)
                // since other object is child of current object;
                // means: if other object is contained in current object the
                // index of other object is smaller than the index of current
                // object
                return -1;
            }
            otherChild = otherParent;
            otherParent = otherChild.getParent();
        }

        // next check if "current object" is contained in the "other
        // object"
        AbstractModelObject child = this.mOriginalObject;
        AbstractModelObject parent = this.mOriginalObject.getParent();

        // Otherwise climb the current object's ancestors. At each level, look for a branch of the
        // other object under the same parent and compare the two positions there.
        while (parent != null)
        {
            otherChild = otherModel;
            // The other object contains the current one, so the current one sorts after it.
            if (otherChild == parent)
            {
                // other object contains the current object
                return 1;
            }
            while (otherChild != null)
            {
                otherParent = otherChild.getParent();
                if (otherParent != null && otherParent == parent)
                {
                    // Only a container parent gives indexes. Any other common parent falls through
                    // and the climb continues.
                    if (parent instanceof ModelDialogContainerObject)
                    {
                        int idx1 = ((ModelDialogContainerObject) parent)
                                .indexOf(child);
                        int idx2 = ((ModelDialogContainerObject) parent)
                                .indexOf(otherChild);
                        // For example, the current branch at index 2 and the other at index 5 give
                        // -3, so the current one sorts first.
                        return idx1 - idx2;
                    }
                }
                // go up one level
                otherChild = otherParent;
                if (otherChild == null || otherChild.getParent() == null)
                {
                    break;
                }
            }
            child = parent;
            parent = child.getParent();
            if (parent == null)
            {
                break;
            }
        }
        // Objects without an ancestor relation or a common container compare as equal.
        return 0;
    }

    /**
     * Provides access to the orignal object's edited file.
     *
     * @return the file
     */
    public IFile getEditedFile()
    {
        // The file comes from the original object's provider, not from the clone.
        return mOriginalObject.getDialogFactoryProvider()
                .getEditedFile();
    }
}
