/*
 * Static helpers for walking the document tree and its data definitions, with no state of their
 * own. One group maps a data node back to the part instance that hosts its data container and on
 * to the root. Another climbs parent chains to find the nearest part, or the part whose data
 * definition matches a definition or a dotted data path. Dotted paths are split into segments and
 * resolved segment by segment into definition chains. Further helpers find the PartRef that owns
 * an element and its resolved URI, and map element kinds to their part class and part selector
 * class.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility methods for document.
 */
public class TonicDOMUtils {

    /**
     * Returns the part instance of a data node instance.
     *
     * @param dataNode The node. Has to belong to a root object else null is returned.
     * @return : PartInstance.
     */
    public static AbstractPartInstance getPartInstance(DataNode dataNode) {
        // Stays null unless the node has a data container whose host is an AbstractPartInstance;
        // any other host also gives null.
        AbstractPartInstance result = null;
        DataContainer dc = getDataContainer(dataNode);
        if (dc != null) {
            DataContainer.Host host = dc.getHost();
            if (host instanceof AbstractPartInstance) {
                result = (AbstractPartInstance) host;
            }
        }
        return result;
    }

    /**
     * Returns the data container of a data node.
     *
     * @param dataNode The node. Has to belong to a part instance dom instance else null is returned.
     * @return : DataContainer.
     */
    public static DataContainer getDataContainer(DataNode dataNode) {
        return DataUtils.getDataContainer(dataNode);
    }

    /**
     * Goes through getPartInstance, so it gives null whenever the node's data container is missing
     * or hosted by something other than a part instance.
     */
    public static Root getRoot(DataNode toScan) {
        AbstractPartInstance partInstance = getPartInstance(toScan);
        if (partInstance != null) {
            return partInstance.getRoot();
        }
        return null;
    }

    /**
     * Adds all missing children elements to element that are allowed as child.
     *
     * @param element : Element.
     * @return The newly created span. Is set as temporary. Can be null if no new span has been created.
     */
    public static Span fillWithTempElements(Element element) {
        // Only container-like elements and ParPart get new children; any other element type leaves
        // the result null and adds nothing.
        Span result = null;


        if (element instanceof ContainerPart || element instanceof Container) {
            // A container gets a whole chain: a new Par under it, then a Span under that Par, and
            // both are flagged temporary.
            Par par = Par.builder((ContainerElement) element).build();
            result = Span.builder(par).build();
            par.setTemporary(true);
            result.setTemporary(true);
        }

        // A ParPart takes spans directly, so only the Span is created and flagged temporary.
        if (element instanceof ParPart) {
            ParPart parPart = (ParPart) element;
            result = Span.builder(parPart).build();
            result.setTemporary(true);
        }

        if (result != null) {
            // A Text child is built under whichever span was created; it is not itself flagged
            // temporary.
            Text.builder(result).build();
        }
        return result;
    }

    /**
     * Returns the nearest ancestor of the element that is a part.
     */
    public static Part getNearestParentPart(Element element) {
        // The search starts at the parent, so the element itself is never returned even if it is a
        // Part; it gives null once the top of the tree is passed.
        Element currElement = element.getParent();
        while (currElement != null) {
            if (currElement instanceof Part) {
                return (Part) currElement;
            }
            currElement = currElement.getParent();
        }
        return null;
    }

    /**
     * Climbs part by part from the element's nearest parent part and returns the first that
     * matches, or null. With an empty path, a part matches when dataNodeDef is null or its
     * serialized data definition contains it. Otherwise the path is resolved against each part,
     * and a part matches when it resolves and the result has a child named like dataNodeDef.
     * Example: for path "customer.address" and a def named "street", a part matches when customer
     * then address resolve on it and address has a child "street".
     */
    public static Part findParentDataDefPart(Element element, String path, AbstractDataNodeDef dataNodeDef) {
        Part currPart = getNearestParentPart(element);
        while (currPart != null) {
            if (Utils.isEmpty(path)) {
                // We have only to check if a direct data definition is found of serializedDataDefinition
                if (dataNodeDef == null || currPart.getSerializedDataDefinition().contains(dataNodeDef)) {
                    return currPart;
                }
            } else {
                // We have to resolve the path with dataDefinition
                AbstractDataNodeDef resolvedDataNodeDef = resolveDataNodeDef(currPart, path);
                // The resolved data node def has to contain the searched definition as child
                if (resolvedDataNodeDef != null && (dataNodeDef == null || resolvedDataNodeDef.getChild(dataNodeDef.getName()) != null)) {
                    return currPart;
                }
            }
            // Passing the part itself makes the next search start at that part's parent, so each
            // part is tested once.
            currPart = getNearestParentPart(currPart);
        }
        return null;
    }

