/*
 * Defines the style for Note markers, covering the common group (additional CSS classes) and the
 * note group (numbering format, pattern, separator, tab and indents). Each getter reads its
 * property through the inherited getProperty by a constant key, and the nested Builder writes the
 * same keys, so one constant links each getter to its setter. The supported groups are recorded by
 * interface simple name in a static set, and both the static check and the instance check consult
 * that set.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NoteProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NotePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;

import java.util.HashSet;
import java.util.Set;

public class NoteStyle extends AbstractStyle<Note> implements CommonPropertyGroup, NotePropertyGroup {

    /**
     * Filled once in the static block with simple class names, so a lookup must pass exactly
     * "CommonPropertyGroup" or "NotePropertyGroup"; matching is case-sensitive and ignores the
     * package.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        PROPERTY_GROUPS.add(CommonPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(NotePropertyGroup.class.getSimpleName());
    }

    /**
     * The static form of isPropertyGroupSupported, for use without an instance; for example
     * "NotePropertyGroup" gives true and "StretchPropertyGroup" gives false.
     */
    public static boolean supportsPropertyGroup(String propertyGroupId) {
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    @Override
    public boolean isPropertyGroupSupported(String propertyGroupId) {
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    /**
     * Matches by instanceof, so subclasses of Note match too and a null element gives false.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Note;
    }

    /**
     * Both overrides only delegate to the base class; getVariants narrows the element type to
     * NoteStyleVariant.
     */
    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    @Override
    public Iterable<NoteStyleVariant> getVariants() {
        return super.getVariants();
    }

    // --- Group: Common ---

    @Override
    public String getAdditionalCssClasses() {
        // This is the only common-group property this style exposes.
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    // --- Group: Note ---

    @Override
    public NumberingFormat getNumberingFormat() {
        // Note-group getters, each reading its NoteProperties key.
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
     * Returns a new, empty NoteStyle; the constructor is private, so this method and the Builder
     * are where instances are made.
     */
    @Override
    protected NoteStyle createInstance() {
        return new NoteStyle();
    }

    public static class BuilderFactory extends AbstractStyle.BuilderFactory<NoteStyle, Builder, Note> {
        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * A single shared factory with no fields; builder() on it and the static builder() each return
     * a new Builder.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    private NoteStyle() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter stores its value under the key the matching getter reads and returns this so
     * calls chain; a null value is passed to setProperty unchanged.
     */
    public static class Builder extends AbstractStyle.Builder<NoteStyle, Builder, Note> {

        @Override
        protected NoteStyle createInstance() {
            return new NoteStyle();
        }

        // --- Group: Common ---

        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        // --- Group: Note ---

        public Builder setNumberingFormat(NumberingFormat value) {
            // The note-group setters match the note-group getters one to one.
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
