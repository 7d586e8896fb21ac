/*
 * Mirrors a model dialog syntax element as a list of child model objects, one per recognised
 * dialog item, and keeps the two in step. The constructor and mergeChanges build or reconcile the
 * children from the syntax element through ModelObjectFactory. add and remove edit both the list
 * and the syntax tree and then fire a StructureChangeEvent, and adds and merges re-sort the list
 * with orderChildren. A listener registered on the enclosing document turns syntax property
 * changes into PropertyChangeEvents on the matching child, and dispose unregisters it.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.StructureChangeEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.ModelDialogContainerPropertySource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Container for model objects that reflects a model dialog program object.
 */
public class ModelDialogContainerObject extends AbstractModelObject
{
	/**
	 * Top-level children in display order; after any add or merge, bevels come first. getChildren
	 * hands out this same list, so edits made through it skip both the sort and the events.
	 */
	private final List<AbstractModelObject> mModelObjects;
	/**
	 * Set by the field initializer, which runs after the superclass constructor and before
	 * setupListener in the constructor body, so the listener exists by the time it is registered.
	 */
	private final ISyntaxPropertyChangeListener mListener = createListener();
	/**
	 * Document the listener is currently registered on; null until an enclosing
	 * MTextDocumentSyntax is found.
	 */
	private MTextDocumentSyntax mDocument;

	public ModelDialogContainerObject(ModelDialogSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
		setupListener(element);
		mModelObjects = new ArrayList<AbstractModelObject>();
		// A null element yields an empty container; its syntax is created later by add or
		// getElement(true).
		if (element == null)
			return;
		int cnt = element.getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			// Syntax children the factory does not know yield null and are left out rather than
			// failing.
			AbstractModelObject model = ModelObjectFactory.createModelObject(
					element.getChild(i), dialogFactoryProvider);
			if (model != null)
				add(model);
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Unregisters from the document so the document stops calling into this container through
		// the listener.
		if (mDocument != null)
			mDocument.removePropertyChangeListener(mListener);
	}

	private void setupListener(ModelDialogSyntax element)
	{
		if (element == null)
			return;
		// Walks up the parent chain to the nearest MTextDocumentSyntax; if there is none, any
		// earlier registration is kept.
		ISyntaxElement parent = element.getParent();
		while (parent != null)
		{
			if (parent instanceof MTextDocumentSyntax)
			{
				MTextDocumentSyntax doc = (MTextDocumentSyntax) parent;
				// Registration moves only when the document differs, so calling setElement again
				// within one document never adds the listener twice.
				if (mDocument != doc)
				{
					if (mDocument != null)
						mDocument.removePropertyChangeListener(mListener);
					mDocument = doc;
					doc.addPropertyChangeListener(mListener);
				}
				return;
			}
			parent = parent.getParent();
		}
	}

	ISyntaxPropertyChangeListener createListener()
	{
		return new ISyntaxPropertyChangeListener()
		{
			public void propertyChanged(SyntaxPropertyChangeEvent event)
			{
				// Only direct children are checked, by identity of their syntax element, so nested
				// containers get no event from here.
				for (int i = 0; i < getChildCount(); i++)
				{
					AbstractModelObject child = getChild(i);
					if (child.getElement() == event.getSource())
						child.fireModelEvent(new PropertyChangeEvent(child));
				}
			}
		};
	}

	@Override
	public void setElement(ISyntaxElement element)
	{
		super.setElement(element);
		// This cast requires every element given to this container to be a ModelDialogSyntax or
		// null.
		setupListener((ModelDialogSyntax) element);
	}

	/**
	 * Reconciles the children in place so that existing models survive and keep their state.
	 * Example: models [A, B, C] and syntax children [b, x, a]: b is found at index 1 and moved to
	 * 0, giving [B, A, C]; x has no model, so X is created and inserted at 1, giving [B, X, A, C];
	 * a is already at 2; finally C, past the third slot, is dropped, leaving [B, X, A].
	 */
	public void mergeChanges(ModelDialogSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		if (element != getElement())
			setElement(element);
		int oldChildCount = getChildCount();
		int elementCount = 0;
		boolean structureChange = false;
		if (element != null)
		{
			int cnt = element.getChildCount();
			for (int i = 0; i < cnt; i++)
			{
				ISyntaxElement childElement = element.getChild(i);
				// Children without a model type are skipped, so the createModelObject call below
				// never returns null.
				if (!ModelObjectFactory.isDialogItem(childElement))
					continue;
				boolean found = false;
				// The search starts at elementCount because slots before it are already matched.
				for (int j = elementCount; j < getChildCount(); j++)
				{
					AbstractModelObject model = getChild(j);
					if (model.getElement() != childElement)
						continue;
					if (j != elementCount)
					{
						mModelObjects.remove(j);
						mModelObjects.add(elementCount, model);
					}
					found = true;
					break;
				}
				if (!found)
				{
					structureChange = true;
					AbstractModelObject child = ModelObjectFactory.createModelObject(childElement, dialogFactoryProvider);
					child.setParent(this);
					mModelObjects.add(elementCount, child);
				}
				elementCount++;
			}
		}
		// Models from elementCount onwards matched no syntax child and are dropped.
		for (int i = getChildCount() - 1; i >= elementCount; i--)
			mModelObjects.remove(i);
		int newChildCount = getChildCount();
		orderChildren(mModelObjects);
		// The event fires for new children or a changed count; a pure reordering fires nothing.
		if (structureChange || newChildCount != oldChildCount)
			fireModelEvent(new StructureChangeEvent(this, oldChildCount, newChildCount));
	}