    /**
     * Gives the definition of the last path segment, for example the one for "c" in "a.b.c", or
     * null when any segment fails to resolve.
     */
    public static AbstractDataNodeDef resolveDataNodeDef(Part parentPart, String path) {
        List<AbstractDataNodeDef> dataNodeDefs = resolveDataNodeDefPath(parentPart, path);
        if (dataNodeDefs != null && !dataNodeDefs.isEmpty()) {
            return dataNodeDefs.get(dataNodeDefs.size() - 1);
        }
        return null;
    }

    /**
     * Gives an empty array for an empty path. The split uses the regex "[.]" because a bare "."
     * would match every character. Example: "a.b" gives ["a", "b"]. String.split drops trailing
     * empty segments, so "a.b." also gives ["a", "b"].
     */
    public static String[] getDataNodePathSegments(String path) {
        if (Utils.isEmpty(path)) {
            return new String[0];
        }
        String[] pathSegments = null;
        if (path.contains(".")) {
            pathSegments = path.split("[.]");
        } else {
            pathSegments = new String[] {path};
        }
        return pathSegments;
    }

    /**
     * Resolves the data node definition path. Returns
     *
     * <ol>
     * <li>An empty list if the path is empty or a segment can't be resolved</li>
     * <li>A list with the resolved definitions, one for each path segment</li>
     * </ol>
     */
    public static List<AbstractDataNodeDef> resolveDataNodeDefPath(Part part, String path) {
        // The first segment is looked up on the part with getDataNodeDef; each later segment is
        // looked up with getChild on the previous definition. Example: "order.item" gives [def of
        // order, def of item]. The failure and empty-path results come from Collections.emptyList
        // and cannot be modified, unlike the ArrayList returned on success.
        if (!Utils.isEmpty(path)) {
            List<AbstractDataNodeDef> resultDataNodeDefs = new ArrayList<AbstractDataNodeDef>();
            Object currDefDestination = part;
            String[] pathSegments = getDataNodePathSegments(path);
            for (String pathSegment : pathSegments) {
                if (currDefDestination instanceof Part) {
                    currDefDestination = ((Part) currDefDestination).getDataNodeDef(pathSegment);
                } else if (currDefDestination instanceof AbstractDataNodeDef) {
                    currDefDestination = ((AbstractDataNodeDef) currDefDestination).getChild(pathSegment);
                }
                if (currDefDestination instanceof AbstractDataNodeDef) {
                    resultDataNodeDefs.add((AbstractDataNodeDef) currDefDestination);
                } else {
                    // One unresolved segment discards the segments already resolved, so callers
                    // never get a partial chain.
                    return Collections.emptyList();
                }
            }
            return resultDataNodeDefs;
        }
        return Collections.emptyList();
    }

    /**
     * True only for an OutputSettingsInstance that reports itself as a reference; any other
     * instance type, and null, gives false.
     */
    public static boolean isOutputSettingsRefInstance(DataInstance rendererInstance) {
        if (rendererInstance instanceof OutputSettingsInstance) {
            OutputSettingsInstance outputSettingsInstance = (OutputSettingsInstance) rendererInstance;
            return outputSettingsInstance.isReference();
        }
        return false;
    }

    /**
     * Gives null when the instance is not a reference or when it holds no OutputSettingsRef.
     */
    public static OutputSettings getOutputSettingsOfRef(DataInstance rendererInstance) {
        if (isOutputSettingsRefInstance(rendererInstance)) {
            OutputSettingsInstance outputSettingsInstance = (OutputSettingsInstance) rendererInstance;
            OutputSettingsRef outputSettingsRef = outputSettingsInstance.getOutputSettingsRef();
            if (outputSettingsRef != null) {
                return outputSettingsRef.getOutputSettings();
            }
        }
        return null;
    }

    /**
     * Holds information about the part ref owner of an element. The element that asks for the owner is either a direct child of a PartRef or a direct Extension child of a PartRef.
     */
    public static class ElementOwner {
        /**
         * Null when only the PartRef can be named as owner, that is, when it does not hold exactly
         * one Part below an extension, or when no owner was found.
         */
        public final Part mPart;
        public final PartRef mPartRef;
        /**
         * Taken from the PartRef's own URI when no part is known, otherwise computed by
         * getResolvedUriPartOfPartRef.
         */
        public final String mResolvedUri;

        public ElementOwner(Part part, PartRef partRef, String resolvedUri) {
            mPart = part;
            mPartRef = partRef;
            mResolvedUri = resolvedUri;
        }
    }

