/*
 * Defines the element that holds the local content of an extension inside the document tree and
 * keeps it linked to its Extension. Assigning an extension replaces the children with clones of
 * the extension's original last-changed definition, or of the extension itself. Existing part
 * instances are carried over by position through a temporary PartInstanceInfoNode tree. Adding a
 * child can lazily create a matching extension on the enclosing part reference, and changed()
 * records this definition as the extension's latest edit. dissolve() moves the children out and
 * then deletes the definition. The builders, the undelete helper and the delete operation keep the
 * extension's last-changed and assigned pointers on live definitions.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementMoveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;

import java.util.ArrayList;
import java.util.List;

/**
 * A definition for an extension.
 * 
 * @param <P>
 *            type of the parent element
 * @param <T>
 *            type of the child element
 * @param <E>
 *            the concrete ExtensionDef class
 */
public abstract class ExtensionDef<P extends Element, T extends Element, E extends ExtensionDef> extends AbstractElement<P, T, E>
    implements AbstractElement.DeleteOperationFactory {
    /**
     * The extension this definition belongs to. It stays null until assigned, and
     * ensureCorrespondingExtension checks for that null before creating an extension when a child
     * is added.
     */
    protected Extension mExtension;

    /**
     * Rebuilds a deleted definition through a builder and moves the extension's pointers from the
     * deleted instance to the rebuilt one.
     */
    public static abstract class ExtensionDefUndeleteImpl<T extends ExtensionDef, B extends ExtensionDef.Builder> extends
        AbstractElementUndeleteImpl<T, B> {
        protected ExtensionDefUndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        @Override
        protected void initializeBuilder(T element, B builder) {
            super.initializeBuilder(element, builder);
            Extension extension = element.getExtension();
            builder.setExtension(extension);
            if (extension != null) {
                // Compared by identity. The last-changed pointer switches to the builder's new
                // instance only if it still names the element being rebuilt.
                if (extension.getLastChangedExtensionDef() == element) {
                    extension.setLastChangedExtensionDef((ExtensionDef) builder.getBuiltInstance());
                }
                // Like the last-changed check above, the assigned def is replaced by the rebuilt
                // instance only when it was this element.
                if (extension.getAssignedExtensionDef() == element) {
                    extension.setAssignedExtensionDef((ExtensionDef) builder.getBuiltInstance());
                }
            }
        }
    }

    /**
     * Builder shared by the concrete definitions. It fills the instance returned by
     * getBuiltInstance and generates ids that do not clash with existing definitions.
     */
    public static abstract class Builder<T extends ExtensionDef, B extends ExtensionDef.Builder, P extends Element> extends
        AbstractElement.Builder<T, B, P> {
        private static final String EXTENSION_DEF_ID_PREFIX = "Extension";

        protected Builder(P parent) {
            super(parent);
        }

        /**
         * Unlike ExtensionDef.setExtension, this only stores the reference and may claim the
         * assigned slot. It neither checks compatibility nor clones content.
         */
        public ExtensionDef.Builder setExtension(Extension extension) {
            ExtensionDef extensionDef = (ExtensionDef) getBuiltInstance();
            extensionDef.mExtension = extension;
            extensionDef.checkAssignedExtensionDef(extension);
            return this;
        }

        /**
         * Prefers the extension with the same id on the nearest enclosing part reference, so a
         * copied definition binds to that reference's extension. It falls back to the given
         * extension when there is no such reference, the argument is null, or no id matches.
         */
        private Extension getCorrespondingExtension(Extension extension) {
            Extension ext = null;
            PartRef extensionParent = ((ExtensionDef) getBuiltInstance()).findPartRefParent();
            if (extensionParent != null && extension != null) {
                ext = extensionParent.getExtension(extension.getId());
            }
            if (ext == null) {
                ext = extension;
            }
            return ext;
        }

        /**
         * Generates a new, unique (within the element context) id.
         *
         * @param parent        the parent element
         * @param prefixToCheck the prefix to check
         * @return the new ID
         */
        public static String generateNewId(Element parent, String prefixToCheck) {
            // With no parent there is nothing to compare against, so the prefix itself is
            // returned.
            if (parent == null) {
                return prefixToCheck;
            }
            Element element = parent;
            // Starts at parent itself and climbs to the nearest RootPart or PartRef, whose
            // extension definitions form the uniqueness scope.
            while (!(element instanceof RootPart) && !(element instanceof PartRef)) {
                element = element.getParent();
            }

            if (element instanceof AbstractElement) {
                List<ExtensionDef> extensionDefinitions = ((AbstractElement) element).getExtensionDefinitions();
                for (int i = 1; i <= Integer.MAX_VALUE; i++) {
                    String newId = prefixToCheck;
                    // The default prefix always gets a number, while other prefixes get one only
                    // when the bare prefix is taken. Example: prefix "Extension" with Extension1
                    // and Extension2 taken yields Extension3. An unused prefix "Intro-en" is
                    // returned as is; if it is taken, the loop tries Intro-en1, Intro-en2 and so
                    // on.
                    if (prefixToCheck.equals(EXTENSION_DEF_ID_PREFIX) || i != 1 || isExtensionDefIdUsed(newId, extensionDefinitions)) {
                        newId += String.valueOf(i);
                    }
                    if (!isExtensionDefIdUsed(newId, extensionDefinitions)) {
                        return newId;
                    }
                }
            }
            // Reached when the scope element is not an AbstractElement.
            return null;
        }

        public static String generateNewId(Element parent) {
            return generateNewId(parent, EXTENSION_DEF_ID_PREFIX);
        }

        private static boolean isExtensionDefIdUsed(String newId, List<ExtensionDef> extensionDefinitions) {
            for (ExtensionDef extensionDef : extensionDefinitions) {
                if (newId.equals(extensionDef.getId())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public B setElement(T element) {
            B result = super.setElement(element);
            // Ensure the corresponding extension of the enclosing part reference is referenced.
            setExtension(getCorrespondingExtension(element.mExtension));
            return result;
        }

        @Override
        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);
            return (B) this;
        }
    }

    /**
     * Snapshot node mirroring the old child tree. Each node records a child and, for parts, the
     * instances kept from the index, so they can be reattached after the children are replaced by
     * clones.
     */
    private class PartInstanceInfoNode {
        private List<PartInstanceInfoNode> mChildren = new ArrayList<>();
        private Element mElement;
        /**
         * Null for nodes that are not parts, and restoreOldInstances skips reattachment for those.
         */
        private List<PartInstanceIndex.PartInstanceInfo> mInstanceInformations;

        public PartInstanceInfoNode(AbstractPart part, List<PartInstanceIndex.PartInstanceInfo> instanceInformations) {
            mElement = part;
            mInstanceInformations = instanceInformations;
        }

        public PartInstanceInfoNode(Element element) {
            mElement = element;
        }

        public List<PartInstanceIndex.PartInstanceInfo> getInstanceInformations() {
            return mInstanceInformations;
        }

        public Element getElement() {
            return mElement;
        }

        /**
         * Points a node at the freshly cloned element in the same position, so the recursive
         * restore walks the new tree.
         */
        public void setElement(Element element) {
            mElement = element;
        }

        public void addChild(PartInstanceInfoNode child) {
            mChildren.add(child);
        }

        public List<PartInstanceInfoNode> getChildren() {
            return mChildren;
        }
    }

    /**
     * Children live in a DefaultElementList, and the extension stays null until set.
     */
    protected ExtensionDef(P parent) {
        super(parent, new DefaultElementList());
    }

    /**
     * Get the extension to this ExtensionDef element.
     *
     * @return the extension
     */
    public Extension getExtension() {
        return mExtension;
    }

    /**
     * Set the extension to set to this ExtensionDef.
     *
     * @param extension the extension
     */
    public void setExtension(Extension extension) throws Extension.ExtensionException {
        // The incompatibility message names the extension id and the simple class names of the
        // extension and of this definition.
        if (!isExtensionCompatible(extension)) {
            throw new Extension.ExtensionException(DOMMessagesService.Instance.get()
                .extensionAssign_IncompatibleExtension(extension.getId(), extension.getClass().getSimpleName(),
                    getClass().getSimpleName()), extension);
        }
        // Identity check: when this definition is already the extension's original last-changed
        // one, its content is the source and nothing is rebuilt.
        if (extension.getOriginalLastChangedExtensionDef() != this) {
            // Clone the source content and keep the existing part instances.
            mExtension = extension;
            boolean cloningExtensionDef = extension.getOriginalLastChangedExtensionDef() != null;
            // Example: if another definition was edited last, its children are cloned; if none
            // was, the extension's own children are the source.
            Element parent = cloningExtensionDef ? extension.getOriginalLastChangedExtensionDef() : extension;
            PartInstanceInfoNode instanceInfoRoot = new PartInstanceInfoNode(this);
            // The snapshot is taken before clearChildren; otherwise the old children would be gone
            // before their part instances were recorded.
            collectOldInstances(instanceInfoRoot);
            clearChildren();
            // Only children that are AbstractVisitableParent are cloned, each into this
            // definition.
            for (Object child : parent.getChildren()) {
                if (child instanceof AbstractVisitableParent) {
                    ((AbstractVisitableParent) child).clone(this);
                }
            }
            // The same source definition serves as the parallel tree, so local data of matching
            // part instances can be copied from it. It is null when the extension itself was the
            // source.
            restoreOldInstances(instanceInfoRoot, extension.getOriginalLastChangedExtensionDef());
            checkAssignedExtensionDef(extension);
        }
    }

    /**
     * Makes this the assigned definition only when the extension has none yet and this definition
     * is not nested inside an extension.
     */
    protected void checkAssignedExtensionDef(Extension extension) {
        if (extension != null && extension.getOriginalAssignedExtensionDef() == null && !hasExtensionParent()) {
            extension.setAssignedExtensionDef(this);
        }
    }

    /**
     * Check if an ancestor of this element is an extension.
     *
     * @return true if we have an extension parent.
     */
    private boolean hasExtensionParent() {
        Element current = this;
        while (current.getParent() != null) {
            if (current.getParent() instanceof Extension) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Depth-first walk that builds the snapshot under the given node in child order, so entry i of
     * a node's list matches child i of its element.
     */
    private void collectOldInstances(PartInstanceInfoNode parent) {
        parent.getElement().getChildren().forEach(c -> {
            PartInstanceInfoNode info = null;
            if (c instanceof AbstractPart) {
                // PartInstanceIndex.keepInstances supplies the part's instance information, which
                // is stored and later handed back through addInstances.
                info = new PartInstanceInfoNode((AbstractPart) c, PartInstanceIndex.keepInstances((AbstractPart) c));
                parent.addChild(info);
            } else if (c instanceof Element) {
                info = new PartInstanceInfoNode((Element) c);
                parent.addChild(info);
            }
            collectOldInstances(info);
        });
    }

    /**
     * Pairs new children, snapshot nodes and source children by index only. Example: old children
     * [text, part with 2 instances] and cloned [text', part'] put both kept instances on part'.
     * Their nested instances lose their part, and they copy local data from instances 0 and 1 of
     * the source's part at index 1.
     */
    private void restoreOldInstances(PartInstanceInfoNode parent, Element parallelElement) {
        ElementList<?> elementChildren = parent.getElement().getChildren();
        ElementList<?> parallelChildren = parallelElement != null ? parallelElement.getChildren() : null;
        List<PartInstanceInfoNode> instanceChildren = parent.getChildren();
        // New children beyond the snapshot's length get no restored instances.
        for (int i = 0; i < elementChildren.size(); i++) {
            Element child = (Element) elementChildren.get(i);
            Element parallelChild = getParallelChild(parallelChildren, i);
            if (i < instanceChildren.size()) {
                if (child instanceof AbstractPart) {
                    if (i < instanceChildren.size() && instanceChildren.get(i).getInstanceInformations() != null) {
                        List<PartInstanceIndex.PartInstanceInfo> instanceInformations = instanceChildren.get(i).getInstanceInformations();
                        List<AbstractPartInstance> parallelInstances;
                        // Local data is copied only when the source child at the same index is
                        // also a part.
                        if (parallelChild instanceof AbstractPart) {
                            AbstractPart parallelPart = (AbstractPart) parallelChild;
                            parallelInstances = parallelPart.getPartInstanceIndex().getPartInstanceList(parallelPart);
                        } else {
                            parallelInstances = null;
                        }
                        for (int instanceIndex = 0; instanceIndex < instanceInformations.size(); instanceIndex++) {
                            PartInstanceIndex.PartInstanceInfo info = instanceInformations.get(instanceIndex);
                            AbstractPartInstance<?> instance = info.getInstance();
                            ElementList<AbstractPartInstance> childInstanceChildren = instance.getChildren();
                            // Nested instances have their part cleared, detaching them from the
                            // parts of the discarded children.
                            resetPart(childInstanceChildren);
                            // Copies by position: the k-th kept instance takes data from the k-th
                            // source instance, and extra kept instances keep their own data.
                            if (parallelInstances != null && instanceIndex < parallelInstances.size()) {
                                instance.copyLocalDataNodesFrom(parallelInstances.get(instanceIndex));
                            }
                        }
                        // Re-registers the kept instances on the cloned part in the index.
                        PartInstanceIndex.addInstances((AbstractPart) child, instanceInformations);
                    }
                }
                // Runs for every matched position, part or not, so the second pass recurses into
                // the new tree.
                instanceChildren.get(i).setElement(child);
            }
        }
        // The second pass descends only after every node at this level points at its new child.
        for (int i = 0; i < elementChildren.size(); i++) {
            if (i < parent.getChildren().size()) {
                restoreOldInstances(parent.getChildren().get(i), getParallelChild(parallelChildren, i));
            }
        }
    }

    /**
     * Recursively clears the part of every instance below the given list, depth-first.
     */
    private void resetPart(ElementList<AbstractPartInstance> childInstanceChildren) {
        for (AbstractPartInstance<?> childInstance : childInstanceChildren) {
            childInstance.setPart(null);
            resetPart(childInstance.getChildren());
        }
    }

    /**
     * Returns null when there is no source tree or it has no child at index i, so a shorter source
     * tree does not throw here.
     */
    private Element getParallelChild(ElementList<?> parallelChildren, int i) {
        Element parallelChild;
        if (parallelChildren != null && i < parallelChildren.size()) {
            parallelChild = (Element) parallelChildren.get(i);
        } else {
            parallelChild = null;
        }
        return parallelChild;
    }

    /**
     * Checks if the passed extension is compatible with this extension definition.
     *
     * @param extension the extension
     * @return true if they are compatible
     */
    protected abstract boolean isExtensionCompatible(Extension extension);

    /**
     * Check if the passed object is a valid child of this tree element.
     *
     * @param child the child
     * @return true if the passed object is a valid child
     */
    public abstract boolean isChildCompatible(Object child);

    /**
     * This method deletes the extension def, all children will be moved before this extension def. After this method the
     * extension definition will not exist anymore.
     *
     * @return the operations executed to dissolve the extension def
     * @throws OperationFailedException when an operation fails
     */
    public List<Operation> dissolve() throws OperationFailedException {
        List<Operation> operations = new ArrayList<>();
        ElementMoveOperator moveOperator = new ElementMoveOperator();
        Extension extension = getExtension();
        ExtensionDef extensionDef = null;
        // The definition to dissolve is the extension's original last-changed one. Only for a
        // definition nested inside extension content does it fall back to the original assigned
        // one.
        if (extension != null) {
            extensionDef = extension.getOriginalLastChangedExtensionDef();
            if (extensionDef == null && hasExtensionParent()) {
                extensionDef = extension.getOriginalAssignedExtensionDef();
            }
        }
        // Falls back to this definition when none is found or the chosen one is not attached.
        if (extensionDef == null || !extensionDef.isAttached()) {
            extensionDef = this;
        }
        // Position of the definition being dissolved. Each move receives a new TreePosition built
        // from it.
        TreePosition thisPosition = new TreePosition(extensionDef);
        ElementList<T> children = extensionDef.getChildren();
        // Walks backwards so the indices of children still to move stay valid as moved children
        // leave the list.
        for (int i = children.size() - 1; i >= 0; i--) {
            T child = children.get(i);
            if (child instanceof Element) {
                Operation moveElementOrAddOperation = moveOperator.moveElementOrAddAsSibling(new TreePosition(thisPosition), (Element) child);
                // Moves and the delete are marked silent on changed elements. The caller receives
                // them in execution order, moves first and delete last.
                if (moveElementOrAddOperation instanceof AbstractOperation) {
                    ((AbstractOperation) moveElementOrAddOperation).setSilentOnChangedElements(true);
                }
                // Each move is executed immediately against the child's root, so the children list
                // changes during the loop.
                moveElementOrAddOperation.execute((Element) child.getRoot());
                operations.add(moveElementOrAddOperation);
            }
        }

        // The delete is executed against the root of this element, not of the chosen definition.
        Operation deleteOperation = extensionDef.delete();
        if (deleteOperation instanceof AbstractOperation) {
            ((AbstractOperation) deleteOperation).setSilentOnChangedElements(true);
        }
        deleteOperation.execute(getRoot());
        operations.add(deleteOperation);
        return operations;
    }

    /**
     * Records this definition as the extension's latest edit and flags that a reassign is needed.
     * It does nothing while no extension is set.
     */
    public void changed() {
        if (mExtension != null) {
            mExtension.setLastChangedExtensionDef(this);
            mExtension.setReassignNeeded(true);
        }
    }

    /**
     * Lazily creates and registers a matching extension for a definition that has an id but no
     * extension. This happens only if an enclosing part reference exists and has no extension with
     * this id.
     */
    private void ensureCorrespondingExtension() {
        if (mExtension == null && mId != null) {
            PartRef extensionParent = findPartRefParent();
            if (extensionParent != null) {
                Extension extension = extensionParent.getExtension(getId());
                if (extension == null) {
                    Extension correspondingExtension = getNewCorrespondingExtension(extensionParent);
                    // A failed assignment is swallowed, and the new extension is still added to
                    // the part reference.
                    try {
                        this.setExtension(correspondingExtension);
                    } catch (Extension.ExtensionException e) {
                        // ignore
                    }
                    extensionParent.addExtension(correspondingExtension);
                    // The definition enclosing the part reference is marked changed, so its own
                    // extension records the edit.
                    ExtensionDef parentExtensionDef = extensionParent.getExtensionDefParent(false);
                    if (parentExtensionDef != null) {
                        parentExtensionDef.changed();
                    }
                }
            }
        }
    }

    /**
     * Walks up from the parent. An enclosing ExtensionDef without an extension ends the search
     * with null. Otherwise the walk continues from the parent of that extension's parent instead
     * of the definition's own ancestors.
     */
    protected PartRef findPartRefParent() {
        Element parent = getParent();
        while (parent != null) {
            if (parent instanceof PartRef) {
                return (PartRef) parent;
            }
            if (parent instanceof ExtensionDef) {
                if (((ExtensionDef) parent).getExtension() == null) {
                    return null;
                }
                parent = ((ExtensionDef) parent).getExtension().getParent();
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The extension is ensured before inserting because setExtension rebuilds the children and
     * would otherwise drop the new child. The indexed variant below does the same.
     */
    @Override
    protected void addChild(T child) {
        ensureCorrespondingExtension();
        super.addChild(child);
    }

    @Override
    protected void addChild(T child, int index) {
        ensureCorrespondingExtension();
        super.addChild(child, index);
    }

    /**
     * Subclass factory for the extension that is created lazily for the given part reference.
     */
    protected abstract Extension getNewCorrespondingExtension(PartRef extensionParent);

    @Override
    public ElementList<T> getChildren() {
        return super.getChildren();
    }

    /**
     * Delete operation that, on redo, also clears the extension's last-changed and assigned
     * pointers so they no longer name the deleted definition.
     */
    public static class DeleteExtensionDefOperation extends DeleteOperation {
        private ExtensionDef extensionDef;

        protected DeleteExtensionDefOperation(TreePosition position, AbstractElement toDelete) {
            super(position, toDelete);
            // Stays null when the deleted element is not a definition, in which case redo performs
            // only the base delete.
            if (toDelete instanceof ExtensionDef) {
                extensionDef = (ExtensionDef) toDelete;
            }
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition result = super.doRedo(dom);
            if (extensionDef != null) {
                Extension extension = extensionDef.getExtension();
                if (extension != null) {
                    extension.setLastChangedExtensionDef(null);
                    extension.setAssignedExtensionDef(null);
                    // Unless change events are disabled, the parent of the extension's first
                    // original is notified.
                    if (!mDisableFireElementChanged) {
                        this.fireElementChanged(extension.getFirstOriginal().getParent());
                    }
                }
            }
            return result;
        }
    }

    /**
     * Implements AbstractElement.DeleteOperationFactory so that deleting a definition produces a
     * DeleteExtensionDefOperation.
     */
    @Override
    public DeleteOperation createDeleteOperation(TreePosition position, AbstractElement element) {
        return new DeleteExtensionDefOperation(position, element);
    }
}
