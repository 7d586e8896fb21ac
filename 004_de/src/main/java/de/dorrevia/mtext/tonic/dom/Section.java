/*
 * Models a section with a title and optional footnote and endnote containers, which are held in
 * fields rather than in the regular child list. The builder moves a supplied container out of the
 * children into the field. getChildElementIndex and resolveChildElement map the containers to the
 * pseudo-indices -2 and -3, so tree positions can address them. Resolving such an index falls back
 * to an empty default container that is built lazily. Setters and container insertion return
 * Operation objects instead of changing the section directly. UndeleteImpl rebuilds a deleted
 * section, carrying its containers over.
 */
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

public class Section extends AbstractSection<SectionChild, Section, SectionStyle> {
    /**
     * Recreates a deleted section through a new Builder, copying the base section state plus any
     * note containers.
     */
    private static class UndeleteImpl extends AbstractSection.AbstractSectionUndeleteImpl<Section, Builder> {
        protected UndeleteImpl(Section element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            return new Builder(null);
        }

        @Override
        protected void initializeBuilder(final Section element, final Builder builder) {
            super.initializeBuilder(element, builder);
            // Only non-null containers are passed on, because the builder setters also remove the
            // container from the children list.
            if (element.getFootnoteContainer() != null) {
                builder.setFootnoteContainer(element.getFootnoteContainer());
            }
            if (element.getEndnoteContainer() != null) {
                builder.setEndnoteContainer(element.getEndnoteContainer());
            }
        }
    }

    /**
     * Assigns the field directly; it is used by SetPropertyOperation to apply and revert a change,
     * and is identified by the property name.
     */
    private static class FootnoteContainerPropertySetter implements AbstractElement.PropertySetter<Section, FootnoteContainer> {
        @Override
        public void setProperty(Section element, FootnoteContainer value) {
            element.mFootnoteContainer = value;
        }

        @Override
        public String getPropertyName() {
            return "Section.FootnoteContainer";
        }
    }

    private static class EndnoteContainerPropertySetter implements AbstractElement.PropertySetter<Section, EndnoteContainer> {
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
     * The constructor is private; instances come from builder, getBuilder or createCopyBuilder.
     */
    public static class Builder extends AbstractSection.Builder<Section, Builder> {
        private Builder(DocumentElement parent) {
            super(parent);
        }

        @Override
        protected Section createInstance() {
            // The cast relies on the builder's parent being a DocumentElement, which the Builder
            // constructor enforces.
            return new Section((DocumentElement) mParent);
        }

        @Override
        protected void initialize(Section builtInstance) {
            super.initialize(builtInstance);
        }

        public void setEndnoteContainer(EndnoteContainer container) {
            // The container is stored in the field and then removed from the children, so it is
            // held only as a note container and not also as a regular child.
            getBuiltInstance().mEndnoteContainer = container;
            ((DefaultElementList) getBuiltInstance().getChildren()).remove(container);
        }

        public void setFootnoteContainer(FootnoteContainer container) {
            // Same as setEndnoteContainer: the field takes the container and the children list
            // drops it. The cast assumes the children list is a DefaultElementList.
            getBuiltInstance().mFootnoteContainer = container;
            ((DefaultElementList) getBuiltInstance().getChildren()).remove(container);
        }

        public Builder setTitle(Localizable title) {
            getBuiltInstance().mTitle = title;
            return this;
        }
    }

    /** The section title */
    protected Localizable mTitle;
    /**
     * Pseudo-indices returned for the note containers and mapped back by resolveChildElement.
     */
    private static final int FOOTNOTEINDEX = -2;
    private static final int ENDNOTEINDEX = -3;
    /** The container carrying footnotes. */
    private FootnoteContainer mFootnoteContainer;

    /**
     * Lazily built fallback that is never written to mFootnoteContainer, so getFootnoteContainer
     * still returns null while only this default exists.
     */
    private FootnoteContainer mDefaultFootnoteContainer;

    /** The container carrying endnotes. */
    private EndnoteContainer mEndnoteContainer;

    /**
     * Endnote counterpart of mDefaultFootnoteContainer, built on first use and kept apart from
     * mEndnoteContainer.
     */
    private EndnoteContainer mDefaultEndnoteContainer;

    protected Section(final DocumentElement parent) {
        super(parent);
    }

    public DOMVisitorResult doStartVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException {
        return visitor.visitSectionStart(this, userData);
    }

    public DOMVisitorResult doEndVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitSectionEnd(this, currentResult);
    }

    protected SectionStyle createEmptyStyle() {
        return SectionStyle.builder().setElement(this).build();
    }

    public Class<SectionStyle> getStyleType() {
        return SectionStyle.class;
    }

    /**
     * Gets the container carrying the footnotes. Null is a valid result, if the section contains no footnotes.
     *
     * @return a container object
     */
    public FootnoteContainer getFootnoteContainer() {
        return mFootnoteContainer;
    }

    /**
     * Gets the container carrying the footnotes.
     * If none is set, an empty default footnote container is created once and returned.
     *
     * @return a container object
     */
    public FootnoteContainer getFootnoteContainerOrDefault() {
        if (mFootnoteContainer != null) {
            return mFootnoteContainer;
        } else {
            // On the first call with no container set, a default is built and cached, and later
            // calls return the same object. Once a real container is assigned, that container is
            // returned instead.
            if (mDefaultFootnoteContainer == null) {
                mDefaultFootnoteContainer = FootnoteContainer.builder(this).build();
            }
            return mDefaultFootnoteContainer;
        }
    }

    /**
     * Gets the container carrying the endnotes. Null is a valid result, if the section contains no endnotes.
     *
     * @return a container object
     */
    public EndnoteContainer getEndnoteContainer() {
        return mEndnoteContainer;
    }

