/*
 * Turns the configuration XML into an EraserConfiguration: parse builds or takes the DOM document,
 * finds the first erasers element and reads each eraser element beneath it, from its attributes,
 * into an EraserDefinition. Definitions that fail to parse are logged and dropped, unnamed ones
 * get a generated name, and each filter is narrowed to exclude working-copy documents unless it
 * already tests that field. The document and the naming counter are kept in fields, so a second
 * parse on the same instance reuses the first document, ignores its new source and continues the
 * numbering.
 */
package de.dorrevia.mtext.eraser.core;

import de.dorrevia.extension.ExtensionConfigurationParser;
import de.dorrevia.mtext.api.AndFilter;
import de.dorrevia.mtext.api.BooleanFilter;
import de.dorrevia.mtext.api.CombinedFilter;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterParseException;
import de.dorrevia.mtext.api.SimpleFilter;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An instance of this class parses the eraser definitions of the configuration document.
 */
public class EraserConfigurationParser extends ExtensionConfigurationParser {

    /**
     * Section path handed to DOMUtils when a stream source is normalized into a document.
     */
    private static final String[] DEFAULT_MTEXT_CONTEXT_SECTION_PATH = {"MTextConfigParams"};
    /**
     * Prefix for generated names; checkEraserName appends a running number, as in Eraser1.
     */
    private static final String DEFAULT_ERASER_NAME = "Eraser";
    /**
     * Only ERASERS and ERASER name elements; the other ELEMENT_NAME constants are read as
     * attributes of each eraser element.
     */
    private static final String ELEMENT_NAME__ERASERS = "erasers";
    private static final String ELEMENT_NAME__ERASER = "eraser";
    private static final String ELEMENT_NAME__NAME = "name";
    private static final String ELEMENT_NAME__DESC = "description";
    private static final String ELEMENT_NAME__FILTER = "filter";
    private static final String ELEMENT_NAME__FOLDER = "folder";
    private static final String ELEMENT_NAME__SCHEDULE = "schedule";
    private static final String ELEMENT_NAME__ACTIVE = "active";
    /**
     * Replaced by a new, empty configuration at the start of each parse call and filled by
     * parseErasers.
     */
    private EraserConfiguration mEraserConfiguration;
    /**
     * Built once by createDocument and kept for the life of the parser.
     */
    private Document mDocument;
    /**
     * Last number used for a generated name; it is not reset between parse calls.
     */
    private int mLastEraserNr = 0;

    /**
     * Parses an XML document provided via configuration argument and returns the eraser configuration.
     *
     * @param configuration the configuration source, either a {@link DOMSource} or a {@link StreamSource}
     * @return an eraser configuration
     * @throws EraserConfigurationException if the configuration document cannot be created
     */
    public EraserConfiguration parse(Source configuration) throws EraserConfigurationException {
        mEraserConfiguration = new EraserConfiguration();

        this.createDocument(configuration);

        Element element = mDocument.getDocumentElement();

        // getElementsByTagName searches all descendants in document order, so the first erasers
        // element anywhere is used; if there is none, item(0) gives null and parseErasers leaves
        // the configuration empty.
        Element elementEraser =
                (Element) element.getElementsByTagName(ELEMENT_NAME__ERASERS).item(0);
        parseErasers(elementEraser);
        return mEraserConfiguration;
    }

    private void parseErasers(Element elementEraser) {
        if (elementEraser != null) {
            // Collects every eraser element below the erasers element, including nested ones, not
            // just direct children.
            NodeList elementEraserList = elementEraser.getElementsByTagName(ELEMENT_NAME__ERASER);
            int length = elementEraserList.getLength();

            for (int i = 0; i < length; i++) {
                Element element = (Element) elementEraserList.item(i);

                EraserDefinition eraserDef = new EraserDefinition();
                try {
                    parseEraser(eraserDef, element);
                    // Naming only after a successful parse means a rejected eraser does not use up
                    // a number.
                    checkEraserName(eraserDef);
                    // The map is keyed by the upper-cased name, so a later eraser with the same
                    // name in any letter case replaces the earlier one.
                    mEraserConfiguration.addEraserDefinition(eraserDef);
                } catch (EraserConfigurationException e) {
                    // Only EraserConfigurationException is caught here: the bad eraser is reported
                    // with its text content and skipped while the loop goes on, whereas a runtime
                    // exception ends the whole parse.
                    Debug.reportException("Unable to parse eraser: " + element.getTextContent(), e, 2);
                }
            }
        }
    }

    /**
     * Example: with ERASER1 already configured, the first unnamed eraser raises the counter to 1,
     * finds ERASER1 taken, moves to 2, finds ERASER2 free and is named Eraser2, which setName
     * stores as ERASER2.
     */
    private void checkEraserName(EraserDefinition eraserDef) {
        if (StringUtilities.isEmpty(eraserDef.getName())) {
            mLastEraserNr++;
            // names are stored in upper case, so the lookup has to use the upper case form
            while (mEraserConfiguration.getEraserDefinitionByName((DEFAULT_ERASER_NAME + mLastEraserNr).toUpperCase()) != null) {
                mLastEraserNr++;
            }
            eraserDef.setName(DEFAULT_ERASER_NAME + mLastEraserNr);
        }
    }

