package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.exception.UncategorizedException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * An extension is attached to a part reference. It can be assigned to a compatible definition (ExtensionDef) of the
 * part reference. A copied extension keeps a reference to its original, unless storing the original is disabled.
 *
 */
public abstract class Extension<P extends PartRef, C extends Element, E extends Extension> extends AbstractElement<P, C, E> {
	private ExtensionDef<P, C, ?> mLastChangedExtensionDef;
	private boolean mReassignNeeded = false;
	/**
	 * Set only in Builder.copyFrom while storing originals is enabled. Copies of copies form a
	 * chain that ends at an extension whose mOriginal is null.
	 */
	protected Extension<P, C, E> mOriginal;
	private ExtensionDef<P, C, ?> mAssignedExtensionDef;

	protected Extension(P parent) {
		super(parent, new DefaultElementList());
	}

	/**
	 * @return Information indicating whether this extension needs to be reassigned to a new definition. This flag
	 * is maintained on the original extension.
	 */
	public boolean isReassignNeeded() {
		// The flag is read from the head of the chain; the local field only counts on an extension
		// that is not a copy.
		if (mOriginal != null)
			return mOriginal.isReassignNeeded();
		else
			return mReassignNeeded;
	}

	public void setReassignNeeded(boolean reassignNeeded) {
		// Writes this instance and every original up the chain. Copies made from this instance are
		// not updated.
		mReassignNeeded = reassignNeeded;
		if (mOriginal != null)
			mOriginal.setReassignNeeded(reassignNeeded);
	}

	/**
	 * Sets the last changed definition on this extension and on its original.
	 *
	 * @param extensionDef
	 */
	public void setLastChangedExtensionDef(ExtensionDef<P, C, ?> extensionDef) {
		mLastChangedExtensionDef = extensionDef;
		if (mOriginal != null)
			mOriginal.setLastChangedExtensionDef(extensionDef);
	}

	/**
	 * @return The definition this extension was last changed by.
	 */
	public ExtensionDef<P, C, ?> getLastChangedExtensionDef() {
		// Only this instance's value. For the head of the chain use
		// getOriginalLastChangedExtensionDef.
		return mLastChangedExtensionDef;
	}

	public ExtensionDef<P, C, ?> getOriginalLastChangedExtensionDef() {
		// Walks to the first original. For copy C of B of A, A's value is returned.
		if (mOriginal == null)
			return mLastChangedExtensionDef;
		else
			return mOriginal.getOriginalLastChangedExtensionDef();
	}

	/**
	 * Sets the assigned definition on this extension and on its original.
	 *
	 * @param extensionDef
	 */
	public void setAssignedExtensionDef(ExtensionDef<P, C, ?> extensionDef) {
		this.mAssignedExtensionDef = extensionDef;
		if (mOriginal != null)
			mOriginal.setAssignedExtensionDef(extensionDef);
	}

	/**
	 * @return The definition, that is assigned to this extension instance.
	 */
	public ExtensionDef<P, C, ?> getAssignedExtensionDef() {
		return mAssignedExtensionDef;
	}

	public ExtensionDef<P, C, ?> getOriginalAssignedExtensionDef() {
		if (mOriginal == null)
			return mAssignedExtensionDef;
		else
			return mOriginal.getOriginalAssignedExtensionDef();
	}

	/**
	 * @return true, if this extension is assigned to an ExtensionDef that is a child of the parent.
	 */
	public boolean isAssigned() {
		// Matches by identity, not equals. Every entry of getExtensionDefinitions() must be an
		// ExtensionDef or the cast throws.
		for (Object def : getParent().getExtensionDefinitions())
			if (((ExtensionDef) def).getExtension() == this)
				return true;
		return false;
	}

	/**
	 * @return The extension this one was copied from, or null.
	 */
	public Extension getOriginal() {
		return mOriginal;
	}

	/**
	 * @return The first extension in the chain of originals, that is not a copy itself.
	 */
	public Extension getFirstOriginal() {
		Extension result = this;
		// Returns this when the extension is not a copy.
		while (result.getOriginal() != null) {
			result = result.getOriginal();
		}
		return result;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(super.toString());
		result.append("\nChildren:\n");
		for (Element child : getChildren()) {
			result.append(child.toString());
			result.append("\n");
		}

		return result.toString();
	}

	/**
	 * Redo removes the extension from its PartRef and undo adds it back. mExtension stays null
	 * unless toDelete is an Extension; delete() always passes an Extension.
	 */
	private static class DeleteExtensionOperation extends DeleteOperation {
		private Extension mExtension;

		protected DeleteExtensionOperation(TreePosition position, AbstractElement toDelete) {
			super(position, toDelete);
			if (toDelete instanceof Extension) {
				mExtension = (Extension) toDelete;
			}
		}

		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// The parent is read at redo time. If it is not a PartRef nothing is removed, but the
			// position is still returned.
			Element parent = mExtension.getParent();
			if (parent instanceof PartRef) {
				((PartRef)parent).removeExtension(mExtension);
			}

