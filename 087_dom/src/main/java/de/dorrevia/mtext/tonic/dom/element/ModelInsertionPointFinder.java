package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.visitor.AbstractElementFindingVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;
import java.util.Map;

/**
 * Finds where a part reference model can be inserted relative to a document position. It first
 * walks up the parent tree from the position. If that finds nothing, it visits the surrounding
 * content for the nearest visible part the PartHandler accepts as editable. The result is a Part
 * or a ContainerElement.
 */
public class ModelInsertionPointFinder {
    /**
     * Kept separately from the handler because split checks always use these roles, even when a
     * custom PartHandler decides editability.
     */
    private final String[] mUserRoles;
    private final PartHandler mPartHandler;

    /**
     * A interface for creating criteria for searching parent parts.
     */
    public interface PartHandler {
        /**
         * This method allows specifying the criteria for matching the current parent of a element during search.
         * This allows accepting different parts in the parent search then just some model definition class that
         * is set via the search method.
         *
         * @param part      The part or a overlay of the parent of a element .
         *
         * @return          {@code true} if the {@code part} is a allowed parent, {@code false} otherwise.
         */
        boolean isEditable(Part part);

        /**
         * This method retrieves the parent part of a element. In most cases this will just return the
         * {@link Part} of the applied {@link de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor}. However in some
         * cases this might return a alternative 'overlay' that is used for the current {@link Part} if it is
         * redefined etc.
         *
         * @param element       The elemen to get the parent {@link Part} for.
         *
         * @return              The parent part of the element. This never may be {@code null}.
         */
        Part getParentPart(Element element);
    }

    /**
     * This default implementation of PartHandler uses the isAllowed method of {@link Part} for isEditable and returns
     * just the {@link Part} for getParentPart.
     */
    public static class DefaultPartHandler implements PartHandler {
        private final String[] mUserRoles;

        public DefaultPartHandler(String[] userRoles) {
            mUserRoles = userRoles;
        }

        public boolean isEditable(Part part) {
            // A part is editable when the stored roles grant EDIT on it.
            return part.isAllowed(mUserRoles, PartOperation.EDIT);
        }

        public Part getParentPart(Element element) {
            return ElementFinder.getParentPart(element);
        }
    }

    /**
     * The visitor implementation for finding a proper part for a model insertion.
     */
    private class ModelInsertionPartVisitor extends AbstractElementFindingVisitor {

        private boolean mIncludeContainerParts;
        /**
         * One visitor instance runs several passes, so init clears this state before each visit.
         */
        private Element mResult;

        /**
         * Starts the search from a given element. If that search is not successful the search is repeated in the
         * enclosing section and then in the whole document.
         *
         * @param current       The element to start the search from.
         * @param includeContainerParts If part detection should include containerParts.
         * @param forward       Whether the visitor should search forward or backward.
         */
        Element findElement(Element current, boolean includeContainerParts, boolean forward) {
            // The search widens in up to three stages. The top-level container is searched only
            // for container part models, then the enclosing section, then the whole document. Each
            // wider stage starts from the container searched before, so the visit resumes beyond
            // the region already covered.
            Element topContainer = null;
            if (includeContainerParts) {
                topContainer = ElementFinder.getTopLevelAbstractContainer(current);
                if (topContainer != null) {
                    Element result = findElement(topContainer, current, includeContainerParts, forward);
                    if (result != null) {
                        return result;
                    }
                }
            }
            Element startElement = topContainer;
            topContainer = ElementFinder.getParentElement(current, Section.class);
            if (topContainer != null) {
                // Without a previous container, the search starts from the original element.
                Element result = findElement(topContainer, startElement != null ? startElement : current, includeContainerParts, forward);
                if (result != null) {
                    return result;
                }
            }
            startElement = topContainer;
            topContainer = ElementFinder.getParentElement(current, Document.class);
            // Without a document ancestor, there is nothing wider to search.
            if (topContainer == null) {
                return null;
            }
            return findElement(topContainer, startElement != null ? startElement : current, includeContainerParts, forward);
        }