    private void parseEraser(EraserDefinition eraserDef, Element eraserElement)
            throws EraserConfigurationException {
        // Every setting comes from an attribute of the eraser element; a missing attribute leaves
        // that field at its EraserDefinition default, such as null or false.
        NamedNodeMap attributes = eraserElement.getAttributes();

        Node node = attributes.getNamedItem(ELEMENT_NAME__NAME);
        if (node != null) {
            eraserDef.setName(node.getNodeValue());
        }
        node = attributes.getNamedItem(ELEMENT_NAME__DESC);
        if (node != null) {
            eraserDef.setDescription(node.getNodeValue());
        }
        node = attributes.getNamedItem(ELEMENT_NAME__ACTIVE);
        if (node != null) {
            // Boolean.parseBoolean gives true only for true in any letter case; any other value,
            // such as yes or 1, makes the eraser inactive.
            eraserDef.setActive(Boolean.parseBoolean(node.getNodeValue()));
        }
        node = attributes.getNamedItem(ELEMENT_NAME__SCHEDULE);
        if (node != null) {
            // The pattern is stored as written; it is first evaluated by
            // EraserDefinition.getNextScheduleDate, which logs and returns null if it cannot be
            // read.
            eraserDef.setSchedulePattern(node.getNodeValue());
        }
        node = attributes.getNamedItem(ELEMENT_NAME__FILTER);
        if (node != null) {
            Filter filter;

            try {
                // An expression that cannot be parsed rejects the whole eraser through the
                // exception below.
                filter = Filter.valueOf((node.getNodeValue()));
            } catch (FilterParseException e) {
                throw new EraserConfigurationException("Unable to parse a filter expression", e);
            }

            try {
                boolean containsWorkingCopyDocumentField =
                        containsFilterField(filter, FilterField.IS_TONIC_WORKING_COPY_DOCUMENT);
                // Unless the expression already tests the working-copy field, with any value, it
                // is wrapped so that it also requires that field to be false: an expression F
                // becomes AND(F, IS_TONIC_WORKING_COPY_DOCUMENT = false).
                if (!containsWorkingCopyDocumentField) {
                    Filter workingCopyDocumentField =
                            new BooleanFilter(FilterField.IS_TONIC_WORKING_COPY_DOCUMENT, false);
                    Filter newFilter = new AndFilter(new Filter[]{filter, workingCopyDocumentField});
                    filter = newFilter;
                }
                eraserDef.setFilter(filter);
            } catch (Exception e) {
                // Any failure while checking or combining the filter is wrapped, which rejects the
                // eraser before its folder attribute is read.
                throw new EraserConfigurationException("Unable to read filter expression", e);
            }
        }
        node = attributes.getNamedItem(ELEMENT_NAME__FOLDER);
        if (node != null) {
            eraserDef.setFolder(node.getNodeValue());
        }
    }

    private void createDocument(Source configuration) throws EraserConfigurationException {
        // The document is only built when none exists yet; later calls return at once without
        // looking at their source.
        if (mDocument == null) {
            try {
                if (configuration instanceof DOMSource) {
                    // The DOM node must itself be a Document; any other node type fails the cast
                    // with a ClassCastException that is not wrapped.
                    mDocument = (Document) ((DOMSource) configuration).getNode();
                } else {
                    if (configuration instanceof StreamSource) {
                        StreamSource source = (StreamSource) configuration;
                        Context context = DefaultContextFactory.getInstance();
                        // Stream sources are parsed and normalized by DOMUtils against the default
                        // context, using the MTextConfigParams section path.
                        mDocument = DOMUtils
                                .normalizeConfigurationDocument(source, context, DEFAULT_MTEXT_CONTEXT_SECTION_PATH, null,
                                        true);
                    } else {
                        // Any other Source type is refused with an unchecked exception; a null
                        // source reaches this line too and fails with a NullPointerException on
                        // getClass.
                        throw new IllegalArgumentException(
                                "Unsupported configuration source class: " + configuration.getClass());
                    }
                }
            } catch (SAXException e) {
                // Each checked failure from building the document is wrapped with the same
                // message, keeping the original as the cause.
                throw new EraserConfigurationException("Error during initialization of eraser configuration.", e);
            } catch (IOException e) {
                throw new EraserConfigurationException("Error during initialization of eraser configuration.", e);
            } catch (TransformerConfigurationException e) {
                throw new EraserConfigurationException("Error during initialization of eraser configuration.", e);
            } catch (ContextException e) {
                throw new EraserConfigurationException("Error during initialization of eraser configuration.", e);
            }
        }
    }

    /**
     * Checks recursively to the field filter within the given filter
     *
     * @param filter the filter to expected to contain the field within the nested filter
     * @param field the field to search within nested filters
     * @return true or false
     */
    public static boolean containsFilterField(final Filter filter, final FilterField field) {
        // A null field is never found, whatever the filter.
        if (field == null) {
            return false;
        }
        // A simple filter matches when it tests exactly the requested field; a filter that is
        // neither simple nor combined, including a null filter, yields false.
        if (filter instanceof SimpleFilter) {
            SimpleFilter simpleFilter = (SimpleFilter) filter;
            FilterField filterField = simpleFilter.getField();
            if (field.equals(filterField)) {
                return true;
            }
        } else if (filter instanceof CombinedFilter) {
            CombinedFilter combinedFilter = (CombinedFilter) filter;
            int sizei = combinedFilter.size();
            // Children are searched depth-first and the search stops at the first hit: for a
            // combined filter with children [combined [A, B], C], looking for B checks A, then B,
            // and returns true without reaching C.
            for (int i = 0; i < sizei; ++i) {
                Filter child = combinedFilter.get(i);
                boolean result = containsFilterField(child, field);
                if (result) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