	@Override
	public boolean remove(AbstractModelObject model)
	{
		boolean result = mModelObjects.remove(model);
		if (result)
		{
			ISyntaxElement element = model.getElement();
			ModelDialogSyntax dialogSyntax = (ModelDialogSyntax) getElement();
			// The syntax element is detached from the dialog syntax as well, so the source stays
			// in step with the model.
			dialogSyntax.remove(element, true);
			int size = mModelObjects.size();
			// The old count is size + 1 because exactly one object was removed.
			fireModelEvent(new StructureChangeEvent(this, size + 1, size));
		}
		return result;
	}

	public AbstractModelObject getChild(int index)
	{
		return mModelObjects.get(index);
	}

	public List<AbstractModelObject> getChildren()
	{
		return mModelObjects;
	}

	public int getChildCount()
	{
		return mModelObjects.size();
	}

	@Override
	public int getDefaultHeight()
	{
		return 0;
	}

	@Override
	public int getDefaultWidth()
	{
		return 0;
	}

	public int indexOf(AbstractModelObject child)
	{
		return mModelObjects.indexOf(child);
	}

	@Override
	public void add(AbstractModelObject model)
	{
		add(mModelObjects.size(), model, false);
	}

	public void add(AbstractModelObject model, boolean forceUpdate)
	{
		add(mModelObjects.size(), model, forceUpdate);
	}

	public void add(int childIndex, AbstractModelObject child, boolean forceUpdate)
	{
		// A container without syntax first gets a fresh dialog syntax from the provider, so the
		// child can be attached to it.
		if (getElement() == null)
			setElement(getDialogFactoryProvider().getModelDialogSyntax());
		child.setParent(this);
		mModelObjects.add(childIndex, child);
		// Sorting after the insert makes childIndex only a hint: a bevel is moved ahead of all
		// non-bevel children.
		orderChildren(mModelObjects);
		ISyntaxElement element = child.getElement();
		// The child's syntax is attached to the dialog and the dialog fully updated only when
		// forced or when the child has no source code yet.
		if (forceUpdate || element.getSourceCode() == null)
		{
			ModelDialogSyntax dialogSyntax = (ModelDialogSyntax) getElement();
			element.setSourceCode(dialogSyntax.getSourceCode());
			dialogSyntax.addChild(element);
			dialogSyntax.fullUpdate();
		}
		int size = mModelObjects.size(); 
		// Reports exactly one more child than before the insert.
		fireModelEvent(new StructureChangeEvent(this, size - 1, size));
	}

	/**
	 * Sorts all bevel objects to the front of the children list; a bevel
	 * enclosing another bevel comes before the enclosed one.
	 * 
	 * @param modelObjects all top level model objects
	 */
	private void orderChildren(List<AbstractModelObject> modelObjects)
	{
		// The sort is stable, so non-bevels keep their relative order. Example: bevel
		// (0,0,100,100) sorts before the enclosed bevel (10,10,20,20), since its area is
		// larger.
		Collections.sort(modelObjects, new Comparator<AbstractModelObject>()
		{
			@Override
			public int compare(AbstractModelObject o1, AbstractModelObject o2)
			{
				if (o1 instanceof BevelObject && !(o2 instanceof BevelObject))
					return -1;
				if (!(o1 instanceof BevelObject) && o2 instanceof BevelObject)
					return 1;
				if (!(o1 instanceof BevelObject) && !(o2 instanceof BevelObject))
					return 0;
				if (o1 instanceof BevelObject && o2 instanceof BevelObject)
				{
					Rectangle b1 = ((BevelObject)o1).getBounds();
					Rectangle b2 = ((BevelObject)o2).getBounds();
					// Widening to long keeps width * height from overflowing int for large bounds.
					long a1 = (long) b1.width * b1.height;
					long a2 = (long) b2.width * b2.height;
					if (a1 < a2)
						return 1;
					if (a1 > a2)
						return -1;
				}
				return 0;
			}
		});
	}

	@Override
	protected Rectangle validateBounds(Rectangle bounds)
	{
		return bounds;
	}

	@Override
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new ModelDialogContainerPropertySource(this);
		else
			return null;
	}

	public AbstractModelObject find(ISyntaxElement node)
	{
		// Matching uses equals here, not identity as in mergeChanges and the listener.
		if (node.equals(getElement()))
			return this;
		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			AbstractModelObject child = getChild(i);
			if (child.getElement().equals(node))
				return child;
			else if (child instanceof ModelDialogContainerObject)
			{
				AbstractModelObject result = ((ModelDialogContainerObject) child).find(node);
				if (result != null)
					return result;	
			}
		}
		// If no model holds the node, the search restarts with its parent, so the result is the
		// model of the nearest ancestor that has one, or null once the chain runs out.
		node = node.getParent();
		if (node != null)
			return find(node);
		return null;
	}

	@Override
	public String getDisplayName()
	{
		return Messages.getString("ModelDialogContainerObject.CAPTION"); //$NON-NLS-1$
	}

	public ISyntaxElement getElement(boolean create)
	{
		// Creates and installs a dialog syntax on demand only when create is true; otherwise a
		// missing element is returned as null.
		ISyntaxElement result = super.getElement();
		if (result == null && create)
		{
			result = getDialogFactoryProvider().getModelDialogSyntax(); 
			setElement(result);
		}
		return result;
	}
}
