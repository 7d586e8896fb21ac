/*
 * Adds drag and drop to a JFace TreeViewer that shows the content designer structure tree: tree
 * nodes can be dragged out of it, and workspace files or tree nodes can be dropped onto it.
 * Incoming drops go through a DelegatingDropAdapter, which routes each event to the file listener
 * or the tree node listener according to the transfer type. Validation stores the receiving object
 * and the insertion index in shared outer fields, and performDrop passes them to the registered
 * result listeners. Drag start, drag enter and drop completion reset that shared state.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.CommentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.dnd.SimpleObjectTransfer;
import org.eclipse.jface.util.DelegatingDropAdapter;
import org.eclipse.jface.util.TransferDragSourceListener;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Control;

public class ContentDesignerDND
{
	/**
	 * Consulted by both drop listeners: the element drop listener checks isReadOnly, and the file
	 * drop listener delegates its final decision to validateDrop.
	 */
	private IContentDesignerDNDValidator mDNDValidator;
	/**
	 * Per dropped object: parentModelOwners maps each referenced file to a ModelObject ancestor,
	 * and childrenModels maps each referenced file to a ModelObject in the object's own subtree.
	 * checkParentCircle reads both.
	 */
	private static class ElementDropData
	{
		public Map<IFile, ModelObject> parentModelOwners;
		public Map<IFile, ModelObject> childrenModels;
	}

	/**
	 * Parallel to the dropped objects array. It is built on the first validateDrop of a drag, so
	 * that repeated validation while hovering doesn't walk the subtrees again. dragStart,
	 * dragEnter and performDrop set it back to null.
	 */
	private ElementDropData[] mElementDropDatas = null;
	/**
	 * Set during validation to an Element, a BasicModel, a Part resolved from a PartRef, or the
	 * model of a UI contribution parent. performDrop hands it to the listeners.
	 */
	private Object mTargetObject;

	private List<IContentDesignerDNDResultListener> listeners = new ArrayList<IContentDesignerDNDResultListener>();

	public ContentDesignerDND(TreeViewer treeViewer, IContentDesignerDNDResultListener listener, IContentDesignerDNDValidator dataModelValidator)
	{
		mDNDValidator = dataModelValidator;
		addListener(listener);
		initDND(treeViewer);
	}

	private void initDND(TreeViewer treeViewer)
	{
		// Drops accept files and tree nodes, but drags offer only the tree transfer.
		final Transfer[] treeDropTransferTypes = new Transfer[] { FileTransfer.getInstance(), StructureTreeElementTransfer.getInstance() };
		final Transfer[] treeDragTransferTypes = new Transfer[] { StructureTreeElementTransfer.getInstance() };
		final int operations = DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_COPY;
		// The delegating adapter forwards each drop event to the listener whose getTransfer
		// matches the data being dragged.
		final DelegatingDropAdapter ddl = new DelegatingDropAdapter();
		ddl.addDropTargetListener(new FileDropListener(treeViewer));
		ddl.addDropTargetListener(new StructureTreeElementDropListener(treeViewer));
		treeViewer.addDropSupport(operations, treeDropTransferTypes, ddl);
		treeViewer.addDragSupport(operations, treeDragTransferTypes, new StructureTreeNodeDragListener(treeViewer));
	}

	public void addListener(IContentDesignerDNDResultListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * 将元素拖放到结构树的事件处理
	 * @param droppedObjects
	 * @param targetObject
	 * @param operation
	 * @param index
	 * @return
	 */
	private boolean fireElementDNDListeners(AbstractObject[] droppedObjects, Object targetObject, int operation, int index)
	{
		// The && short-circuits, so once a listener returns false the remaining listeners are not
		// called. With three listeners where the second returns false, the third is never
		// notified. With no listeners the result is true.
		boolean result = true;
		for (IContentDesignerDNDResultListener listener : listeners)
		{
			result = result && listener.elementDropped(droppedObjects, targetObject, operation, index);
		}
		return result;
	}

	/**
	 * File drops are combined the same way: notification stops at the first listener that returns
	 * false.
	 */
	private boolean fireListeners(Element element, int location, IFile file)
	{
		boolean result = true;
		for (IContentDesignerDNDResultListener listener : listeners)
		{
			result = result && listener.eventOccured(element, location, file);
		}
		return result;
	}

	private AbstractObject[] getSelection(TreeViewer viewer)
	{
		final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		// The array is sized to the whole selection, so an entry that is not an AbstractObject
		// leaves a null at its index and positions stay aligned with the selection.
		final AbstractObject[] array = new AbstractObject[selection.size()];
		final Object[] sel = selection.toArray();
		for (int i = 0; i < sel.length; i++)
		{
			if (sel[i] instanceof AbstractObject)
			{
				array[i] = (AbstractObject)sel[i];
			}
		}

		return array;
	}

	private class StructureTreeNodeDragListener extends DragSourceAdapter implements TransferDragSourceListener
	{
		private TreeViewer treeViewer;

		public StructureTreeNodeDragListener(TreeViewer viewer)
		{
			this.treeViewer = viewer;
		}

		/**
		 * Vetoes the whole drag if any selected object is a PartObject sitting directly under a
		 * ModelObject. Otherwise it stores the selection in the transfer's object slot, which is
		 * where the drop side reads it.
		 */
		public void dragStart(DragSourceEvent event)
		{
			mElementDropDatas = null;
			mTargetObject = null;
			final AbstractObject[] selectionObjects = getSelection(treeViewer);
			for (AbstractObject object : selectionObjects)
			{
				final AbstractObject parent = object.getParent();
				if (object instanceof PartObject && parent instanceof ModelObject)
				{
					event.doit = false;
					return;
				}
			}

			final DragSource dragSource = (DragSource) event.widget;
			final Control ctl = dragSource.getControl();

			// The object is stored only when the drag starts from this viewer's own tree control.
			if (treeViewer.getTree().equals(ctl))
			{
				getTransfer().setObject(selectionObjects);
			}
		}

		public void dragSetData(DragSourceEvent event)
		{
			// Supplies the selection again as event data, but the drop listener reads the
			// transfer's object rather than this data.
			event.data = getSelection(treeViewer);
			super.dragSetData(event);
		}

		public StructureTreeElementTransfer getTransfer()
		{
			return StructureTreeElementTransfer.getInstance();
		}
	}

	private class StructureTreeElementDropListener extends ViewerDropAdapter implements TransferDropTargetListener
	{

		/**
		 * Written only when validateDrop accepts the drop, and read by performDrop.
		 */
		private int mCcurrentOperation;
		/**
		 * Insertion index inside mTargetObject, computed during validation according to the drop
		 * location.
		 */
		private int mDropPosition;

		protected StructureTreeElementDropListener(Viewer viewer)
		{
			super(viewer);

		}

		/**
		 * Uses whatever target and index the last validateDrop left behind, then clears the shared
		 * state. It returns false whatever the listeners report.
		 */
		public boolean performDrop(Object data)
		{
			final AbstractObject[] droppedObjects = (AbstractObject[])this.getTransfer().getObject();

			fireElementDNDListeners(droppedObjects, mTargetObject, mCcurrentOperation, mDropPosition);
			mTargetObject = null;
			mElementDropDatas = null;
			return false;
		}

		/**
		 * For before/after drops, the node that actually receives the drop is the hovered node's
		 * parent. The method returns that parent, or null to reject, and sets mTargetObject and
		 * mDropPosition as side effects. Only the first dropped object is checked here.
		 */
		private AbstractObject computeSiblingTarget(AbstractObject targetObject, AbstractObject[] droppedObjects, boolean after)
		{
			// 首先确定要拖放到的父对象。
			if (Utils.isEmpty(droppedObjects))
			{
				return null;
			}
			
			AbstractObject parentTargetObject = targetObject.getParent();
			Object element = parentTargetObject.getElement();
			/*-- 仅适用于UIContributionModel,GuideContributionModel和GroupModel --*/
			boolean correctInstance =  (element instanceof UIContributionModel) || (element instanceof GuideContributionModel) || (element instanceof GroupModel);
			// UI contribution parents take the model itself as the target, and StructureTreeUtils
			// computes the index, with the after flag choosing which side of the hovered node.
			if (correctInstance && this.dropUIContributionEnabled(targetObject, droppedObjects[0]))
			{
				mTargetObject = element;		
				mDropPosition = StructureTreeUtils.solveUIContributionIndex(targetObject, droppedObjects[0], after, false);
				return parentTargetObject;
			}

			if(element instanceof Element && parentTargetObject instanceof AbstractElementObject)
			{
				mTargetObject = (Element)element;
				// 如果作为Span的item进行拖放的话。
				if (mTargetObject instanceof Span && targetObject instanceof AbstractSpanItemObject)
				{
					final SpanItem item = ((AbstractSpanItemObject)targetObject).getElement();
					// Inserting beside span items: if the hovered item sits at index 2, before
					// gives 2 and after gives 3.
					mDropPosition = ((Span)mTargetObject).getChildItemIndex(item) + (after ? 1 : 0);
				}
				else
				{
					if (targetObject instanceof AbstractElementObject)
					{
						mDropPosition = ((Element)mTargetObject).getChildElementIndex(((AbstractElementObject)targetObject).getElement()) + (after ? 1 : 0);
					}
					else if (mTargetObject instanceof AbstractElement && targetObject instanceof CommentObject)
					{
						final Comment comment = ((CommentObject)targetObject).getElement();
						final AbstractElement targetElement = (AbstractElement)mTargetObject;
						// Comments are indexed within the parent's comment list, not its children.
						mDropPosition = targetElement.getComments().indexOf(comment) + (after ? 1 : 0);
					}
					else
					{
						return null;
					}
				}

				// A lookup that returned -1 with after=false yields -1 and is rejected here.
				if (mDropPosition < 0)
				{
					return null;
				}

				// Comments may only be placed next to comments, and other objects may not be
				// placed next to a comment. A comment drop returns before the child count bound
				// below is checked.
				if (droppedObjects[0] instanceof CommentObject)
				{
					if (!(targetObject instanceof CommentObject))
					{
						return null;
					}
					else
					{
						return parentTargetObject;
					}
				}
				else
				{
					if (targetObject instanceof CommentObject)
					{
						return null;
					}
				}

				// The upper bound counts child elements plus span items when the parent holds
				// both. With 3 children and 2 items, positions up to 5 pass and 6 is rejected.
				int itemCount = ((Element)mTargetObject).getChildren().size();
				if (mTargetObject instanceof SpanItemParent)
				{
					itemCount += ((SpanItemParent)mTargetObject).getItems().size();
				}

				if (mDropPosition > itemCount)
				{
					return null;
				}

				return parentTargetObject;					
			}

			return null;
		}

		/**
		 * Rejects everything while the editor is read-only. Otherwise it resolves the receiving
		 * object and index for the current location, redirects PartRef targets, builds the drop
		 * data once per drag, and then checks every dropped object.
		 */
		public boolean validateDrop(Object target, int operation, TransferData transferType)
		{
			if (mDNDValidator.isReadOnly())
			{
				return false;
			}
			if (target instanceof AbstractObject)
			{
				AbstractObject targetObject = (AbstractObject)target;
				final Object targetObjectElement = targetObject.getElement();

				final AbstractObject[] droppedObjects = (AbstractObject[])this.getTransfer().getObject();
				if (droppedObjects != null)
				{
					final int location = this.getCurrentLocation();
					// 首先获取要拖放的父对象
					switch (location)
					{
					// 插入前。
					case ViewerDropAdapter.LOCATION_BEFORE:
					{
						targetObject = this.computeSiblingTarget(targetObject, droppedObjects, false);
						if (targetObject == null)
						{
							return false;
						}
						break;
					}

					// 插入后。
					case ViewerDropAdapter.LOCATION_AFTER:
					{
						targetObject = this.computeSiblingTarget(targetObject, droppedObjects, true);
						if (targetObject == null)
						{
							return false;
						}
						break;
					}
					// 拖放到树节点上。
					case ViewerDropAdapter.LOCATION_ON:
					case ViewerDropAdapter.LOCATION_NONE:
					default:
					{
						// Dropping onto a node appends at its end: comments go after the existing
						// comments, and anything else goes after the last child.
						final Object targetElement = targetObjectElement;
						if (targetElement instanceof Element)
						{
							mTargetObject = (Element)targetElement;
							// 如果要拖放的是评论的话。
							boolean dropComment = !Utils.isEmpty(droppedObjects) && droppedObjects[0] instanceof CommentObject;
							if(dropComment)
							{
								if (!(targetElement instanceof AbstractElement))
								{
									return false;
								}

								mDropPosition = ((AbstractElement)mTargetObject).getComments().size();
							}
							else
							{
								mDropPosition = ((Element)mTargetObject).getChildren().size();
							}
						}
						else if(targetElement instanceof BasicModel)
						{
							mTargetObject = (BasicModel)targetElement;
							// For model targets, StructureTreeUtils computes the index with its
							// last flag set to true.
							mDropPosition = StructureTreeUtils.solveUIContributionIndex(targetObject, droppedObjects[0], false, true);
						}
						else
						{
							return false;
						}
						break;

					}
					}
					// A PartRef target is replaced by the Part it refers to, and the drop appends
					// after that part's children. When there is no part, the index becomes 0.
					if (mTargetObject instanceof PartRef)
					{
						mTargetObject = ((PartRef)mTargetObject).getPart();
						if (mTargetObject == null)
						{
							mDropPosition = 0;
						}
						else
						{
							mDropPosition = ((Part)mTargetObject).getChildren().size();
						}
					}

					// 初始化原有父对象与子对象Model所在文件的哈希表
					if (mElementDropDatas == null)
					{
						mElementDropDatas = new ElementDropData[droppedObjects.length];
						for (int i = 0; i < droppedObjects.length; i++)
						{
							final AbstractObject droppedObject = droppedObjects[i];

							mElementDropDatas[i] = new ElementDropData();
							mElementDropDatas[i].parentModelOwners = this.resolveModelOwners(droppedObject);
							mElementDropDatas[i].childrenModels = new HashMap<IFile, ModelObject>();
							resolveModelChildren(droppedObject, mElementDropDatas[i].childrenModels);
						}
					}

					// 然后进行其他检查。
					for (int i = 0; i < droppedObjects.length; i++)
					{
						final AbstractObject droppedObject = droppedObjects[i];
						final ElementDropData droppedElementData = mElementDropDatas[i];

						final Object droppedObjectelement = droppedObject.getElement();

						// targetObjectElement belongs to the hovered node, while targetObject may
						// already be its parent after a before/after drop. A drop is rejected if
						// it lands on the object itself, shares its element, is refused by
						// canAcceptChild, or would form a cycle.
						final boolean validation = (targetObject.equals(droppedObject)) || (targetObjectElement == droppedObjectelement)
								|| !targetObject.canAcceptChild(droppedObject)
								|| checkParentCircle(targetObject, droppedObject, droppedElementData.parentModelOwners, droppedElementData.childrenModels);
						if (validation)
						{
							return false;
						}
					}
					// The operation is recorded only for an accepted drop, so performDrop reports
					// the operation that was last validated.
					mCcurrentOperation = operation;
					return true;
				}
			}
			// 添加对Comment节点验证的处理
			if (target instanceof CommentObject)
			{
				return true;
			}

			return false;
		}

		/**
		 * Returns true when the drop would nest something inside itself. The first loop climbs
		 * from the target, including the target itself, to the root and looks for the dropped
		 * object or its element.
		 */
		private boolean checkParentCircle(AbstractObject targetObject, AbstractObject droppedObject, Map<IFile, ModelObject> parentModelOwners, Map<IFile, ModelObject> childrenModels)
		{
			final Object droppedElement = droppedObject.getElement();
			final Object targetElement = targetObject.getElement();

			TreePosition droppedPosition = null;
			if (droppedElement instanceof Element)
			{
				droppedPosition = new TreePosition((Element)droppedElement);
			}

			TreePosition targetPosition = null;
			if (targetElement instanceof Element)
			{
				targetPosition = new TreePosition((Element)targetElement);
			}

			for (AbstractObject targetParent = targetObject; targetParent != null; targetParent = targetParent.getParent())
			{
				if (targetParent.equals(droppedObject) || targetParent.getElement().equals(droppedElement))
				{
					return true;
				}
			}

			// 处理引用的问题，多个文件同时打开时，引用了同一个文件中的Part。因此需要检查无限递归的问题。
			for (AbstractObject targetParent = targetObject; targetParent != null; targetParent = targetParent.getParent())
			{
				if (targetParent instanceof ModelObject)
				{
					final ModelObject targetParentModelObject = (ModelObject)targetParent;
					final IFile targetParentReferencedFile = ((ModelObject)targetParent).getReferencedFile();
					if (childrenModels.containsKey(targetParentReferencedFile))
					{
						return true;
					}

					if (droppedPosition != null && targetPosition != null)
					{
						// A different ModelObject instance for the same file means the dropped
						// element also appears under another reference to that file. Its position
						// is mapped across so it can be compared with the target.
						final ModelObject droppedModelOwner = parentModelOwners.get(targetParentReferencedFile);
						if (droppedModelOwner != null && droppedModelOwner != targetParentModelObject)
						{
							final TreePosition droppedModelOwnerTreePosition = new TreePosition(droppedModelOwner.getElement());
							final TreePosition targetModelPosition = new TreePosition(targetParentModelObject.getElement());

							// moveTo receives the owner's position and the target model's
							// position. The resulting position counts as a cycle if it equals the
							// target or is a parent of it.
							final TreePosition movedDropped = droppedPosition.moveTo(droppedModelOwnerTreePosition, targetModelPosition);
							if (movedDropped.equals(targetPosition))
							{
								return true;
							}
							else
							{
								boolean inParent = movedDropped.isInParentTreeOf(targetPosition);

								if (inParent)
								{
									return true;
								}
							}
						}
					}

				}
			}

			return false;
		}

		/**
		 * Walks the ancestors only, excluding the object itself. For a file referenced twice on
		 * the path, put keeps the ModelObject nearest the root, because that one is visited last.
		 */
		private Map<IFile, ModelObject> resolveModelOwners(AbstractObject object)
		{
			Map<IFile, ModelObject> result = new HashMap<IFile, ModelObject>();
			for (AbstractObject item = object.getParent(); item != null; item = item.getParent())
			{
				if (item instanceof ModelObject)
				{
					ModelObject model = (ModelObject)item;
					IFile referencedFile = model.getReferencedFile();
					result.put(referencedFile, model);
				}
			}

			return result;
		}

		/**
		 * Includes the object itself and recurses depth first through all children. When the same
		 * file appears more than once, the ModelObject visited last wins.
		 */
		private void resolveModelChildren(AbstractObject object, Map<IFile, ModelObject> referencedFiles)
		{
			if (object instanceof ModelObject)
			{
				ModelObject model = (ModelObject)object;
				IFile referencedFile = model.getReferencedFile();
				referencedFiles.put(referencedFile, model);
			}

			List<AbstractObject> children = object.getChildren();
			for (AbstractObject item : children)
			{
				resolveModelChildren(item, referencedFiles);
			}
		}

		public StructureTreeElementTransfer getTransfer()
		{
			return StructureTreeElementTransfer.getInstance();
		}

		/**
		 * Always enabled, because the delegating adapter has already matched the transfer type.
		 */
		public boolean isEnabled(DropTargetEvent event)
		{
			return true;
		}

		@Override
		public void dragEnter(DropTargetEvent event)
		{
			// Each drag entering this tree computes its drop data afresh.
			mElementDropDatas = null;
			super.dragEnter(event);
		}
		
		/**
		 * UIContribution必须拖拽到UIContribution上面
		 * GuideContribution必须拖拽到Guidecontribution上面
		 */
		private boolean dropUIContributionEnabled(AbstractObject dropTarget, AbstractObject droppedObject)
		{
			if (dropTarget instanceof AbstractGuideAreaContributionObject && droppedObject instanceof AbstractInputAreaContributionObject)
			{
				return false;
			}
			if (dropTarget instanceof AbstractInputAreaContributionObject && droppedObject instanceof AbstractGuideAreaContributionObject)
			{
				return false;
			}

			return true;
		}

	}

	private class FileDropListener extends ViewerDropAdapter implements TransferDropTargetListener
	{
		/**
		 * Set by validateDrop and read by performDrop, so the drop always uses the file and
		 * element from the last validation.
		 */
		private IFile mCurrentFile;
		private Element mCurrentTargetElement;

		public FileDropListener(Viewer viewer)
		{
			super(viewer);
		}

		@Override
		public Transfer getTransfer()
		{
			return FileTransfer.getInstance();
		}

		public boolean isEnabled(DropTargetEvent event)
		{
			// Clears any file left over from an earlier hover before validation runs.
			this.mCurrentFile = null;
			return true;
		}

		public boolean validateDrop(Object target, int operation, TransferData transferType)
		{
			// Reset first so that a rejected validation leaves both fields null.
			this.mCurrentFile = null;
			this.mCurrentTargetElement = null;
			if (target == null)
			{
				return false;
			}
			else
			{
				if (!(target instanceof AbstractElementObject))
				{
					return false;
				}
				final AbstractElementObject abstractObject = (AbstractElementObject)target;
				this.mCurrentTargetElement = abstractObject.getElement();
				// Converts the native transfer data to file paths. Only the first path is used,
				// and only the first workspace file that matches it.
				final Object object = FileTransfer.getInstance().nativeToJava(transferType);
				final String[] filenames = (String[])object;
				IFile file = null;
				if (filenames != null && filenames.length > 0)
				{
					final IFile[] files = WorkspaceResourceUtils.findFiles(filenames[0]);
					if (files != null && files.length > 0)
					{
						file = files[0];
					}
				}
				if (file != null && file.exists())
				{
					this.mCurrentFile = file;
					// A file that exists is passed to the external validator together with the
					// element and drop location.
					return mDNDValidator.validateDrop(this.mCurrentTargetElement, getCurrentLocation(), file);

				}
				else
				{
					return false;
				}
			}

		}

		public boolean performDrop(Object data)
		{
			// Unlike the element drop, this returns the combined result from the listeners.
			return fireListeners(this.mCurrentTargetElement, this.getCurrentLocation(), this.mCurrentFile);
		}

		@Override
		public void dragEnter(DropTargetEvent event)
		{
			// File drops are forced to the link operation whenever the drag enters the tree.
			event.detail = DND.DROP_LINK;
			super.dragEnter(event);
		}
	}

	public static class StructureTreeElementTransfer extends SimpleObjectTransfer
	{
		private static final StructureTreeElementTransfer INSTANCE = new StructureTreeElementTransfer();
		/**
		 * The type name adds the current time and the singleton's hash, so each class load
		 * registers a distinct type name. INSTANCE is initialized first, which is why its hash is
		 * already available here.
		 */
		private static final String TYPE_NAME = "Structure Tree Transfer" + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
		private static final int TYPE_ID = registerType(TYPE_NAME);

		public static StructureTreeElementTransfer getInstance()
		{
			return INSTANCE;
		}

		protected int[] getTypeIds()
		{
			return new int[] { TYPE_ID };
		}

		protected String[] getTypeNames()
		{
			return new String[] { TYPE_NAME };
		}

		/**
		 * Accepts single element or span item objects as well as the AbstractObject arrays stored
		 * by dragStart.
		 */
		protected boolean validate(Object object)
		{
			if (object instanceof AbstractElementObject || object instanceof AbstractObject[])
			{
				return true;
			}
			else
			{
				if (object instanceof AbstractSpanItemObject)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}

	int mOperationIndex;

}