    /**
     * Gets the container carrying the endnotes.
     * If none is set, an empty default endnote container is created once and returned.
     *
     * @return a container object
     */
    public EndnoteContainer getEndnoteContainerOrDefault() {
        if (mEndnoteContainer != null) {
            return mEndnoteContainer;
        } else {
            // Same caching as the footnote case: a single default endnote container is built and
            // reused until a real one is set.
            if (mDefaultEndnoteContainer == null) {
                mDefaultEndnoteContainer = EndnoteContainer.builder(this).build();
            }
            return mDefaultEndnoteContainer;
        }
    }

    public int getChildElementIndex(final Element child) {
        // Containers are recognised by type alone, so any FootnoteContainer yields -2 and any
        // EndnoteContainer yields -3, whether or not it is the one held by this section.
        if (child instanceof FootnoteContainer) {
            return FOOTNOTEINDEX;
        } else if (child instanceof EndnoteContainer) {
            return ENDNOTEINDEX;
        } else {
            return super.getChildElementIndex(child);
        }
    }

    public Element resolveChildElement(final int index) {
        // Resolving a pseudo-index never returns null, because the lookup falls back to the
        // default containers.
        if (index == FOOTNOTEINDEX) {
            return getFootnoteContainerOrDefault();
        } else if (index == ENDNOTEINDEX) {
            return getEndnoteContainerOrDefault();
        } else {
            return super.resolveChildElement(index);
        }
    }

    public Operation setFootnoteContainer(FootnoteContainer container) {
        // Returns an operation that records the old and new container; the field changes only when
        // that operation is run.
        return new AbstractElement.SetPropertyOperation<Section, FootnoteContainer>(new TreePosition(this), mFootnoteContainer, container, new FootnoteContainerPropertySetter());
    }

    public Operation setEndnoteContainer(EndnoteContainer container) {
        return new AbstractElement.SetPropertyOperation<Section, EndnoteContainer>(new TreePosition(this), mEndnoteContainer, container, new EndnoteContainerPropertySetter());
    }

    public Operation insertNoteContainer(TreePosition treePosition, INoteContainer noteContainer) {
        // Insertion and removal share one operation class. Removal is the same operation with the
        // inverted flag passed to AbstractOperation.
        return new InsertNoteContainerOperation(false, treePosition, noteContainer);
    }

    public Operation removeNoteContainer(TreePosition treePosition, INoteContainer noteContainer) {
        return new InsertNoteContainerOperation(true, treePosition, noteContainer);
    }

    /**
     * An inner class, so its undo and redo steps write the enclosing section's container fields.
     * doRedo attaches the container to the element at the position and doUndo detaches it.
     */
    public class InsertNoteContainerOperation extends AbstractOperation implements Operation {
        private INoteContainer mNoteContainer;

        protected InsertNoteContainerOperation(boolean inverted, TreePosition position, INoteContainer container) {
            super(inverted, position);
            mNoteContainer = container;
        }

        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // first reset style overrides of children
            final List<Note> notes = ElementFinder.getNotes(mNoteContainer);
            // Style overrides on the notes' children are reset before the container loses its
            // parent.
            for (Note note : notes) {
                note.resetChildElementStyleProperties();
            }
            // now detach note container from section
            ((AbstractContainer) mNoteContainer).reparent(null);
            // Any container that is not a FootnoteContainer is treated as the endnote container.
            if (mNoteContainer instanceof FootnoteContainer) {
                Section.this.mFootnoteContainer = null;
            } else {
                Section.this.mEndnoteContainer = null;
            }
            return getPosition();
        }

        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // reparent note container to section
            ((AbstractContainer) mNoteContainer).reparent(getPosition().resolve(dom));
            if (mNoteContainer instanceof FootnoteContainer) {
                Section.this.mFootnoteContainer = (FootnoteContainer) mNoteContainer;
            } else {
                // The cast assumes the only other kind of container is an EndnoteContainer.
                Section.this.mEndnoteContainer = (EndnoteContainer) mNoteContainer;
            }
            // now reset style overrides of children
            final List<Note> notes = ElementFinder.getNotes(mNoteContainer);
            for (Note note : notes) {
                note.resetChildElementStyleProperties();
            }
            // Redo reports the container's position, while undo reports the operation's own
            // position.
            return new TreePosition((AbstractContainer) mNoteContainer);
        }
    }

    @Override
    public Builder getBuilder(final DocumentElement parent) {
        return builder(parent);
    }

    /**
     * Gets a builder for {@link Section}
     *
     * @param parent the element to which this element shall be added to
     * @return a builder
     */
    public static Builder builder(final DocumentElement parent) {
        return new Builder(parent);
    }

    @Override
    public Undelete<Section> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    @Override
    protected Builder createCopyBuilder(final DocumentElement parent) {
        return builder(parent);
    }

    public Localizable getTitle() {
        return mTitle;
    }

    public Operation setTitle(final Localizable title) {
        // Uses the inherited setProperty, which returns an operation built from the old value, the
        // new value and TITLE_SETTER.
        return setProperty(mTitle, title, TITLE_SETTER);
    }

    /**
     * Property name for {@link #getTitle()}.
     */
    public static final String TITLE_PROPERTY = "Section.Title";
    /**
     * A single stateless setter shared by all sections for the title property.
     */
    private static final AbstractElement.PropertySetter TITLE_SETTER = new AbstractElement.PropertySetter<Section, Localizable>() {
        @Override
        public void setProperty(final Section element, final Localizable value) {
            element.mTitle = value;
        }

        @Override
        public String getPropertyName() {
            return TITLE_PROPERTY;
        }
    };
}
