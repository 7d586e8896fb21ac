/*
 * A paragraph's content in one language, held as a child of a Par and itself holding ParChild
 * elements. An outdated counter rises when the original changes and is reset when the translation
 * itself changes, so getOutdated reports whether the translation lags behind. The Builder sets the
 * language and attaches the instance to a Par parent. Undelete support rebuilds a deleted
 * translation with its language. Deleting a child records an operation whose undo and redo find
 * this translation again through the Par above it and the language.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

public class Translation extends
        AbstractElement<Par, ParChild, Translation>
        implements ParElement<Par, ParChild>, Undeletable<Translation>, ParChild<Par, ParChild>
{
    /**
     * DeleteChildOperation uses this language to find the translation again on undo and redo.
     */
    private Language mLanguage;

    /**
     * Number of original changes not yet matched by an edit of the translation; undo never takes
     * it below 0.
     */
    private int mOutdated;

    private static class UndeleteImpl extends AbstractVisitableParent.UndeleteImpl<Translation, Builder>
    {
        protected UndeleteImpl(Translation element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder starts without a parent, so addToParent attaches nothing here.
            return builder((Par)null);
        }

        @Override
        protected void initializeBuilder(Translation element, Builder builder)
        {
            // Only the language is carried over; the outdated count is not restored.
            builder.setLanguage(element.getLanguage());
        }
    }

    public static class Builder extends AbstractElement.Builder<Translation, Builder, Par>
    {
        protected Builder(Par parent)
        {
            super(parent);
        }

        public Builder setLanguage(Language language)
        {
            getBuiltInstance().mLanguage = language;
            return this;
        }

        /**
         * Attaches only when the parent is a Par; with a null parent, as from the undelete
         * builder, the instance stays detached.
         */
        @Override
        public void addToParent(Translation instance)
        {
            if(mParent instanceof Par)
            {
                instance.setParent(mParent);
            }
        }

        /**
         * parentIndex is ignored; only the parent reference is stored.
         */
        @Override
        public void setParent(Par parent, int parentIndex)
        {
            mParent = parent;
        }

        /**
         * Null or false clears the counter; true sets it to exactly 1, whatever count it had
         * before.
         */
        public void setOutdated(Boolean value)
        {
            getBuiltInstance().mOutdated = value != null && value ? 1 : 0;
        }

        @Override
        protected Translation createInstance() { return new Translation(mParent); }

        /**
         * Copies the language but not the outdated state.
         */
        @Override
        public Builder copyFrom(Translation instanceToCopy)
        {
            super.copyFrom(instanceToCopy);
            getBuiltInstance().mLanguage = instanceToCopy.mLanguage;
            return this;
        }

        @Override
        public Builder setElement(Translation element)
        {
            return super.setElement(element).setLanguage(element.getLanguage());
        }

    }

    public Translation(Par parent)
    {
        super(parent, new DefaultElementList());
    }

    public Language getLanguage()
    {
        return mLanguage;
    }

    @Override
    protected Operation insertChild(final TreePosition childPosition, ParChild childElement)
    {
        return super.insertChild(childPosition, childElement);
    }

    /**
     * Captures the child's tree position, its index and an undelete for it now, so the operation
     * can rebuild the child later. The cast requires every ParChild deleted here to be
     * Undeletable.
     */
    @Override
    protected Operation deleteChild(ParChild child)
    {
        TreePosition childPosition = new TreePosition(child);
        int index = getChildElementIndex(child);
        return new DeleteChildOperation(false, childPosition, index, mLanguage, ((Undeletable<ParChild>) child).createUndelete());
    }

    @Override
    public void addChild(ParChild element)
    {
        super.addChild(element);
    }

    @Override
    public Undelete<Translation> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Returns null rather than Boolean.FALSE when not outdated, so the attribute only ever carries
     * true.
     */
    @Attribute
    public Boolean getOutdated()
    {
        return mOutdated > 0 ? Boolean.TRUE : null;
    }

    /**
     * A change of the original, or its redo, adds one, and an undo removes one without going below
     * 0. Example: two changes then one undo leave 1, so the translation still reads as outdated.
     */
    public void notifyOriginalChanged(boolean isUndo)
    {
        if(isUndo)
        {
            if(mOutdated > 0)
            {
                mOutdated--;
            }
        }
        else
        {
            mOutdated++;
        }
    }

    /**
     * Editing the translation clears every pending change at once; undoing that edit does not
     * restore the count.
     */
    public void notifyTranslationChanged(boolean isUndo)
    {
        if(!isUndo)
        {
            mOutdated = 0; 
        }
    }

    /**
     * Visiting does nothing: traversal continues, and endVisit passes the incoming result through.
     */
    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentVisitorResult) throws DOMVisitorException
    {
        return currentVisitorResult;
    }

    public static Builder builder(Par parent)
    {
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(Par parent)
    {
        return builder(parent);
    }

    @Override
    public AbstractElement.Builder getBuilder(Par parent)
    {
        return builder(parent);
    }

    /**
     * Undoable removal of one child from the translation in a given language. The Par is reached
     * from the recorded child position by two parent steps, child to translation to Par. The
     * translation is then looked up by language rather than by position.
     */
    private static class DeleteChildOperation extends AbstractOperation
    {
        private final int mIndex;
        private final Language mLanguage;
        private final Undelete<ParChild> mUndelete;

        public DeleteChildOperation(boolean inverted, TreePosition childPosition, int index, Language language,
                                    Undelete<ParChild> undelete)
        {
            super(inverted, childPosition);
            mIndex = index;
            mLanguage = language;
            mUndelete = undelete;
        }

        @Override
        protected TreePosition doUndo(Element root) throws OperationFailedException
        {
            TreePosition parentTranslation = getPosition().getParent().getParent();
            Par par = (Par) parentTranslation.resolve(root);
            Translation translation = par.getTranslation(mLanguage);
            // Rebuilds the child from the undelete and reinserts it at its old index.
            ParChild child = mUndelete.create(root);
            translation.addChild(child, mIndex);
            return null;
        }

        @Override
        protected TreePosition doRedo(Element root) throws OperationFailedException
        {
            TreePosition parentTranslation = getPosition().getParent().getParent();
            Par par = (Par) parentTranslation.resolve(root);
            // Removes by index, so the translation must have the same child layout as when the
            // operation was recorded.
            par.getTranslation(mLanguage).removeChild(mIndex);
            return null;
        }

        @Override
        protected ElementChangedManagementType getElementChangedManagementType()
        {
            return ElementChangedManagementType.PARENT;
        }
    }


}
