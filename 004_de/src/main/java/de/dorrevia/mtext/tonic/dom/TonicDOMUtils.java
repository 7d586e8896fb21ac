/*
 * Static helpers for walking the element tree. They climb parent links from an element to find its
 * nearest enclosing part, the PartRef that owns it and that ref's resolved URI. They also map an
 * element kind to its matching part class or part-selector class, and resolve dotted data paths
 * against the data definitions a part declares. getElementOwner feeds getPartRefOwner and
 * getUriOwner, resolveDataNodeDefPath feeds resolveDataNodeDef and findParentDataDefPart, and
 * getNearestParentPart drives the upward search in findParentDataDefPart. No state is kept between
 * calls.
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

public class TonicDOMUtils
{
    /**
     * Returns the part instance hosting the node's data container. Returns null when the node has
     * no container or the container's host is not an AbstractPartInstance.
     */
    public static AbstractPartInstance getPartInstance(DataNode dataNode)
    {
        DataContainer container = getDataContainer(dataNode);
        if(container != null)
        {
            DataContainer.Host host = container.getHost();
            if (host instanceof AbstractPartInstance)
            {
                return (AbstractPartInstance) host;
            }
        }
        return null;
    }

    public static DataContainer getDataContainer(DataNode dataNode) { return DataUtils.getDataContainer(dataNode); }

    /**
     * Null when the node cannot be traced to a hosting part instance; otherwise returns the root
     * that instance reports.
     */
    public static Root getRoot(DataNode dataNode)
    {
        AbstractPartInstance instance = getPartInstance(dataNode);
        if(instance != null)
        {
            return instance.getRoot();
        }
        return null;
    }

    /**
     * Gives a container or paragraph part a chain of placeholder elements. A ContainerPart or
     * Container gets a temporary Par holding a temporary Span, and a ParPart gets just a temporary
     * Span. In both cases a Text is built under that span. Returns the span, or null for any other
     * element kind, in which case nothing is built.
     */
    public static Span fillWithTempElements(Element element)
    {
        Par tempPar = null;
        Span tempSpan = null;
        if(element instanceof ContainerPart || element instanceof Container)
        {
            tempPar = Par.builder((ContainerElement)element).build();
            tempSpan = Span.builder(tempPar).build();
            tempPar.setTemporary(true);
            tempSpan.setTemporary(true);
        }

        if(element instanceof ParPart)
        {
            tempSpan = Span.builder((ParPart)element).build();
            tempSpan.setTemporary(true);
        }

        if(tempSpan != null)
        {
            // The Text is built only so that it sits under the span; the returned Text reference
            // is not kept.
            Text.builder(tempSpan).build();
        }
        return tempSpan;
    }

    /**
     * Starts at the parent, so an element that is itself a Part is never returned for itself.
     * Climbs until it meets a Part, and returns null at the top of the tree when none is found.
     */
    public static Part getNearestParentPart(Element element)
    {
        Element current = element.getParent();
        while(current != null && !(current instanceof Part))
        {
            current = current.getParent();
        }
        return (Part)current;
    }

    /**
     * Walks up through enclosing parts, nearest first, and returns the first one that can supply
     * the definition. With an empty path, a part qualifies when dataDef is null or is listed in
     * its serialized data definition. With a path, the path must resolve from that part, and when
     * dataDef is given the resolved definition must have a child with dataDef's name. Example:
     * path "a.b" with a dataDef named "c" matches a part where a.b resolves and has a child c.
     * Returns null when no ancestor part qualifies.
     */
    public static Part findParentDataDefPart(Element element, String path, AbstractDataNodeDef dataDef)
    {
        Part part = getNearestParentPart(element);
        while(part != null)
        {
            if(Utils.isEmpty(path))
            {
                if(dataDef == null || part.getSerializedDataDefinition().contains(dataDef))
                {
                    return part;
                }
            }
            else
            {
                AbstractDataNodeDef pathDef = resolveDataNodeDef(part, path);
                if(pathDef != null)
                {
                    if(dataDef != null)
                    {
                        if(pathDef.getChild(dataDef.getName()) != null)
                        {
                            return part;
                        }
                    }
                    else
                    {
                        return part;
                    }
                }
            }
            // Passing the part itself moves on to the next enclosing part, because
            // getNearestParentPart starts its search at the parent.
            part = getNearestParentPart(part);
        }
        return null;
    }

    /**
     * Returns the definition that the last path segment resolves to. Returns null when any segment
     * fails, because resolveDataNodeDefPath then yields an empty list.
     */
    public static AbstractDataNodeDef resolveDataNodeDef(Part parentPart, String path)
    {
        List<AbstractDataNodeDef> list = resolveDataNodeDefPath(parentPart, path);
        if(list != null && !list.isEmpty())
        {
            return list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Splits a dotted path into names, so "order.items.price" gives three segments. A path without
     * dots becomes one segment and an empty path gives an empty array. String.split drops trailing
     * empty segments, so "a." yields just "a".
     */
    public static String[] getDataNodePathSegments(String path)
    {
        if(Utils.isEmpty(path))
        {
            return new String[0];
        }
        
        String[] pathElements = path.contains(".") ? path.split("[.]") : new String[] {path};
        return pathElements;
    }    

    /**
     * Resolves each segment in turn: the first through the part's getDataNodeDef, later ones
     * through getChild on the definition found so far. Every definition along the way is
     * collected, so "a.b" yields the definitions of a and b in that order. If any lookup returns
     * something other than an AbstractDataNodeDef, including null, the result is an empty list
     * rather than a partial path.
     */
    public static List<AbstractDataNodeDef> resolveDataNodeDefPath(Part parentPart, String path)
    {
        if(!Utils.isEmpty(path))
        {
            List<AbstractDataNodeDef> defs = new ArrayList<>();
            // Held as Object because it starts as the part and then holds definitions.
            Object element = parentPart;
            for(String name : getDataNodePathSegments(path))
            {
                if(element instanceof Part)
                {
                    element = ((Part)element).getDataNodeDef(name);
                }
                else if(element instanceof AbstractDataNodeDef)
                {
                    element = ((AbstractDataNodeDef)element).getChild(name);
                }
                if(element instanceof AbstractDataNodeDef)
                {
                    defs.add((AbstractDataNodeDef)element);
                }
                else
                {
                    return Collections.emptyList();
                }
            }
            return defs;
        }
        return Collections.emptyList();        
    }

    /**
     * True only for an OutputSettingsInstance that reports itself as a reference. Any other
     * DataInstance, and null, give false.
     */
    public static boolean isOutputSettingsRefInstance(DataInstance dataInstance)
    {
        if(dataInstance instanceof OutputSettingsInstance)
        {
            if(((OutputSettingsInstance)dataInstance).isReference())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows a reference instance to its OutputSettings. Returns null when the instance is not a
     * reference or carries no OutputSettingsRef.
     */
    public static OutputSettings getOutputSettingsOfRef(DataInstance dataInstance)
    {
        if(isOutputSettingsRefInstance(dataInstance))
        {
            OutputSettingsRef outputSettingsRef = ((OutputSettingsInstance)dataInstance).getOutputSettingsRef();
            if(outputSettingsRef != null)
            {
                return outputSettingsRef.getOutputSettings();
            }
        }
        return null;
    }    

    /**
     * Result of getElementOwner: the part found under a PartRef (may be null), the owning PartRef,
     * and a resolved URI. All three are null when no owning PartRef was found.
     */
    public static class ElementOwner
    {
        public final Part mPart;
        public final PartRef mPartRef;
        public final String mResolvedUri;

        public ElementOwner(Part part, PartRef partRef, String resolvedUri)
        {
            this.mPart = part;
            this.mPartRef = partRef;
            mResolvedUri = resolvedUri;
        }
    }

    /**
     * Climbs from the element, keeping elementChild as the node just below parent, until a PartRef
     * yields an owner. If the child below the ref is a Part, that part is the owner and its URI
     * comes from getResolvedUri. Coming up out of an Extension, the ref's only child is used if it
     * is a Part; otherwise the ref itself is the owner, with its raw URI and no part. An
     * ExtensionDef parent redirects the climb into its extension, so the walk continues from the
     * extension's parent. A PartRef whose child on the path is neither kind is passed over. Never
     * returns null.
     */
    public static ElementOwner getElementOwner(Element element)
    {       
        if(element != null)
        {
            Element elementChild = element;
            Element parent = element.getParent();
            while(parent != null)
            {
                if(parent instanceof PartRef)
                {
                    PartRef partRef = (PartRef)parent;
                    if(elementChild instanceof Extension)
                    {
                        // Only a ref holding exactly one child, and that child a Part, can stand
                        // in for the extension's owning part.
                        if(partRef.getChildCount() == 1 && partRef.getChildren().get(0) instanceof Part)
                        {
                            elementChild = (Part)partRef.getChildren().get(0);
                        }
                        else
                        {
                            String resolvedUri = partRef.getUri();
                            return new ElementOwner(null, partRef, resolvedUri);
                        }
                    }
                    if(elementChild instanceof Part)
                    {
                        Part part = (Part)elementChild;
                        String resolvedUri = getResolvedUriPartOfPartRef(part);
                        return new ElementOwner(part, partRef, resolvedUri);
                    }
                }
                else if(parent instanceof ExtensionDef)
                {
                    elementChild = ((ExtensionDef)parent).getExtension();
                    parent = elementChild;
                }
                elementChild = parent;
                parent = parent.getParent();
            }
        }
        return new ElementOwner(null, null, null);
    }

    /**
     * The PartRef from getElementOwner; null when the element sits under no PartRef.
     */
    public static PartRef getPartRefOwner(Element element)
    {
        ElementOwner owner = getElementOwner(element);
        if(owner != null)
        {
            return owner.mPartRef;
        }
        return null;
    }

    /**
     * Resolved URI from getElementOwner. Null when no owning ref exists, or when the ref has
     * neither a URI nor a usable data URI.
     */
    public static String getUriOwner(Element element)
    {
        ElementOwner owner = getElementOwner(element);
        if(owner != null)
        {
            return owner.mResolvedUri;
        }
        return null;
    }

    /**
     * Only a part placed directly under a PartRef has a ref URI to resolve; any other part gives
     * null.
     */
    public static String getResolvedUriPartOfPartRef(Part part)
    {
        Element parent = part.getParent();
        if(parent instanceof PartRef)
        {
            return getResolvedUri((PartRef)parent, part);
        }
        return null;
    }

    /**
     * Resolves against the part that the ref itself reports.
     */
    public static String getResolvedUri(PartRef partRef)
    {
        Part part = partRef.getPart();
        return getResolvedUri(partRef, part);
    }

    /**
     * A non-empty URI on the ref wins. Without one, the part's own resolved URI is used only when
     * the ref carries a data URI and a part is given. Otherwise the result is null, so an empty
     * ref URI never comes back as a string.
     */
    public static String getResolvedUri(PartRef partRef, Part part)
    {
        String uri = partRef.getUri();
        if(Utils.isEmpty(uri))
        {
            DataUri dataUri = partRef.getDataUri();
            if(DataUri.hasUriSet(dataUri) && part != null)
            {
                uri = part.getResolvedUri();
            }
            else
            {
                uri = null;
            }
        }
        return uri;
    }

    /**
     * Collects the PartRefs above the element that bound its extension levels, nearest first. The
     * counter starts at one, or at two for an ExtensionDef. It drops at each PartRef or RootPart
     * parent and rises at each ExtensionDef parent; the climb stops when it reaches zero. Example:
     * an ExtensionDef under PartRef A under the RootPart goes 2 to 1 at A, remembering A, then 1
     * to 0 at the root, adding A and stopping with [A].
     */
    public static List<PartRef> getTopExtensionPartRefs(AbstractElement element)
    {
        int numExpectedParts = element instanceof ExtensionDef ? 2 : 1;
        List<PartRef> result = new ArrayList<>();
        PartRef lastPartRef = null;
        while(element != null)
        {
            AbstractElement parent = (AbstractElement)element.getParent();
            if(parent instanceof PartRef || parent instanceof RootPart)
            {
                numExpectedParts--;
                if(numExpectedParts >= 0)
                {
                    if(lastPartRef != null)
                    {
                        result.add(lastPartRef);
                    }
                }
                if(numExpectedParts == 0)
                {
                    break;
                }
                if(parent instanceof PartRef)
                {
                    lastPartRef = (PartRef)parent;
                }
                else
                {
                    lastPartRef = null;
                }
            }
            // Entering an extension level flushes the remembered ref into the result and clears
            // it, so the next boundary does not add it twice.
            if(parent instanceof ExtensionDef)
            {
                numExpectedParts++;
                if(lastPartRef != null)
                {
                    result.add(lastPartRef);
                }
                lastPartRef = null;
            }
            element = parent;
        }
        return result;
    }

    /**
     * True when any listed element, or any element beneath it, is a Part whose data definition
     * list contains the definition.
     */
    public static boolean containDefinition(AbstractDataNodeDef dataNodeDef, List<Element> partRefs)
    {
        for(Element element : partRefs)
        {
            if(containDefinition(dataNodeDef, element))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search: a Part's own list is checked before its children, and a null definition
     * list counts as not containing it.
     */
    private static boolean containDefinition(AbstractDataNodeDef dataNodeDef, Element element)
    {
        if(element instanceof Part)
        {
            ItemList dataDefinitions = ((Part)element).getDataDefinition();
            if(dataDefinitions != null && dataDefinitions.indexOf(dataNodeDef) != -1)
            {
                return true;
            }
        }
        for(Object child : element.getChildren())
        {
            if(containDefinition(dataNodeDef, (Element)child))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an element, extension definition or part selector to the Part class that plays the same
     * role, for example a Section or SectionPartSelector to SectionPart. Branch order matters:
     * PartSelector is tested after the specific selector kinds, so any other selector falls to
     * ParPart. A Part not matched earlier maps to its own runtime class, and anything else gives
     * null.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends AbstractElement> findPartElementClass(AbstractElement element)
    {
        if(element instanceof Document || element instanceof DocumentExtensionDef
            || element instanceof DocumentPartSelector)
        {
            return DocumentPart.class;
        }
        else if(element instanceof Section || element instanceof SectionExtensionDef
                    || element instanceof SectionPartSelector)
        {
            return SectionPart.class;
        }
        else if(element instanceof Container ||
                    element instanceof StaticContainer ||
                    element instanceof OptionalContainer ||
                    element instanceof ContainerExtensionDef ||
                    element instanceof ContainerPartSelector)
        {
            return ContainerPart.class;
        }
        else if(element instanceof TableElement || element instanceof TablePartSelector)
        {
            return TablePart.class;
        }
        else if(element instanceof Row || element instanceof RowExtensionDef ||
                    element instanceof RowPartSelector)
        {
            return RowPart.class;
        }
        else if(element instanceof Par ||
            element instanceof ParExtensionDef || 
            element instanceof Translation ||
            element instanceof PartSelector)
        {
            return ParPart.class;
        }
        else if(element instanceof Part)
        {
            return element.getClass();
        }
        return null;
    }

    /**
     * Maps an element, extension definition, part or selector to the part-selector class of its
     * kind. A selector of a kind not listed here gives null.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends PartSelector> findPartSelectorClass(AbstractElement element)
    {
        if(element instanceof Document || element instanceof DocumentExtensionDef
            || element instanceof DocumentPart
            || element instanceof DocumentPartSelector)
        {
            return DocumentPartSelector.class;
        }
        else if(element instanceof Section || element instanceof SectionExtensionDef
                    || element instanceof SectionPart
                    || element instanceof SectionPartSelector)
        {
            return SectionPartSelector.class;
        }
        else if(element instanceof Container ||
                    element instanceof StaticContainer ||
                    element instanceof OptionalContainer ||
                    element instanceof ContainerExtensionDef ||
                    element instanceof ContainerPart ||
                    element instanceof ContainerPartSelector)
        {
            return ContainerPartSelector.class;
        }
        else if(element instanceof TableElement)
        {
            return TablePartSelector.class;
        }
        else if(element instanceof Row || element instanceof RowExtensionDef ||
                    element instanceof RowPart ||
                    element instanceof RowPartSelector)
        {
            return RowPartSelector.class;
        }
        else if(element instanceof Par ||
            element instanceof ParExtensionDef ||
            element instanceof Translation ||
            element instanceof ParPart ||
            element instanceof ParPartSelector)
        {
            return ParPartSelector.class;
        }
        return null;
    }

    /**
     * A part counts as a model part exactly when its direct parent is a PartRef; null gives false.
     */
    public static boolean isModelPart(Part part)
    {
        if(part == null)
        {
            return false;
        }
        else
        {
            Element parent = part.getParent();
            if(parent != null && parent instanceof PartRef)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For a model part, returns the PartRef directly above it; otherwise returns the part itself,
     * including null.
     */
    public static AbstractPart getDataDefPart(Part part)
    {
        AbstractPart result = part;
        if(TonicDOMUtils.isModelPart(part))
        {
            result = ((PartRef)part.getParent());
        }
        return result;
    }
}