			return getPosition();
		}

		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			Element parent = mExtension.getParent();
			if (parent instanceof PartRef) {
				((PartRef)parent).addExtension(mExtension);
			}

			return getPosition();
		}
	}

	public Operation delete() {
		// The position is taken from the parent before anything is removed.
		return new DeleteExtensionOperation(new TreePosition(getParent()), this);
	}

	public abstract static class Builder<T extends Extension, B extends Builder, P extends PartRef>
			extends AbstractElement.Builder<T, B, P> {
		protected Builder(P parent) {
			super(parent);
		}

		public B copyFrom(T instanceToCopy) {
			super.copyFrom(instanceToCopy);
			if (!DisableStoreOriginalContext.isStoreOriginalDisabled()) {
				// The definitions are set before mOriginal is assigned. The setters therefore only
				// write the new copy and do not propagate into the source's chain.
				getBuiltInstance().setLastChangedExtensionDef(instanceToCopy.getLastChangedExtensionDef());
				getBuiltInstance().setAssignedExtensionDef(instanceToCopy.getAssignedExtensionDef());
				getBuiltInstance().mOriginal = instanceToCopy;
			} else {
				// without storing the original, the definition references are not transferred;
				// instead the copy receives copies of the definition's children.
				if (instanceToCopy.getLastChangedExtensionDef() != null) { // Extension may be not assigned
					// replace the children with clones of the last changed definition's children
					getBuiltInstance().clearChildren();
					// Each child is cloned with the new copy as its parent. Children must be
					// AbstractVisitableParent, or the cast throws.
					for (Object child : instanceToCopy.getLastChangedExtensionDef().getChildren())
						((AbstractVisitableParent)child).clone(getBuiltInstance());
				}
			}

			return (B) this;
		}

		/**
		 * Does nothing, so building an extension never attaches it to its parent PartRef.
		 */
		public void addToParent(T builtInstance) {
		}
	}

	/**
	 * ExtensionException signals a problem, that can be related to a specific Extension. The user of the exception
	 * can use this to evaluate, how to handle the exceptions semantic and which DocumentName is affected.
	 *
	 */
	public static class ExtensionException extends UncategorizedException {
		private Extension mRelatedExtension;
		private DocumentName mRelatedDocumentName;

		public ExtensionException(String message, Extension relatedExtension) {
			super(message);
			mRelatedExtension = relatedExtension;
			// Resolved once, at construction. The first original's parent must be a PartRef, or
			// the cast in findRelatedDocumentName throws.
			mRelatedDocumentName = findRelatedDocumentName();
		}

		private DocumentName findRelatedDocumentName() {
			PartRef extensionParent = (PartRef) mRelatedExtension.getFirstOriginal().getParent();
			// The search starts above the extension's own PartRef. The result is null when no
			// PartRef is found.
			PartRef parent = ElementFinder.getParentPartRef(extensionParent.getParent());
			if (parent != null)
				return DocumentName.fromResourceName(parent.getUri());
			return null;
		}

		public Extension getRelatedExtension() {
			return mRelatedExtension;
		}

		public DocumentName getDocumentName() {
			return mRelatedDocumentName;
		}
	}

	private static class DisableStoreOriginalContext implements Context {
		public static boolean isStoreOriginalDisabled() {
			// Storing is disabled while an entry for this class is present in the registry.
			return ContextRegistry.getInstance().get(DisableStoreOriginalContext.class) != null;
		}
	}

	/**
	 * Disables storing a reference to the original when extensions are copied, until
	 * {@link #enableStoreOriginal()} is called.
	 */
	public static void disableStoreOriginal() {
		// Must be paired with enableStoreOriginal, which pops one entry.
		ContextRegistry.getInstance().push(DisableStoreOriginalContext.class, new DisableStoreOriginalContext());
	}

	/**
	 * See {@link #disableStoreOriginal()}.
	 */
	public static void enableStoreOriginal() {
		ContextRegistry.getInstance().pop(DisableStoreOriginalContext.class);
	}

	/**
	 * @param parent the parent of the copy
	 * @param storeOriginal specifies, if the original extension should be referenced.
	 * @return the copy
	 */
	public E clone(P parent, boolean storeOriginal) {
		if (!storeOriginal) {
			// With storeOriginal true the registry is left untouched, so an outer
			// disableStoreOriginal still applies to this clone.
			ContextRegistry.getInstance().push(DisableStoreOriginalContext.class, new DisableStoreOriginalContext());
		}
		try {
			return (E) super.clone(parent);
		} finally {
			// The pop runs in finally, so the registry stays balanced even if cloning throws.
			if (!storeOriginal) {
				ContextRegistry.getInstance().pop(DisableStoreOriginalContext.class);
			}
		}
	}

	@Override
	public void reparent(P parent) {
		super.reparent(parent);
	}
}