        /**
         * Starts searching a part from a given element in the initial search direction. If no matching part was
         * found the visitor will be called again from the original element with the inverse search direction.
         *
         * @param root          The top level element to start the search from.
         * @param current       The element to start searching the next permitted part from.
         *
         * @return              The permitted part found by the visitor or null.
         */
        private Element findElement(Element root, Element current, boolean includeContainerParts, boolean forward) {

            // initialize state and visit the DOM
            init(includeContainerParts, forward);
            // The requested direction is tried first. The opposite direction is tried from the
            // same start only when nothing was found, so a match in the preferred direction wins.
            findFromOriginalElement(root, current);
            // This may be null if no part matching the search direction has been found.
            if (mResult == null) {
                // reset state and visit the DOM with other search direction from original position
                init(includeContainerParts, !forward);
                findFromOriginalElement(root, current);
            }
            return mResult;
        }

        private void init(boolean includeContainerParts, boolean forward) {
            mIncludeContainerParts = includeContainerParts;
            mResult = null;
            mForward = forward;
            // Inherited visitor state is reset together with the result, so the second pass does
            // not continue from the first.
            mPartRefVisitorSupport = null;
        }

        @Override
        public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData) throws DOMVisitorException {
            DOMVisitorResult result = checkPart(element);
            // An editable section part is refined to a container element when container parts are
            // included. Forward searches use its first visible content, backward searches its
            // last.
            if (DOMVisitorResult.ABORT == result && mIncludeContainerParts) {
                mResult = findContainerElement(element, mForward);
            }
            return result;
        }

