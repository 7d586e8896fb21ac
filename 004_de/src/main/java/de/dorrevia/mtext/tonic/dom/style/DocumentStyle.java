package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Style properties of a {@link Document}.
 */
public class DocumentStyle extends AbstractStyle<Document> implements CommonPropertyGroup {

    /**
     * Instances of {@link Builder} are used to create / manipulate instances of type {@link DocumentStyle}. Attribute
     * value setters of the builder are used to replace the current value of a property.
     */
    public static class Builder
            extends AbstractStyle.Builder<DocumentStyle, DocumentStyle.Builder, Document> {

        @Override
        protected DocumentStyle createInstance() {
            return new DocumentStyle();
        }

        /**
         * Sets the value of the property <code>additionalCssClasses</code> to the specified value.
         *
         * @param value the additional css classes
         * @return the builder instance (for fluent interface)
         */
        public DocumentStyle.Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

    }

    //-----------------------------------------------------------------------
    // static methods for property group handling
    //-----------------------------------------------------------------------
    private static final Set<String> PROPERTY_GROUPS;

    static {
        // Only the common group is registered. Lookups compare the exact id string, so any other
        // group, or the same name in different case, is reported as unsupported.
        PROPERTY_GROUPS = new HashSet<>();
        PROPERTY_GROUPS.add("CommonPropertyGroup");
    }

    /**
     * See {@link #isPropertyGroupSupported(String)}. Static convenience method.
     *
     * @param groupId the id of the property group, not null
     * @return true if the property group is supported
     */
    public static boolean supportsPropertyGroup(String groupId) {
        // Uses the same set as isPropertyGroupSupported, so the static and instance answers always
        // agree.
        return PROPERTY_GROUPS.contains(groupId);
    }

    //-----------------------------------------------------------------------

    /**
     * Returns true if this style instance supports the style property group with the specified name.
     *
     * @param groupId the id of the property group, not null
     * @return true if the property group is supported by this style instance
     */
    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    //-----------------------------------------------------------------------

    /**
     * Returns true if this style supports the specified content element, meaning that the style may be used for
     * the content element.
     *
     * @param contentElement the element to check, not null
     * @return true if styling is supported for the given element
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        // Only Document instances qualify. A null argument yields false, because instanceof is
        // false for null.
        return contentElement instanceof Document;
    }

    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        // Overrides only to delegate, so the behaviour is exactly that of AbstractStyle.
        return super.getChildElementsStyles();
    }

    @Override
    public String getAdditionalCssClasses() {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }


    @Override
    protected DocumentStyle createInstance() {
        return new DocumentStyle();
    }

    public static class BuilderFactory
            extends AbstractStyle.BuilderFactory<DocumentStyle, DocumentStyle.Builder, Document> {
        @Override
        public DocumentStyle.Builder builder() {
            return new DocumentStyle.Builder();
        }
    }

    public static final DocumentStyle.BuilderFactory FACTORY = new DocumentStyle.BuilderFactory();

    public static DocumentStyle.Builder builder() {
        // The fully qualified name refers to the same nested Builder that FACTORY creates.
        return new de.dorrevia.mtext.tonic.dom.style.DocumentStyle.Builder();
    }

    /**
     * Private, so instances come only from createInstance.
     */
    private DocumentStyle() {
        // intentionally empty
    }
}
