/*
 * Models a note's content as a container whose type, footnote by default or endnote, decides where
 * it inherits its style from. getSection walks up the parent chain to the nearest Section.
 * getNoteContainer then asks that section for its footnote or endnote container, which serves as
 * both parent style element and parent style content element. Changing the type goes through an
 * Operation whose setter also resets child element style properties. Undo rebuilds the note
 * through the shared non-leaf undelete logic, with the type added on top.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

/**
 * <p>A note within a text. The note text is stored in a text flow within a container
 * (the footnote or endnote container of the section).</p>
 */
public class Note
    extends AbstractContainer<Note, NoteStyle, AbstractContainer<?, ?, ?>>
    implements ContainerChild<ContainerParent, ContainerChild<?, ?>>{

    private NoteType mType = NoteType.FOOTNOTE;

    protected Note(ContainerParent parent) {
        super(parent);
    }

    @Attribute
    public NoteType getType(){
        return mType;
    }

    /**
     * Nothing changes here; the returned operation carries the note's tree position and the old
     * and new type, and applying it runs NoteTypePropertySetter. A null newType is passed on as
     * is, whereas Builder.setType ignores null.
     */
    public Operation setType(NoteType newType){
        return new AbstractElement.SetPropertyOperation<Note, NoteType>(new TreePosition(this),
                mType, newType, new NoteTypePropertySetter());
    }

    public static Note.Builder builder(ContainerParent parent){
        return new Note.Builder(parent);
    }

    @Override
    public AbstractElement<?> getParentStyleElement() {
        return getNoteContainer();
    }

    @Override
    public AbstractContainer<?,?,?> getParentStyleContentElement() {
        return getNoteContainer();
    }

    /**
     * Returns null when the note has no enclosing section or its type is neither FOOTNOTE nor
     * ENDNOTE; otherwise the section's OrDefault accessor supplies the container.
     */
    public AbstractContainer<?,?,?> getNoteContainer(){
        Section section = getSection();
        AbstractContainer<?,?,?> result = null;
        if(section != null){
            switch(getType()){
            case FOOTNOTE:
                result = section.getFootnoteContainerOrDefault();
                break;
            case ENDNOTE:
                result = section.getEndnoteContainerOrDefault();
                break;
            default:
                break;
            }
        }

        return result;
    }

    /**
     * Starts at the parent, not at the note itself, and returns the nearest Section ancestor, or
     * null once the root is passed without finding one.
     */
    public Section getSection(){
        Element parent = this.getParent();

        while(parent != null){
            if(parent instanceof Section){
                return (Section)parent;
            }
            else{
                parent = parent.getParent();
            }
        }

        return null;
    }

    @Override
    public Note.Builder getBuilder(ContainerParent parent) {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, @SuppressWarnings("rawtypes") Map userData)
            throws DOMVisitorException {
        return visitor.visitNoteStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        return visitor.visitNoteEnd(this, currentResult);
    }

    @Override
    public Undelete<Note> createUndelete() {
        // The current parent is captured so the restored note can be built for it.
        return new UndeleteImpl(this, (ContainerParent) getParent());
    }

    private static class UndeleteImpl
    extends
    NonLeafContentElement.NonLeafContentElementUndeleteImpl<Note, Note.Builder>{
        protected UndeleteImpl(Note element, ContainerParent parent) {
            super(element, parent);
        }

        @Override
        protected Note.Builder createBuilder() {
            return Note.builder(null);
        }

        @Override
        protected void initializeBuilder(Note element,
                Note.Builder builder) {
            super.initializeBuilder(element, builder);

            // The base builder setup does not carry the note type, so it is set after that setup.
            builder.setType(element.getType());
        }
    }

    private static class NoteTypePropertySetter
    implements AbstractElement.PropertySetter<Note, NoteType> {
        @Override
        public void setProperty(Note element, NoteType value) {
            element.mType = value;
            // The parent style source depends on the type through getNoteContainer, so child
            // styles resolved against the old container must be recomputed.
            element.resetChildElementStyleProperties();
        }

        @Override
        public String getPropertyName() {
            return NOTE_TYPE_PROPERTY;
        }
    }

    private static final String NOTE_TYPE_PROPERTY = "Note.NoteType";

    @Override
    public Class<NoteStyle> getStyleType() {
        return NoteStyle.class;
    }

    @Override
    protected NoteStyle createEmptyStyle() {
        return NoteStyle.builder().setElement(this).build();
    }

    @Override
    protected Note.Builder createCopyBuilder(ContainerParent parent) {
        return builder(parent);
    }

    public static class Builder extends AbstractContainer.Builder<Note, Note.Builder>{

        protected Builder(ContainerParent parent) {
            super(parent);
        }

        @Override
        public Builder setElement(Note element) {
            // Also takes over the element's id, so a builder wrapping an existing note keeps its
            // identity.
            return super.setElement(element).setId(element.mId);
        }

        public Builder setType(NoteType type) {
            // Null is ignored, leaving FOOTNOTE or the previously set type in place.
            if(type != null){
                getBuiltInstance().mType = type;
            }

            return this;
        }

        @Override
        public Builder copyFrom(Note instanceToCopy) {
            super.copyFrom(instanceToCopy);

            setType(instanceToCopy.getType());

            return this;
        }

        @Override
        protected Note createInstance() {
            return new Note((ContainerParent) mParent);
        }
    }

}