        @Override
        public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData) throws DOMVisitorException {
            // Without container parts, container parts and their content are never descended into.
            return mIncludeContainerParts ? checkPart(element) : DOMVisitorResult.SKIP_CHILDREN;
        }

        protected DOMVisitorResult checkPart(Part part) {
            // Invisible parts are skipped together with their children. Visible parts that are not
            // editable are passed through, so editable descendants can still match. The first
            // editable visible part ends the visit.
            if (!isVisible(part)) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            if (mPartHandler.isEditable(part)) {
                mResult = part;
                return DOMVisitorResult.ABORT;
            }
            return DOMVisitorResult.CONTINUE;
        }

        /**
         * Checks a part for visibility. This is true if at least one visible instance exists.
         *
         * @param part      The part.
         * @return          {@code true} if the part is visible, otherwise {@code false}
         */
        private boolean isVisible(Part part) {
            PartInstanceIndex index = part.getPartInstanceIndex();
            List<AbstractPartInstance> instances = index.getPartInstanceList(part);
            // A part without instances counts as invisible, since anyMatch on an empty stream is
            // false.
            return instances.stream().anyMatch(AbstractPartInstance::isVisible);
        }

        /**
         * Retrieves the outermost editable container element on the path to the first or last visible content of a part.
         *
         * @param part      The part to retrieve the first or last element from.
         * @param first     {@code true} if the first matching element should be returned, {@code false} for the last.
         * @return          The element reference or the part itself. This is never {@code null}.
         */
        protected Element findContainerElement(SectionPart part, boolean first) {
            TreePosition startEnd = first ? ElementFinder.getVisibleContentStartEnd(part, true)[0] : ElementFinder.getVisibleContentStartEnd(part)[1];
            if (startEnd != null) {
                Element result = null;

                // This walks from the content up to the part. Later assignments are higher in the
                // tree, so the element kept is the outermost editable container.
                for (Element element = startEnd.resolve(part); element != part; element = element.getParent()) {
                    if (element instanceof ContainerElement && mPartHandler.isEditable(mPartHandler.getParentPart(element))) {
                        result = element;
                    }
                }
                if (result != null) {
                    return result;
                }
            } else {
                // With no visible content, this falls back to the first container element,
                // provided its part is editable.
                ContainerElement result = ElementFinder.findFirstContainerElement(part);
                if (result != null && mPartHandler.isEditable(mPartHandler.getParentPart(result))) {
                    return result;
                }
            }
            // Fallback when no editable container was found: the section part itself.
            return part;
        }

        @Override
        public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
            // Generic containers are descended into only when container parts are part of the
            // search.
            return mIncludeContainerParts ? super.visitContainerStart(element, userData) : DOMVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
            return mIncludeContainerParts ? super.visitStaticContainerStart(element, userData) : DOMVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData) throws DOMVisitorException {
            // Optional container content is never visited.
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
            // Paragraph content is never visited.
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Creates a instance of the finder using a given {@link PartHandler}.
     *
     * @param userRoles     The user roles for checking {@link PartOperation#EDIT} permission to the part.
     * @param partHandler   The {@link PartHandler} being used by the finder.
     */
    public ModelInsertionPointFinder(String[] userRoles, PartHandler partHandler) {
        mUserRoles = userRoles;
        mPartHandler = partHandler;
    }

    /**
     * Creates a instance of the finder using the default {@link PartHandler}.
     *
     * @param userRoles         The user roles for checking {@link PartOperation#EDIT} permission to the part.
     */
    public ModelInsertionPointFinder(String[] userRoles) {
        // The default handler checks EDIT with the same roles that the split checks use.
        this(userRoles, new DefaultPartHandler(userRoles));
    }

    /**
     * Performs the search
     *
     * @param dom           The document.
     * @param position      The position to start from in the document.
     * @param model         The model that is to be inserted into the part.
     * @param instance      A optional instance of the model in the document.
     * @param userRoles     The user roles for checking {@link PartOperation#EDIT} permission to the part.
     *
     * @return              The result of the search which is either a {@link Part} or a {@link ContainerElement}.
     */
    public static Element find(Element dom, TreePosition position, PartRef model, AbstractPartInstance instance,
                               String[] userRoles) {
        ModelInsertionPointFinder finder = new ModelInsertionPointFinder(userRoles);
        return finder.find(dom, position, model, instance);
    }

    /**
     * Performs the search.
     *
     * @param dom           The document.
     * @param position      The position to start from in the document.
     * @param model         The model that is to be inserted into the part.
     * @param instance      A optional instance of the model in the document.
     *
     * @return              The result of the search which is either a {@link Part} or a {@link ContainerElement}.
     */
    public Element find(Element dom, TreePosition position, PartRef model, AbstractPartInstance instance) {
        Element current = position.resolve(dom);
        // Prefer a matching parent; otherwise search the surrounding content.
        Element result = findInParentTree(position, current, model, instance);
        if (result != null) {
            return result;
        }
        // Container part models include container parts in the search. The search runs backward
        // only when the position is the first visible position of a part; otherwise it runs
        // forward.
        return new ModelInsertionPartVisitor().findElement(current, model instanceof ContainerPartRef, !isOnPartStart(position, current));
    }

    /**
     * Checks if the model insertion in a part is allowed by the current {@link PartHandler}.
     *
     * @param part          The part.
     *
     * @return              {@code true} if model insertion in the part is allowed, {@code false} otherwise.
     */
    public boolean isModelInsertionAllowed(Part part) {
        return mPartHandler.isEditable(part);
    }

    /**
     * Finds a parent table for a position or a spanning element of it. Header and footer parts are preferred as
     * target for the ref. In case of such parts the element is returned. Otherwise the table is returned.
     *
     * @param dom           The document.
     * @param position      The position.
     *
     * @return              {@link Table}, {@link TableHeader} or {@link TableFooter} reference or null if the position
     *                      is not in or inside a table.
     */
    public static Element findTable(Element dom, TreePosition position) {
        Element current = position.resolve(dom);
        // Header and footer count only when their parent is the nearest table. One belonging to an
        // outer table around a nested table is ignored.
        Table table = ElementFinder.getParentElement(current, Table.class);
        if (table == null) {
            return null;
        }
        TableHeader header = ElementFinder.getParentElement(current, TableHeader.class);
        if (header != null && header.getParent() == table) {
            return header;
        }
        TableFooter footer = ElementFinder.getParentElement(current, TableFooter.class);
        if (footer != null && footer.getParent() == table) {
            return footer;
        }
        return table;
    }

    /**
     * Checks if the position is the first element of a part.
     *
     * @param position      The position to check.
     * @param current       The resolved position.
     *
     * @return              {@code true} if the resolved position is the first position of a part, {@code false} otherwise.
     */
    private boolean isOnPartStart(TreePosition position, Element current) {
        // Only offset 0 can be a part start. A container part is preferred, then a section part,
        // then a paragraph. A span's translation language selects the language-specific visible
        // start.
        if (position.getOffset() == 0) {
            Language language = current instanceof Span ? ((Span) current).getTranslationLanguage() : null;
            Element parent = ElementFinder.getParentElement(current, ContainerPart.class);
            if (parent == null) {
                parent = ElementFinder.getParentElement(current, SectionPart.class);
                if (parent == null) {
                    parent = ElementFinder.getParentElement(current, Par.class);
                }
            }
            return parent != null && position.equals(ElementFinder.getVisibleContentStartEnd(parent, language, true)[0]);
        }
        return false;
    }

    /**
     * Searches the parent tree for a part or if the position is in the right part directly for a containerized part.
     *
     * @param position      The position to search for the document.
     * @param current       The element the {@code position} resolves to.
     * @param model         The {@link PartRef} to check for a proper part. It may be a {@link ContainerPartRef}. In that
     *                      case containerized parts will be probed as the starting point and result of the search.
     * @param instance      Optional instance in the document for the model.
     * @return              The part if it was found or {@code null} otherwise.
     */
    private Element findInParentTree(TreePosition position, Element current, PartRef model, AbstractPartInstance instance) {
        ElementParentFinder parentFinder = ElementParentFinder.create(null);
        // This first lookup may fall back to a section part for container part models.
        Element parent = findParent(parentFinder, current, model, true);
        if (parent == null) {
            // No matching parent; the caller searches the surrounding content instead.
            return null;
        }
        Element result = null;
        Language language = current instanceof Span ? ((Span)current).getTranslationLanguage() : null;
        Part part = mPartHandler.getParentPart(parent);
        // An editable nearest parent is returned directly unless the position means it should be
        // skipped. In that case it is kept as a fallback and the walk continues above it.
        if (mPartHandler.isEditable(part)) {
            if (!shouldSkipFirstParent(position, current, instance, parent, language)) {
                return parent;
            }
            result = parent;
            parent = parent.getParent();
        } else {
            // A parent that is not editable is passed over by continuing above its part.
            parent = part.getParent();
        }
        // Once a fallback exists, the section fallback is turned off, so only parents matching the
        // model itself are considered.
        for (; (parent = findParent(parentFinder, parent, model, result == null)) != null; parent = parent.getParent()) {
            // The previous step's part, used to detect when the walk crosses into a different
            // part.
            Part currentPart = part;
            part = mPartHandler.getParentPart(parent);
            if (result != null && parent instanceof ExtensionDef) {
                // Stop at extension definitions: use the extension def or the result found below it.
                return shouldSkipParent(position, parent, result, language) && mPartHandler.isEditable(part) ?
                        parent : result;
            }
            // When the walk leaves a part that defines insertion point rules, the result found
            // inside it is kept.
            if (result != null && currentPart != part && !Utils.isEmpty(currentPart.getInsertionPointRules())) {
                return result;
            }
            // The first outer parent that need not be skipped decides the result: the parent
            // itself if editable, otherwise the inner result.
            boolean acceptResult = result != null && !shouldSkipParent(position, parent, result, language);
            boolean editAllowed = mPartHandler.isEditable(part);
            if (acceptResult) {
                return editAllowed ? parent : result;
            }
            // An editable parent that has to be skipped becomes the new fallback.
            if (editAllowed) {
                result = parent;
            }
        }
        // Null when no editable parent was met.
        return result;
    }

    /**
     * Finds the nearest part in the parent tree of a currently visited element that is acceptable as valid
     * parent for the model to insert.
     *
     * @param parentFinder      The helper that finds the parent element.
     * @param current           The current element to check for being a valid parent.
     * @param model             The model for the parent.
     * @param allowSection      {@code true} if finding a section part for a container part model is allowed, {@code false} otherwise.
     * @return                  The matching parent or {@code null} if none was found.
     */
    private Element findParent(ElementParentFinder parentFinder, Element current, PartRef model, boolean allowSection) {
        Element parent = parentFinder.findParent(current, model);
        // For container part models, a section part may stand in when no parent matches. A freshly
        // built SectionPartRef serves as the lookup template.
        return parent == null && allowSection && model instanceof ContainerPartRef ?
                parentFinder.findParent(current, (Element)SectionPartRef.builder(null).build()) : parent;
    }

    /**
     * Checks a element if its content creates enough visible elements for inserting a model into it before or behind a given position.
     *
     * @param position      The position.
     * @param current       The resolved position from the {@code position} in the document.
     * @param instance      An optional instance that has to be checked for being the parent.
     * @param parent        The parent part to check.
     * @param language      The language of the {@link AbstractPartInstance}.
     * @return              {@code true} if inserting before or behind the position is allowed and the parent should be skipped in searching,
     *                      {@code false} otherwise.
     */
    private boolean shouldSkipFirstParent(TreePosition position, Element current, AbstractPartInstance instance, Element parent, Language language) {
        TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(parent, language);
        if (startEnd[0] != null && startEnd[1] != null) {
            DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
            // Inside the model designer, the parent is never skipped.
            if (designerContext != null && designerContext.insideModelDesigner(current)) {
                return false;
            }
            // At the start of the parent it is skipped unless it is an extension definition.
            if (position.equals(startEnd[0]) && !(parent instanceof ExtensionDef)) {
                return true;
            }
            if (position.equals(startEnd[1])) {
                // An empty span at the end does not cause the parent to be skipped.
                return !(current instanceof Span && ((Span) current).getItemCount() == 1 && ((Span) current).getText(null).isEmpty());
            }
            // If the parent can be split at the position it is not skipped.
            if (ElementSplitOperator.isSplitPossible(position, new TreePosition(parent), current, instance, mUserRoles)) {
                return false;
            }
            TreePosition parentPosition = new TreePosition(parent);
            // Otherwise check whether the top part below the parent can be split.
            AbstractPart part = ElementFinder.getTopPart(current, parent);
            if (part != null) {
                TreePosition partPosition = new TreePosition(part, 1);
                if (ElementSplitOperator.isSplitPossible(partPosition, parentPosition, current, instance, mUserRoles)) {
                    return false;
                }
            }
            // Skip the parent if the current element lies in the last visible child of the parent.
            TreePosition currentPosition = new TreePosition(current);
            TreePosition lastPosition = startEnd[1];
            // cut shortens startEnd[1] in place, so this must stay its last use. Example: with the
            // parent at depth 2, lastPosition is cut to depth 3, the parent's child holding the
            // last visible content. The current position is then cut to that same depth and
            // compared.
            lastPosition.cut(parentPosition.length() + 1);
            currentPosition.cut(lastPosition.length());
            return currentPosition.equalElement(lastPosition);
        }
        // Nothing visible so not really sensible to skip it.
        return false;
    }

    /**
     * Checks a element if its content creates enough visible elements for inserting a model into it before or behind a given position.
     *
     * @param position      The position.
     * @param parent        The parent part to check.
     * @param currentParent The result found so far below {@code parent}.
     * @param language      The language of the {@link AbstractPartInstance}.
     * @return              {@code true} if inserting before or behind the position is allowed, {@code false} otherwise.
     */
    private boolean shouldSkipParent(TreePosition position, Element parent, Element currentParent, Language language) {
        TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(parent, language);
        // A position at the parent's visible start always skips the parent.
        if (position.equals(startEnd[0])) {
            return true;
        }
        TreePosition currentPosition = new TreePosition(currentParent);
        // The parent is skipped when the result lies in the child holding its last visible
        // content. startEnd[1] is shortened in place to the depth of the result's position.
        startEnd[1].cut(currentPosition.length());
        return currentPosition.equalElement(startEnd[1]);
    }
}
