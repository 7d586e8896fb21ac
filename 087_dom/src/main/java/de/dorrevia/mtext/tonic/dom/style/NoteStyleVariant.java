/*
 * Defines a variant of NoteStyle that is bound to a parent style and carries only the note-group
 * properties: numbering format, pattern, separator, tab, first-line indent and indent. Unlike
 * NoteStyle it does not implement CommonPropertyGroup, so additional CSS classes can be neither
 * read nor set on a variant. Values are read with the inherited getProperty and written by the
 * nested Builder under the same NoteProperties keys that NoteStyle uses.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NoteProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NotePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;

/**
 * The getters use the same keys as NoteStyle's note-group getters, so a variant and its parent
 * refer to the same properties.
 */
public class NoteStyleVariant extends AbstractStyleVariant<Note, NoteStyle> implements NotePropertyGroup {

    // --- Group: Note ---

    @Override
    public NumberingFormat getNumberingFormat() {
        return getProperty(NoteProperties.NUMBERING_FORMAT);
    }

    @Override
    public NumberingPattern getNumberingPattern() {
        return getProperty(NoteProperties.NUMBERING_PATTERN);
    }

    @Override
    public SeparatorType getSeparator() {
        return getProperty(NoteProperties.SEPARATOR);
    }

    @Override
    public Tab getTab() {
        return getProperty(NoteProperties.TAB);
    }

    @Override
    public UnitValue getFirstLineIndent() {
        return getProperty(NoteProperties.FIRST_LINE_INDENT);
    }

    @Override
    public UnitValue getIndent() {
        return getProperty(NoteProperties.INDENT);
    }

    /**
     * Returns a new, empty variant; because the constructor is private, this method and the
     * Builder's createInstance are where instances are made.
     */
    @Override
    protected NoteStyleVariant createInstance() {
        return new NoteStyleVariant();
    }

    /**
     * Lets generic code get a Builder for a given parent without naming this class.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<NoteStyleVariant, Builder, Note, NoteStyle> {
        @Override
        public Builder builder(NoteStyle parent) {
            return new Builder(parent);
        }
    }

    /**
     * A single shared factory that holds no fields.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    private NoteStyleVariant() {
    }

    /**
     * Does the same as FACTORY.builder(parent); each call gives a new Builder bound to the given
     * parent.
     */
    public static Builder builder(NoteStyle parent) {
        return new Builder(parent);
    }


    public static class Builder extends AbstractStyleVariant.Builder<NoteStyleVariant, Builder, Note, NoteStyle> {

        /**
         * Package-private, so outside the package builders come only from builder(parent) or
         * FACTORY; the parent is passed to the base builder as given.
         */
        Builder(NoteStyle parent) {
            super(parent);
        }

        @Override
        protected NoteStyleVariant createInstance() {
            return new NoteStyleVariant();
        }

        // --- Group: Note ---

        public Builder setNumberingFormat(NumberingFormat value) {
            // Each setter writes the NoteProperties key that matches its getter and returns this
            // so calls chain; a null value reaches setProperty as given.
            getBuiltInstance().setProperty(NoteProperties.NUMBERING_FORMAT, value);
            return this;
        }

        public Builder setNumberingPattern(NumberingPattern value) {
            getBuiltInstance().setProperty(NoteProperties.NUMBERING_PATTERN, value);
            return this;
        }

        public Builder setSeparator(SeparatorType value) {
            getBuiltInstance().setProperty(NoteProperties.SEPARATOR, value);
            return this;
        }

        public Builder setTab(Tab value) {
            getBuiltInstance().setProperty(NoteProperties.TAB, value);
            return this;
        }

        public Builder setFirstLineIndent(UnitValue value) {
            getBuiltInstance().setProperty(NoteProperties.FIRST_LINE_INDENT, value);
            return this;
        }

        public Builder setIndent(UnitValue value) {
            getBuiltInstance().setProperty(NoteProperties.INDENT, value);
            return this;
        }
    }
}