    /**
     * Walks upward with currChild as the ancestor being examined and currParent as the element one
     * level below it. On reaching a PartRef, a Part directly below it becomes the owner. An
     * Extension directly below it is replaced by the ref's single Part child; if the ref has no
     * single Part child, the ref alone is the owner. If the element below is anything else, the
     * walk goes on to outer refs. The method never returns null: without a PartRef above, every
     * field of the result is null.
     */
    public static ElementOwner getElementOwner(Element element) {
        if (element != null) {
            Element currParent = element;
            Element currChild = element.getParent();
            while (currChild != null) {
                if (currChild instanceof PartRef) {
                    PartRef partRef = (PartRef) currChild;
                    if (currParent instanceof Extension) {
                        // The element below the part ref is an extension. Use the part of the part ref if it holds
                        // exactly one part, else only the part ref is the owner
                        int childCount = partRef.getChildCount();
                        Object child = null;
                        // The assignment inside the condition fetches the only child, and the cast
                        // is reached only if that child is a Part.
                        if (childCount == 1 && (child = partRef.getChildren().get(0)) instanceof Part) {
                            currParent = (Part) child;
                        } else {
                            String resolvedUri = partRef.getUri();
                            return new ElementOwner(null, partRef, resolvedUri);
                        }
                    }
                    if (currParent instanceof Part) {
                        String resolvedUri = getResolvedUriPartOfPartRef((Part) currParent);
                        return new ElementOwner((Part) currParent, partRef, resolvedUri);
                    }
                } else if (currChild instanceof ExtensionDef) {
                    // An ExtensionDef does not continue the walk through its own DOM parent; it
                    // jumps to the Extension it belongs to, and the next step moves to that
                    // extension's parent.
                    currParent = ((ExtensionDef) currChild).getExtension();
                    currChild = currParent;
                }
                currParent = currChild;
                currChild = currChild.getParent();
            }
        }
        return new ElementOwner(null, null, null);
    }

    public static PartRef getPartRefOwner(Element element) {
        ElementOwner elementOwner = getElementOwner(element);
        if (elementOwner != null) {
            // Null when no PartRef was found above the element.
            return elementOwner.mPartRef;
        }
        return null;
    }

    public static String getUriOwner(Element element) {
        ElementOwner elementOwner = getElementOwner(element);
        if (elementOwner != null) {
            // Null when no owner was found, or when the owning ref has no URI and its data URI is
            // not set.
            return elementOwner.mResolvedUri;
        }
        return null;
    }

    /**
     * Only a part whose direct parent is a PartRef gets a URI; any other part gives null.
     */
    public static String getResolvedUriPartOfPartRef(Part part) {
        Element parent = part.getParent();
        if (parent instanceof PartRef) {
            return getResolvedUri((PartRef) parent, part);
        }
        return null;
    }

    public static String getResolvedUri(PartRef partRef) {
        return getResolvedUri(partRef, partRef.getPart());
    }

    /**
     * The ref's own non-empty URI wins, so a ref with URI "x" gives "x" whatever its part says.
     * Otherwise the part's resolved URI is used, but only if the ref's data URI is set and a part
     * is given; else null.
     */
    public static String getResolvedUri(PartRef partRef, Part part) {
        String uri = partRef.getUri();
        if (!Utils.isEmpty(uri)) {
            return uri;
        } else if (DataUri.hasUriSet(partRef.getDataUri()) && part != null) {
            return part.getResolvedUri();
        }
        return null;
    }

    /**
     * Collects PartRefs between extension levels while climbing. It starts at level 1, or at level
     * 2 when the element is itself an ExtensionDef. Each PartRef or RootPart ancestor lowers the
     * level and records the pending ref; each ExtensionDef ancestor raises it and also records the
     * pending ref. The walk stops when the level reaches 0. Trace: for element under ExtensionDef
     * E under PartRef A under the root, E raises the level to 2, A lowers it to 1 and becomes
     * pending, and the root lowers it to 0 after adding A, giving [A].
     */
    public static List<PartRef> getTopExtensionPartRefs(AbstractElement element) {
        int extensionLevel = 1;
        if (element instanceof ExtensionDef) {
            extensionLevel++;
        }
        AbstractElement currChild = element;
        List<PartRef> result = new ArrayList<PartRef>();
        PartRef currPartRef = null;
        while (currChild != null) {
            AbstractElement currParent = (AbstractElement) currChild.getParent();
            // A RootPart counts like a PartRef for the level but leaves no pending ref, because
            // the root cannot be collected.
            if (currParent instanceof PartRef || currParent instanceof RootPart) {
                extensionLevel--;
                if (extensionLevel >= 0 && currPartRef != null) {
                    result.add(currPartRef);
                }
                if (extensionLevel == 0) {
                    return result;
                }
                if (currParent instanceof PartRef) {
                    currPartRef = (PartRef) currParent;
                } else {
                    currPartRef = null;
                }
            }
            if (currParent instanceof ExtensionDef) {
                extensionLevel++;
                if (currPartRef != null) {
                    result.add(currPartRef);
                }
                currPartRef = null;
            }
            currChild = currParent;
        }
        return result;
    }

