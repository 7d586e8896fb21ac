package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProviderRegistry;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Base class of the objects of the content designer model.
 * 
 */
@SuppressWarnings("restriction")
public abstract class AbstractObject
		implements IPropertySource, IDisposable, Cloneable
{
	public interface IDisposeListener
	{
		/**
		 * This method is called when an object was disposed.
		 * 
		 * @param _object the object that is disposed
		 */
		void dispose(AbstractObject _object);
	}

	protected static final String NAME_COLOR = "AbstractObject.NameColor";
	protected static final String ID_COLOR = "AbstractObject.IdColor";

	public static final String DEFAULT_FONT = "AbstractObject.Font";
	/**
	 * These run once, when the class is loaded. The stylers look the color and font up by these
	 * keys, so the keys must be registered before any label is drawn. The font is the JFace
	 * default font at height 10.
	 */
	static
	{
		ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
		colorRegistry.put(NAME_COLOR, new RGB(41, 114, 217));
		colorRegistry.put(ID_COLOR, new RGB(127, 140, 141));

		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		FontDescriptor desc = FontDescriptor.createFrom(fontRegistry
				.get(JFaceResources.DEFAULT_FONT));
		desc = desc.setHeight(10);
		fontRegistry.put(DEFAULT_FONT, desc.getFontData());
	}

	protected final AbstractObject mParent;
	protected List<AbstractObject> mChildren = new ArrayList<AbstractObject>();
	protected OperationExecutor mOperationExecutor;
	protected ContentDesigner mEditor; // once we have disposed the editor we set it to null
	private Set<IDisposeListener> mDisposeListeners;

	public AbstractObject(AbstractObject _parent, ContentDesigner _editor)
	{
		super();
		this.mParent = _parent;
		this.mEditor = _editor;
	}

	/**
	 * Sets the executor that runs the {@link Operation}s of property changes.
	 */
	public void setOperationExecutor(OperationExecutor _operationExecutor)
	{
		mOperationExecutor = _operationExecutor;
	}

	public StyledString getLabel(boolean _expanded, boolean _isZoomed)
	{
		String name = getObjectName();
		StyledString result = new StyledString();

		StyledString.Styler nameStyler = getNameStyle();
		result.append(name, nameStyler);

		String displayId = getDisplayId();
		if (!Utils.isEmpty(displayId))
		{
			// An empty or null display id is left out. Otherwise it is quoted: a name Field with
			// id abc gives the label Field "abc".
			displayId = "\"" + displayId + "\"";
			result.append(" " + displayId, getIdStyle());
		}

		return result;
	}

	public String getTooltipText()
	{
		return null;
	}

	protected StyledString.Styler getIdStyle()
	{
		// A new styler is built on every call. It fetches color and font from the registries when
		// it is applied, not when it is created.
		StyledString.Styler styler = new StyledString.Styler()
		{
			public void applyStyles(TextStyle _textStyle)
			{
				_textStyle.foreground = JFaceResources.getColorRegistry().get(ID_COLOR);
				_textStyle.font = JFaceResources.getFontRegistry().get(DEFAULT_FONT);
			}
		};
		return styler;
	}

	protected StyledString.Styler getNameStyle()
	{
		StyledString.Styler nameStyler = new StyledString.Styler()
			{
				public void applyStyles(TextStyle _textStyle)
				{
					_textStyle.foreground = JFaceResources.getColorRegistry().get(NAME_COLOR);
					_textStyle.font = JFaceResources.getFontRegistry().get(DEFAULT_FONT);
				}
			};
		return nameStyler;
	}

	public AbstractObject getParent()
	{
		return this.mParent;
	}

	public RootObject getRoot()
	{
		// Walks up to the nearest RootObject, starting with this object itself. Returns null if no
		// ancestor is a RootObject.
		AbstractObject ancestor = this;
		while (ancestor != null)
		{
			if (ancestor instanceof RootObject)
			{
				return (RootObject)ancestor;
			}
			ancestor = ancestor.getParent();
		}
		return null;
	}

	public List<AbstractObject> getChildren()
	{
		return mChildren;
	}

	public boolean addChild(AbstractObject _child)
	{
		if (_child != null)
		{
			return this.mChildren.add(_child);
		}
		return false;
	}

	public boolean removeChild(AbstractObject _child)
	{
		return this.mChildren.remove(_child);
	}

	public Stack<AbstractObject> getPath()
	{
		// This object is pushed first and the topmost ancestor last. Popping therefore yields the
		// path from the top down: for C under B under A, pops give A, B, C.
		Stack<AbstractObject> stack = new Stack<AbstractObject>();
		stack.push(this);
		AbstractObject object = this.getParent();
		while (object != null)
		{
			stack.push(object);
			object = object.getParent();
		}
		return stack;
	}

	/**
	 * Compares two objects
	 * 
	 * @param _other object to be compared
	 * @return a negative integer, if this object is smaller than the other, zero if both objects
	 *         equal each other and a positive integer if other is smaller than this
	 */
	public int compareTo(AbstractObject _other)
	{
		Stack<AbstractObject> path1 = this.getPath();
		Stack<AbstractObject> path2 = _other.getPath();

		// Both paths are popped from the top down while the nodes are equal (equals, not
		// identity). lastCommon ends as the deepest shared ancestor.
		AbstractObject parent1 = path1.pop(); // the root
		AbstractObject parent2 = path2.pop();

		AbstractObject lastCommon = null;
		while (parent1 != null && parent2 != null && parent1.equals(parent2))
		{
			lastCommon = parent1;
			parent1 = path1.isEmpty() ? null : path1.pop();
			parent2 = path2.isEmpty() ? null : path2.pop();
		}
		// Both paths ran out together, so both objects sit at the same tree position.
		if (parent1 == null && parent2 == null)
		{
			return 0;
		}
		// This object is an ancestor of the other, so it sorts first.
		if (parent1 == null && parent2 != null)
		{
			return -1;
		}
		if (parent1 != null && parent2 == null)
		{
			return 1;
		}

		// If the topmost nodes already differ, there is no common ancestor and the result is 0.
		if (lastCommon != null)
		{
			List<AbstractObject> children = lastCommon.getChildren();
			// parent1 and parent2 are the diverging children of lastCommon, so sibling order
			// decides. A node missing from the list gets index -1 and sorts first.
			int index1 = children.indexOf(parent1);
			int index2 = children.indexOf(parent2);
			return Integer.compare(index1, index2);
		}
		return 0; // the objects have different roots
	}

	/**
	 * 
	 * @param _up true if checked for moving up else checked for moving down
	 * @return true, if object could be moved, false else
	 */
	private boolean isMoveable(boolean _up)
	{
		if (this.mParent == null)
		{
			// an object without parent cannot be moved
			return false;
		}
		Object self = getElement();
		if (self instanceof SpanItem && this.mParent.getElement() instanceof Span)
		{
			Span parentSpan = (Span)this.mParent.getElement();
			int index = parentSpan.getChildItemIndex((SpanItem)self);
			// Position among the span's items: with 3 items, index 0 cannot move up and index 2
			// cannot move down.
			return _up ? index > 0 : index < parentSpan.getItemCount() - 1;
		}
		if (self instanceof Element)
		{
			Object parentElement = this.mParent.getElement();
			if (parentElement instanceof Element == false)
			{
				return false;
			}
			Element parent = (Element)parentElement;
			Element element = (Element)self;
			// -1 means there is no sibling element in the requested direction.
			int generatedIndex = parent.getSiblingElementIndex(element, _up);
			if (generatedIndex != -1)
			{
				return true;
			}
			return false;
		}
		if (self instanceof AbstractUIContributionModel)
		{
			// for the AbstractUIContributionModel it only depends on the position within the
			// parent.
			List<AbstractObject> parent = getParent().getChildren();
			// Compares by element rather than by model object. The first child cannot move up and
			// the last cannot move down.
			if (_up && self.equals(parent.get(0).getElement()))
			{
				return false;
			}
			if (!_up && self.equals(parent.get(parent.size() - 1).getElement()))
			{
				return false;
			}
			return true;
		}
		// default
		return false;
	}

	/**
	 * 
	 * @return true if it possible to move the object up, else false
	 */
	public boolean canMoveUp()
	{
		return isMoveable(true);
	}

	/**
	 * 
	 * @return true if it possible to move the object down, else false
	 */
	public boolean canMoveDown()
	{
		return isMoveable(false);
	}

	protected abstract PropertyDescriptorInfo[] getPropertyDescriptorInfos();

	/**
	 * Executes the specified operation, wrapped into a {@link PropertyOperation}, with the
	 * operation executor. Nothing happens if there is no executor or no operation.
	 * 
	 */
	protected void changePropertyValue(Operation _operation)
	{
		// With no executor or no operation the change is dropped without notice.
		if (mOperationExecutor != null && _operation != null)
		{
			mOperationExecutor.executeOperation(PropertyOperation.wrap(_operation));
		}
	}

	/**
	 * Resets the property with the specified id, the default implementation does nothing.
	 */
	public void resetPropertyValue(Object _id)
	{
		// default implementation
	}

	/**
	 * In order to support cell editors the underlying class can overwrite this method, else
	 * <code>null</code> is returned.
	 * 
	 * @return the value that is modifiable and can be edited within a cell editor
	 */
	public Object getEditableValue()
	{
		return null;
	}

	/**
	 * @param _id the id of the property
	 * @return if the property is set, default implementation returns false
	 */
	public boolean isPropertySet(Object _id)
	{
		return false;
	}

	/**
	 * @return true is the tonic properties should be shown
	 */
	public boolean showTonicProperties()
	{
		return false;
	}

	public boolean isFromReferencedResource()
	{
		// True as soon as any ancestor reports a referenced root.
		IReferenceObject changesTargetReferenceObject = getChangesTargetReferenceObject();
		if (changesTargetReferenceObject != null)
		{
			return true;
		}
		return false;
	}

	public ExtensionDef getExtensionDefElementParent()
	{
		AbstractObject parent = this;
		while ( parent != null)
		{
			if ( parent instanceof ExtensionDefObject)
			{
				return (ExtensionDef)parent.getElement();
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	
	public IReferenceObject getReferencedRoot()
	{
		// This base version never produces a value itself. It only forwards to the parent, so with
		// no parent the result is null.
		return this.mParent == null ? null : this.mParent.getReferencedRoot();
	}

	/**
	 * This method returns the {@link IReferenceObject} whose changes this object actually
	 * represents. By default this is the same as {@link #getReferencedRoot()}.
	 * 
	 * @return the target where changes will go to
	 */
	public IReferenceObject getChangesTargetReferenceObject()
	{
		return getReferencedRoot();
	}

	@Override
	public void dispose()
	{
		// inform other listeners
		fireDisposeListener();

		// Neither a listener nor a child's dispose may change this child list, because it is being
		// iterated.
		for (AbstractObject child : this.mChildren)
		{
			child.dispose();
		}
		mChildren.clear();
		mOperationExecutor = null;
		// Clearing the editor is what marks the object as disposed; see isDisposed.
		mEditor = null;
	}

	public boolean isDisposed()
	{
		// if the editor is null than the object is disposed.
		return this.mEditor == null ? true : false;
	}

	/**
	 * Adds the specified dispose listener to this instance. If the listener was already added,
	 * nothing happens.
	 * 
	 * @param _listener listener to add
	 */
	public void addDisposeListener(IDisposeListener _listener)
	{
		if (_listener == null)
		{
			return;
		}
		if (mDisposeListeners == null)
		{
			// Created on first use. Being a HashSet, a repeated add is ignored and the
			// notification order is unspecified.
			mDisposeListeners = new HashSet<IDisposeListener>();
		}
		mDisposeListeners.add(_listener);
	}

	/**
	 * Removes the specified listener from the listener list. If it is not registered for this
	 * instance, nothing happens.
	 * 
	 * @param _listener listener to remove
	 */
	public void removeDisposeListener(IDisposeListener _listener)
	{
		if (mDisposeListeners == null || _listener == null)
		{
			return;
		}
		mDisposeListeners.remove(_listener);
	}

	/**
	 * Informs all listeners that this instance is disposed.
	 */
	private void fireDisposeListener()
	{
		if (mDisposeListeners != null)
		{
			Iterator<IDisposeListener> iter = mDisposeListeners.iterator();
			while (iter.hasNext())
			{
				IDisposeListener listener = iter.next();
				// A listener must not add or remove dispose listeners here, because the set is
				// being iterated.
				listener.dispose(this);
			}
		}
	}

	/**
	 * @return a list of all descendants that implement the {@link IReferenceObject} interface
	 */
	public List<IReferenceObject> getReferencedChildren()
	{
		List<IReferenceObject> referenceChildren = new ArrayList<IReferenceObject>();
		getReferencedChildren(referenceChildren);
		return referenceChildren;
	}

	protected void getReferencedChildren(List<IReferenceObject> referenceChildren)
	{
		// Depth first: reference objects nested below other reference objects are collected as
		// well.
		for (AbstractObject child : mChildren)
		{
			if (child instanceof IReferenceObject)
			{
				referenceChildren.add((IReferenceObject)child);
			}
			child.getReferencedChildren(referenceChildren);
		}
	}

	/**
	 * 
	 * @param _objectName name from which the extension should be chopped off
	 * @return the name without its extension
	 */
	protected String removeExt(String _objectName)
	{
		// Only the last dot counts: "a.b.c" gives "a.b", ".x" gives "", and a name without a dot
		// is returned unchanged.
		int index = _objectName.lastIndexOf('.');
		if (index == -1)
		{
			return _objectName;
		}
		return _objectName.substring(0, index);
	}

	public int indexOf(AbstractObject _child)
	{
		return this.mChildren.indexOf(_child);
	}

	/*
	 * ------------------------------ abstract interface -------------------- id ---------------------------------------
	 */

	/**
	 * @return the id of the object if it has an id
	 */
	protected abstract String getId();

	/**
	 * @return that string that will be used for the insert in the outline or the design model, it
	 *         defaults to the id. For example this needed in order to display markers here
	 */
	protected String getDisplayId() {
		return getId();
	}
	
	/**
	 * @return the name of the object, must be overwritten by subclasses
	 */
	protected abstract String getObjectName();

	/**
	 * Creates a change operation for changing the id of the underlying element of this object
	 * model.
	 * 
	 * @param _name the new id
	 * @return a change operation
	 */
	protected abstract Operation modifyId(String _name);

	/*
	 * ------------------------------ now the elements system id interface
	 */
	/**
	 * Returns the generated id of the underlying element.
	 * 
	 * @return the generated id of the underlying element.
	 */
	public abstract Long getGeneratedId();

	/**
	 * @param _elementId the generated id of the underlying element.
	 * @return the instance having the element with the specified generated id.
	 */
	public AbstractObject findByGeneratedId(Long _elementId)
	{
		if (_elementId == null)
		{
			return null;
		}

		// Depth-first pre-order search: this object is checked before its children, and the first
		// match wins.
		if (_elementId.equals(getGeneratedId()))
		{
			return this;
		}

		Iterator<AbstractObject> iter = mChildren.iterator();
		while (iter.hasNext())
		{
			AbstractObject child = iter.next();
			AbstractObject result = child.findByGeneratedId(_elementId);
			if (result != null)
			{
				return result;
			}
		}

		return null;
	}

	/*
	 * ------------------------------ now the elements property interface
	 */
	@Override
	public Object getPropertyValue(Object _id)
	{
		if (PropertyDescriptors.ELEMENT_TYPE_PROPERTY.equals(_id))
		{
			return getObjectName();
		}

		// Unknown ids yield "" rather than null. compareValue treats the two alike.
		return "";
	}

	@Override
	public final void setPropertyValue(Object _id, Object _value)
	{
		if (isDisposed())
		{
			return;
		}
		// the caret focus context is pushed only for properties that have a category
		String category = null;
		// _id must not be null, since equals is called on it. The descriptors are rebuilt on every
		// call.
		IPropertyDescriptor[] descriptors = getPropertyDescriptors();
		for (IPropertyDescriptor desc : descriptors)
		{
			if (_id.equals(desc.getId()))
			{
				category = desc.getCategory();
				break;
			}
		}
		// The caret focus context is pushed only when the property has a category.
		boolean pushed = category != null ? true : false;
		ContextRegistry registry = null;
		if (pushed)
		{
			CaretFocusContext context = CaretFocusContext.INSTANCE;
			registry = ContextRegistry.getInstance();
			// popped again in the finally block
			registry.push(CaretFocusContext.class, context);
		}
		try
		{
			// Unchanged values create no operation. Values also go unapplied while the object
			// cannot be edited.
			if (!compareValue(_id, _value) && canBeEdited())
			{
				applyPropertyValue(_id, _value);
			}
		}
		finally
		{
			if (pushed)
			{
				registry.pop(CaretFocusContext.class);
			}
		}
	}

	/**
	 * The default implementation does nothing, some might implement this in order write back
	 * properties
	 * 
	 * @param _id the id of the property entry
	 * @param _value the value of the property
	 */
	protected void applyPropertyValue(Object _id, Object _value)
	{
	}

	/**
	 * This method compares the specified {@code value} with the value of the property specified by
	 * {@code id}. This method takes care on empty strings that only may be treated as null.
	 * 
	 * @param _id id of the property
	 * @param _value value to compare
	 * @return {@code true} if the property value is equal to the specified value, otherwise
	 *         {@code false}
	 */
	protected boolean compareValue(Object _id, Object _value)
	{
		// "" and null count as the same value, so replacing an empty name with null, or the
		// reverse, is no change.
		if ("".equals(_value))
		{
			_value = null;
		}
		Object curValue = getPropertyValue(_id);
		if ("".equals(curValue))
		{
			curValue = null;
		}

		if (_value == null)
		{
			return curValue == null;
		}
		return _value.equals(curValue);
	}

	/**
	 * @param _element the instance of interface element within the underlying dom model {@link Element}
	 * @return the instance having the specified element.
	 */
	public AbstractObject findByElement(Object _element)
	{
		if (_element == null)
		{
			return null;
		}

		if (_element.equals(getElement()))
		{
			return this;
		}

		Iterator<AbstractObject> iter = mChildren.iterator();
		while (iter.hasNext())
		{
			AbstractObject child = iter.next();
			AbstractObject result = child.findByElement(_element);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * @return the underlying dom model instance belonging to the object
	 */
	public abstract Object getElement();

	/**
	 * @return true if the underlying dom model instance belonging to the object can be extracted
	 *         to a model
	 */
	public abstract boolean canExtractToModel();

	/**
	 * @param _id the id that specifies the AbstractObject
	 * @return the instance having the specified id.
	 */
	public AbstractObject findByID(String _id)
	{
		// A null or empty id matches nothing, so objects without an id are never found through it.
		if (_id == null || _id.isEmpty())
		{
			return null;
		}

		if (_id.equals(getId()))
		{
			return this;
		}

		Iterator<AbstractObject> iter = mChildren.iterator();
		while (iter.hasNext())
		{
			AbstractObject child = iter.next();
			AbstractObject result = child.findByID(_id);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * @param _commentId the expected comment counter
	 * @param _dataFieldName the value to look for
	 * @param _type the type of the comment
	 * @return the matching instance or {@code null}
	 */
	public AbstractObject findByComment(int _commentId, String _dataFieldName, CommentType _type)
	{
		// The single-element array gives the whole recursion one shared, mutable counter, starting
		// at 0.
		return findByComment(new int[1], _commentId, _dataFieldName, _type);
	}

	protected AbstractObject findByComment(int[] _commentCounter, int _commentId, String _dataFieldName,
			CommentType _type)
	{
		// The base version only descends into the children; it never matches this object itself.
		Iterator<AbstractObject> iter = mChildren.iterator();
		while (iter.hasNext())
		{
			AbstractObject child = iter.next();
			AbstractObject result = child.findByComment(_commentCounter, _commentId, _dataFieldName, _type);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	public AbstractObject findByDataNode(String _id)
	{
		if (_id == null || _id.isEmpty())
		{
			return null;
		}

		// Only a FieldObject can match, and it matches by its name.
		if (this instanceof FieldObject)
		{
			if (_id.equals(((FieldObject)this).getName()))
			{
				return this;
			}
		}

		Iterator<AbstractObject> iter = mChildren.iterator();
		while (iter.hasNext())
		{
			AbstractObject child = iter.next();
			AbstractObject result = child.findByDataNode(_id);
			if (result != null)
			{
				return result;
			}
		}

		return null;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		if (isDisposed())
		{
			// A disposed object offers no properties.
			return new IPropertyDescriptor[0];
		}
		PropertyDescriptorInfo[] infos = getPropertyDescriptorInfos();
		List<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();
		for (PropertyDescriptorInfo info : infos)
		{
			IPropertyDescriptor descriptor = info.createPropertyDescriptor(this);
			list.add(descriptor);
		}
		IPropertyDescriptor[] result = list.toArray(new IPropertyDescriptor[list.size()]);
		return result;
	}

	public IProject getProject()
	{
		if (isDisposed())
		{
			return null;
		}
		IReferenceObject referencedRoot = getReferencedRoot();
		if (referencedRoot != null)
		{
			// Inside a referenced resource the project is taken from the referenced file, not from
			// the file open in the editor.
			IResource file = referencedRoot.getReferencedFile();
			return file.getProject();
		}
		IFile currentFile = this.mEditor.getCurrentFile();
		return currentFile.getProject();
	}

	public ContentDesigner getEditor()
	{
		return this.mEditor;
	}

	/**
	 * @param _objectToPasteAt the candidate child
	 * @return true if the specified object can be accepted as child
	 */
	public abstract boolean canAcceptChild(AbstractObject _objectToPasteAt);

	public InsertMenuProvider getInsertMenuProvider()
	{
		 Class<? extends AbstractObject> clazz = getClass();
		 return InsertMenuProviderRegistry.getInstance().getInsertMenuProvider(clazz);
	}
	
	/**
	 * @return a list of all classes that can be inserted into this object
	 */
	public List<Class> getInsertableClasses(InsertMenuProvider.FilterChildren _filterChildren)
	{
		InsertMenuProvider provider = getInsertMenuProvider();
		if ( provider != null)
		{
			ArrayList<Class> result = new ArrayList<Class>();
			provider.getInsertableClasses(this, result, _filterChildren);
			removeDuplicates(result);
			return result;
		}
		// The empty list is immutable, so callers must not add to it.
		return Collections.EMPTY_LIST;
	}
	
	private void removeDuplicates(List<Class> _result)
	{
		// The first occurrence of each class is kept. Separators are exempt so that every menu
		// separator survives.
		HashSet<Class> duplicates = new HashSet<Class>();
		Iterator<Class> iter = _result.iterator();
		while ( iter.hasNext())
		{
			Class<? extends Object> next = iter.next();
			if (next == Separator.class)
			{
				continue;
			}
			if ( duplicates.contains(next))
			{
				iter.remove();
				continue;
			}
			duplicates.add(next);
		}
		
	}
	/**
     * This method checks if the object is not disposed, if the editor is not
     * read only, if the object is not locked and if the element does not lie
     * within a data content part.
     * 
     * @return {@code true} if the object can be edited else {@code false}
     */
    public boolean canBeEdited()
    {
        if (isDisposed())
        {
            return false;
        }
        ContentDesignerController controller = getEditor().getDesignerPage().getController();
        if (controller.isReadOnly())
        {
            return false;
        }
        AbstractObject target = this;
        // A ModelObject is locked through its parent, so the lock of the parent is checked.
        if (this instanceof ModelObject)
        {
            target = getParent();
        }
        if (controller.getModelLockingManager().isLocked(target))
        {
            return false;
        }
        
        // check if the property controls something within a data content and is
        // thus not changable
        Object abstractObjectElement = getElement();
        if ( abstractObjectElement instanceof AbstractElement)
        {
        	AbstractElement element = (AbstractElement)abstractObjectElement;
        	Part part = ElementFinder.getParentPart(element);
        	if ( part != null)
        	{
        		// Elements inside a part whose container reference is a data content reference are
        		// read only.
        		if ( part.getParent() instanceof ContainerPartRef)
        		{
        			if (((ContainerPartRef)part.getParent()).isDataContentPartRef() )
        			{
        				return false;
        			}
        		}	
        	}
        }
        
        return true;
    }

    protected AbstractPartObject getFirstAbstractPartObjectParent()
    {
    	AbstractObject parent = this.getParent();
    	while(parent != null)
    	{
    		if ( parent instanceof AbstractPartObject)
    		{
    			return (AbstractPartObject)parent;
    		}
    		parent = parent.getParent();
    	}
    	return null;
    }
    /**
     * Checks whether all part object parents are visible.
     * 
     * @see AbstractPartObject#isVisible()
     */
    public boolean hasParentVisibleInstance()
    {
    	AbstractPartObject parent = getFirstAbstractPartObjectParent();
    	boolean result = true;
    	// Every AbstractPartObject ancestor is checked, the nearest first. An explicit visibility
    	// wins; null means that part's hasVisibleInstance decides. The first invisible ancestor
    	// ends the walk with false.
    	while ( parent != null)
    	{
    		Boolean visible = parent.isVisible();
    		if ( visible == null)
    		{
    			result = parent.hasVisibleInstance();
    		}
    		else
    		{
    			result = visible;
    		}    			
    		if ( !result )
    		{
    			return result;
    		}
    		parent = parent.getFirstAbstractPartObjectParent();
    	}
    	return true;
    }

    /**
     * checks if the Instance is visible or not
     */
    public boolean hasVisibleInstance()
    {
    	// A part must itself be visible, by the same rule, before its ancestors are checked.
    	if ( this instanceof AbstractPartObject)
    	{
    		AbstractPartObject part = (AbstractPartObject)this;
    		Boolean visible = part.isVisible();
    		boolean result;
    		if ( visible == null)
    		{
    			result = part.hasVisibleInstance();
    		}
    		else
    		{
    			result = visible;
    		}
    		if (!result)
    		{
    			// if false we return false
    			return result;
    		}
    	}
    	return hasParentVisibleInstance();
    }	    
	
	/**
	 * @return the operationExecutor
	 */
	public OperationExecutor getOperationExecutor()
	{
		return mOperationExecutor;
	}

	public AbstractObject clone()
	{
		try
		{
			// This is a shallow copy: the clone shares the parent, the child list, the executor,
			// the editor and the listener set with this object.
			AbstractObject clone = (AbstractObject) super.clone();
			return clone;
		} catch (CloneNotSupportedException e)
		{
			throw new AssertionError();
		}
	}
}
