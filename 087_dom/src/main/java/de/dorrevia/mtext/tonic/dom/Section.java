package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;
import java.util.Map;

/**
 * The Section element is used to logically divide a document into sections.
 *
 *
 */
public class Section extends AbstractSection<SectionChild, Section, SectionStyle> {
    /**
     * The Title of the Section in a default Language.
     */
    protected Localizable mTitle;

    // special indices for the getChildElementIndex and resolveChildElement methods
    private static final int FOOTNOTEINDEX = -2;
    /**
     * These special indices stand for the note containers, which are held in fields and not in the
     * child list. resolveChildElement checks for them before delegating.
     */
    private static final int ENDNOTEINDEX = -3;

    /**
     * Explicitly set containers. When these are null, the getters ending in OrDefault fall back to
     * the default fields below.
     */
    private FootnoteContainer mFootnoteContainer;
    /**
     * Built lazily and then reused, so every note gets the same parent. It is never copied into
     * mFootnoteContainer, so getFootnoteContainer still returns null.
     */
    private FootnoteContainer mDefaultFootnoteContainer;
    private EndnoteContainer mEndnoteContainer;
    private EndnoteContainer mDefaultEndnoteContainer;

    /// PropertyIDs
    public static final String TITLE_PROPERTY = "Section.Title";

    /**
     * Creates a section with the given parent.
     *
     * @param parent The Document element
     */
    protected Section(DocumentElement parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitSectionStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitSectionEnd(this, currentResult);
    }

    @Override
    protected SectionStyle createEmptyStyle() {
        return SectionStyle.builder().setElement(this).build();
    }

    @Override
    public Class<SectionStyle> getStyleType() {
        return SectionStyle.class;
    }


    /**
     * Get the FootnoteContainer of the section, if one has been explicitly set, null otherwise
     *
     * @return Footnote container of the section, if any
     */
    public FootnoteContainer getFootnoteContainer() {
        return mFootnoteContainer;
    }

    /**
     * Get the FootnoteContainer of the section. If the container is null, then
     * a default container, which is not part of the tree is created and returned.
     * This is being used as the parent for all footnotes so that all notes can
     * be properly visited (which is important for the style service).
     *
     * @return Footnote container of the section, which might be a temporary default container
     */
    public FootnoteContainer getFootnoteContainerOrDefault() {
        if(mFootnoteContainer != null) {
            return mFootnoteContainer;
        }

        if(mDefaultFootnoteContainer == null) {
            // The default container has this section as its parent but is not added to the child
            // list.
            mDefaultFootnoteContainer = FootnoteContainer.builder(this).build();
        }
        return mDefaultFootnoteContainer;
    }

    /**
     * Get the EndnoteContainer of the section, if one has been explicitly set, null otherewise
     *
     * @return Endnote container of the section, if any
     */
    public EndnoteContainer getEndnoteContainer() {
        return mEndnoteContainer;
    }

    /**
     * Get the EndnoteContainer of the section. If the container is null, then
     * a default container, which is not part of the tree is created and returned.
     * This is being used as the parent for all endnotes so that all notes can
     * be properly visited (which is important for the style service).
     *
     * @return Endnote container of the section, which might be a temporary default container
     */
    public EndnoteContainer getEndnoteContainerOrDefault() {
        if(mEndnoteContainer != null) {
            return mEndnoteContainer;
        }

        if(mDefaultEndnoteContainer == null) {
            mDefaultEndnoteContainer = EndnoteContainer.builder(this).build();
        }
        return mDefaultEndnoteContainer;
    }


    /**
     * We have to care about the special indices for the notes containers, since they are not part of the content
     * elements tree
     * @param child Child of the section for which we search the index
     * @return Index of the child, which might be a special index
     */
    public int getChildElementIndex(Element child) {
        // The base lookup searches the child list, which never holds the note containers, so they
        // are answered with the special indices.
        if(child instanceof FootnoteContainer) {
            return FOOTNOTEINDEX;
        } else if(child instanceof EndnoteContainer) {
            return ENDNOTEINDEX;
        } else {
            return super.getChildElementIndex(child);
        }
    }

