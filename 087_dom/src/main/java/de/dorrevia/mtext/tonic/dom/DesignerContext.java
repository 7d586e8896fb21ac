package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Context to provide special handling of selected elements in designer modes.
 */
public interface DesignerContext extends Context
{
    /**
     * returns true when a designer mode wants to write more readable XML. This means:
     * <ul>
     *     <li>only write classes and styles, if there value differs from default value</li>
     * </ul>
     * When a designer mode (e.g. when used in conjunction with Tonic Model Designer based
     * projects) always wants to write designer mode readable XML it has to implement a method
     * returning true for this method.
     * <b>Objects may be null</b> - then the global designer context must be used
     *
     * @param object the element to check
     * @return true if more readable XML is required
     */
    default boolean isDesignModeEnabled(Element object)
    {
        // default: nothing special - standard serialization
        return false;
    }

    /**
     * Gets an image metadata object to use as size when no image is available for rendering an image.
     * Used when model designer explicitely has to mark data elements when setting values.
     * @return the metadata or null to use defaults
     */
    default ImageMetadata getDataImagePlaceholderMetadata() { return null; }

    /**
     * Gets a page type to use in the layout (not moodl) as normal page type. Defined by
     * model templates and modifications to model.
     * This feature is for model related designer mode only.
     * @param section the start section of the page
     * @param sectionIndex for elements in the section >0 indexes of the elements in the section
     * @return the forced page type
     */
    default PageType getForcedPageType(Element section, int sectionIndex) { return null; }

    /**
     * Returns true when the passed element is not to be deleted (when deleting a part containing it).
     * @param element element to test
     * @return true if element is locked
     */
    default boolean isElementLocked(Element element) { return false; }

    /**
     * Returns a source track information object for the given element when available
     * @param element  the element
     * @return source track informmation
     */
    default SourceTrack getSourceTrack(Element element) { return null; }


    /**
     * When in a model translation overwrite elements only if the translated element is
     * different to the not translated element
     * @param element element of document part
     * @return true when not to overwrite element id translation is identicla to existing element
     */
    default boolean insideModelDesigner(Element element) { return false; }

    /**
     * Static helpers that look up the DesignerContext registered in the ContextRegistry.
     */
    class Util
    {
        private Util()
        {
        }

        /**
         * The element is passed through as given, so it may be null as the interface allows.
         */
        public static boolean isDesignModeEnabled(Element object)
        {
            // Without a registered DesignerContext, design mode counts as off and false is
            // returned.
            DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
            if (dmc != null)
            {
                return dmc.isDesignModeEnabled(object);
            }
            return false;
        }
    }

    /**
     * Set to true for not throwing exception when errors occur while performing operations.
     * Necessary for model related designer mode, because there possibly not all necessary values for an
     * operation may be available.
     * @return true when not to throw exceptions
     */
    default boolean isIgnoreErrors() { return false; }

    /**
     * Generation: When true generate all possible output documents for a document, even when for e.g.
     * email as output target only invisible elements are being sent.
     * @return true to generate all possible documents
     */
    default boolean needComputeAll() { return true; }

    /**
     * Returns true when the element or an element below shall not be modified by Designer.
     * Used together with sections to allow only limited modifications in Designer
     * @param element the element to test
     * @return true if the element is read only
     */
    default boolean isReadOnly(Element element) { return false; }

    /**
     * Returns true when the element is inside a model editing template.
     * Used before modification operations to elements to decide if operations should be applied to
     * model editing block or translation block.
     * @param element the element to test
     * @return true if the element is inside a model editing template
     */
    default boolean isInsideModelEditingTemplate(Element element) { return false; }

    /**
     * Defaults to true, so every output medium counts as requested unless a context narrows it.
     */
    default boolean isRequestedOutputTargetMedium(String medium) { return true; }

}