    /**
     * True as soon as any listed element, or anything below one, is a Part whose data definition
     * list holds dataNodeDef; an empty list gives false.
     */
    public static boolean containDefinition(AbstractDataNodeDef dataNodeDef, List<Element> descendants) {
        for (Element currDescandent : descendants) {
            if (containDefinition(dataNodeDef, currDescandent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first: the element's own data definitions are checked before recursing into each
     * child, and the first hit ends the search.
     */
    private static boolean containDefinition(AbstractDataNodeDef dataNodeDef, Element element) {
        if (element instanceof Part) {
            Part part = (Part) element;
            ItemList dataDefinitions = part.getDataDefinition();
            if (dataDefinitions != null) {
                int indexOf = dataDefinitions.indexOf(dataNodeDef);
                if (indexOf != -1) {
                    return true;
                }
            }
        }
        for (Object currChild : element.getChildren()) {
            if (containDefinition(dataNodeDef, (Element) currChild)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Branch order matters. The specific selector types are tested first, because the Par branch
     * accepts any PartSelector, so a selector matched by no earlier branch maps to ParPart. A Part
     * of a kind not listed maps to its own class, and anything else gives null.
     */
    public static Class<? extends AbstractElement> findPartElementClass(AbstractElement element) {
        if (element instanceof Document || element instanceof DocumentExtensionDef || element instanceof DocumentPartSelector) {
            return DocumentPart.class;
        } else if (element instanceof Section || element instanceof SectionExtensionDef || element instanceof SectionPartSelector) {
            return SectionPart.class;
        } else if (element instanceof Container || element instanceof StaticContainer || element instanceof OptionalContainer || element instanceof ContainerExtensionDef || element instanceof ContainerPartSelector) {
            return ContainerPart.class;
        } else if (element instanceof TableElement || element instanceof TablePartSelector) {
            return TablePart.class;
        } else if (element instanceof Row || element instanceof RowExtensionDef || element instanceof RowPartSelector) {
            return RowPart.class;
        } else if (element instanceof Par || element instanceof ParExtensionDef || element instanceof Translation || element instanceof PartSelector) {
            return ParPart.class;
        } else if (element instanceof Part) {
            return element.getClass();
        }
        return null;
    }

    /**
     * Maps elements, extension definitions, parts and selectors of the same kind to one selector
     * class; a kind matched by no branch gives null.
     */
    public static Class<? extends PartSelector> findPartSelectorClass(AbstractElement element) {
        if (element instanceof Document || element instanceof DocumentExtensionDef || element instanceof DocumentPart || element instanceof DocumentPartSelector) {
            return DocumentPartSelector.class;
        } else if (element instanceof Section || element instanceof SectionExtensionDef || element instanceof SectionPart || element instanceof SectionPartSelector) {
            return SectionPartSelector.class;
        } else if (element instanceof Container || element instanceof StaticContainer || element instanceof OptionalContainer || element instanceof ContainerExtensionDef || element instanceof ContainerPart
                || element instanceof ContainerPartSelector) {
            return ContainerPartSelector.class;
        } else if (element instanceof TableElement) {
            return TablePartSelector.class;
        } else if (element instanceof Row || element instanceof RowExtensionDef || element instanceof RowPart || element instanceof RowPartSelector) {
            return RowPartSelector.class;
        } else if (element instanceof Par || element instanceof ParExtensionDef || element instanceof Translation || element instanceof ParPart || element instanceof ParPartSelector) {
            return ParPartSelector.class;
        }
        return null;
    }

    /**
     * Detects if the part is a model ref part.
     */
    public static boolean isModelPart(Part part) {
        // A part counts as a model part exactly when its direct parent is a PartRef; a null part,
        // or a part without a parent, gives false.
        boolean result = false;
        if (part != null) {
            Element parent = part.getParent();
            if (parent != null && parent instanceof PartRef) {
                result = true;
            }
        }
        return result;
    }

    /**
     * For a given part returns the part that is relevant for data definition. Either it is:
     *
     * <ul>
     * <li>The part itself (non-model part)</li>
     * <li>The PartRef that contains a model part</li>
     * </ul>
     *
     * @param part : Part.
     * @return The part with the data definition.
     */
    public static AbstractPart getDataDefPart(Part part) {
        // For a model part the enclosing PartRef is returned in place of the part, because the
        // data definition sits on the ref.
        AbstractPart result = part;
        if (isModelPart(part)) {
            PartRef partRef = (PartRef) part.getParent();
            result = partRef;
        }
        return result;
    }

}