    public Element resolveChildElement(int index) {
        if(index == FOOTNOTEINDEX) {
            // Resolving the special index yields the default container when none is set. This
            // keeps index and resolve symmetric for notes parented to a default container.
            return getFootnoteContainerOrDefault();
        } else if(index == ENDNOTEINDEX) {
            return getEndnoteContainerOrDefault();
        } else {
            return super.resolveChildElement(index);
        }
    }


    /**
     * Set the footnote container when undeleting also a note container
     *
     * @param container FootnoteContainer
     * @return Operation
     */
    public Operation setFootnoteContainer(FootnoteContainer container) {
        // The current container becomes the operation's original value, which is what undo
        // restores. The field itself is changed only through the property setter.
        return new SetPropertyOperation<Section, FootnoteContainer>(new TreePosition(this), mFootnoteContainer, container,
                new FootnoteContainerPropertySetter());
    }

    /**
     * Property setter for the footnote container property
     */
    private static class FootnoteContainerPropertySetter implements PropertySetter<Section, FootnoteContainer> {
        @Override
        public void setProperty(Section element, FootnoteContainer value) {
            element.mFootnoteContainer = value;
        }

        @Override
        public String getPropertyName() {
            return "Section.FootnoteContainer";
        }
    }

    /**
     * Set the endnote container when undeleting also an endnote container
     *
     * @param container EndnoteContainer
     * @return Operation
     */
    public Operation setEndnoteContainer(EndnoteContainer container) {
        return new SetPropertyOperation<Section, EndnoteContainer>(new TreePosition(this), mEndnoteContainer, container,
                new EndnoteContainerPropertySetter());
    }

    /**
     * Property setter for the endnote container property
     */
    private static class EndnoteContainerPropertySetter implements PropertySetter<Section, EndnoteContainer> {
        @Override
        public void setProperty(Section element, EndnoteContainer value) {
            element.mEndnoteContainer = value;
        }

        @Override
        public String getPropertyName() {
            return "Section.EndnoteContainer";
        }
    }


    /**
     * Insert noteContainer (FootnoteContainer or EndnoteContainer)
     * into Section.
     *
     * @param treePosition tree position of the section
     * @param noteContainer  FootnoteContainer or EndnoteContainer
     * @return operation
     */
    public Operation insertNoteContainer(TreePosition treePosition, INoteContainer noteContainer) {
        return new InsertNoteContainerOperation(false, treePosition, noteContainer);
    }

    /**
     * Remove noteContainer (FootnoteContainer or EndnoteContainer)
     * from Section.
     *
     * @param treePosition tree position of the section
     *  @param noteContainer  FootnoteContainer or EndnoteContainer
     * @return operation
     */
    public Operation removeNoteContainer(TreePosition treePosition, INoteContainer noteContainer) {
        // Removal reuses the insert operation with inverted set to true.
        return new InsertNoteContainerOperation(true, treePosition, noteContainer);
    }

    /**
     * This is an inner class, so undo and redo write the fields of the Section that created it,
     * not those of an element resolved from the DOM.
     */
    public class InsertNoteContainerOperation extends AbstractOperation implements Operation {

        private INoteContainer mNoteContainer;

        protected InsertNoteContainerOperation(boolean inverted, TreePosition position, INoteContainer container) {
            super(inverted, position);
            mNoteContainer = container;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {

            // Note styles are reset while the container is still attached, before it is detached
            // from the section.
            List<Note> notes = ElementFinder.getNotes(mNoteContainer);
            for(Note note: notes) {
                // Reset all the styles that have been applied to the notes
                    note.resetChildElementStyleProperties();
            }

            ((AbstractContainer)mNoteContainer).reparent(null);
            // Anything that is not a FootnoteContainer is treated as an endnote container.
            if(mNoteContainer instanceof FootnoteContainer) {
                mFootnoteContainer = null;
            } else {
                mEndnoteContainer = null;
            }
            return getPosition();
        }

        /**
         * The container is reattached to the element at the stored position first, then stored in
         * the field, and only then are the note styles reset.
         */
        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            ((AbstractContainer)mNoteContainer).reparent(getPosition().resolve(dom));

            if(mNoteContainer instanceof FootnoteContainer) {
                mFootnoteContainer = (FootnoteContainer) mNoteContainer;
            } else {
                mEndnoteContainer = (EndnoteContainer) mNoteContainer;
            }

            // Reset the styles of all notes inside the reinserted container
            List<Note> notes = ElementFinder.getNotes(mNoteContainer);
            for(Note note: notes) {
                    note.resetChildElementStyleProperties();
            }

            // Redo reports the position of the container itself, not of the section.
            return new TreePosition((AbstractContainer)mNoteContainer);
        }
    }

    public Builder getBuilder(DocumentElement parent) {
        return builder(parent);
    }

    public static Builder builder(DocumentElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends AbstractSection.Builder<Section, Builder> {

        private Builder(DocumentElement parent) {
            super(parent);
        }

        @Override
        protected Section createInstance() {
            return new Section(mParent);
        }

        @Override
        protected void initialize(Section builtInstance) {
            super.initialize(builtInstance);
        }

        public void setEndnoteContainer(EndnoteContainer container) {
            // The container is kept in the field and taken out of the child list, so that it is
            // reached only through the special indices. This relies on the child list being a
            // DefaultElementList.
            getBuiltInstance().mEndnoteContainer = container;
            // Remove the container from the children list and access the internal children directly
            ((DefaultElementList) getBuiltInstance().getChildren()).remove(container);
        }

        public void setFootnoteContainer(FootnoteContainer container) {
            getBuiltInstance().mFootnoteContainer = container;
            // Remove the container from the children list and access the internal children directly
            ((DefaultElementList) getBuiltInstance().getChildren()).remove(container);
        }

        public Builder setTitle(Localizable title) {
            getBuiltInstance().mTitle = title;
            return this;
        }
    }

    @Override
    public Undelete<Section> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends AbstractSection.AbstractSectionUndeleteImpl<Section, Builder> {
        protected UndeleteImpl(Section element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            return Section.builder(null);
        }

        protected void initializeBuilder(Section element, Builder builder) {
            super.initializeBuilder(element, builder);
            builder.setTitle(element.getTitle());

            // Only explicitly set containers are carried into the rebuilt section. Default
            // containers are created again on demand.
            if(element.getFootnoteContainer() != null) {
                builder.setFootnoteContainer(element.getFootnoteContainer());
            }
            if(element.getEndnoteContainer() != null) {
                builder.setEndnoteContainer(element.getEndnoteContainer());
            }
        }
    }

    @Override
    protected Builder createCopyBuilder(DocumentElement parent) {
        return builder(parent);
    }

    /**
     * Get the Title of a Section.
     * The title is used to refer to a specific section, which is important for references.
     *
     * @return Localizable object with the title of a section.
     */
    public Localizable getTitle() {
        return mTitle;
    }

    /**
     * Operation to set the Title of a Section.
     *
     * @param title New Title of a Section.
     * @return Operation object so that set title operation can be undone.
     */
    public Operation setTitle(Localizable title) {
        // The title changes only when the returned operation is applied; the old title is kept for
        // undo.
        return setProperty(mTitle, title, TITLE_SETTER);
    }

    /**
     * Helper object to set the title property. Defines how the setProperty method sets the title.
     */
    private final static PropertySetter TITLE_SETTER = new PropertySetter<Section, Localizable>() {
        /**
         * Ordinary setter method that sets the title of a section.
         *
         * @param element Section element.
         * @param value   New title of a Section.
         */
        public void setProperty(Section element, Localizable value) {
            element.mTitle = value;
        }

        public String getPropertyName() {
            return TITLE_PROPERTY;
        }
    };
}
