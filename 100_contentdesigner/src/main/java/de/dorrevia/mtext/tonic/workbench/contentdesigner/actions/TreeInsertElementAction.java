/*
 * Tree action that inserts one new item of a given class under a given tree node, at a child index
 * where -1 selects the default position. run dispatches on the class. Rows, table headers and
 * footers, translations and tables go straight to dedicated controller calls, and comments are
 * added through an operation. Guide and input area contributions are handed to an action of the
 * matching UI contribution editor. Other kinds get a builder, which InsertActionHelper sets up
 * against the parent element, the span at the caret and the first part instance; it is then built
 * and inserted with the controller call that fits the built type.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.dom.INoteContainer;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.InsertTableDialogParameter;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Causes insertion of a new element at a specific position in the tree view
 * when run
 * 
 * 
 */
public class TreeInsertElementAction extends AbstractTreeAction
{
	/**
	 * Returned by getText instead of a message lookup, so whoever creates the action decides the
	 * menu text.
	 */
	private String mLabel;
	/**
	 * Class of the item to insert; run compares it with equals for exact classes and with
	 * isAssignableFrom for class families.
	 */
	private Class<? extends Object> mElementClass;
	/**
	 * Tree node under which the item goes; its element, or for targets and output settings
	 * sometimes its parent node's element, becomes the insertion target.
	 */
	private AbstractObject mParent;
	private InsertActionHelper mInsertActionHelper;
	/**
	 * Position among the parent's children; -1 selects the default position and is the only value
	 * for which span items, targets, output settings and output settings refs are inserted.
	 */
	private int mNewElementIndex;

	public TreeInsertElementAction(Class<? extends Object> elementClass, AbstractObject parent,
	        TreeViewer treeViewer, String label, ContentDesigner designer, int newElementIndex)
	{
		super(treeViewer, designer);

		mElementClass = elementClass;
		mLabel = label;
		mNewElementIndex = newElementIndex;
		mParent = parent;
		// Only a PartRef class is passed to the helper as an allowed model; for every other class
		// the list stays empty.
		List<Class> allowedModels = new ArrayList<Class>();
		if (PartRef.class.isAssignableFrom(elementClass))
		{
			allowedModels.add(elementClass);
		}
		// The helper is created once per action with the tree's shell, and run later uses it to
		// set up builders and to add children to built elements.
		mInsertActionHelper = new InsertActionHelper(designer, mTreeViewer.getTree().getShell(), allowedModels);
	}

	@Override
	public String getText()
	{
		return mLabel;
	}

	@Override
	public void run()
	{
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A null parent node, or one whose element is not an Element, yields null
					// here; the Target branch then falls back to the parent node's element and the
					// Comment branch skips the insertion.
					Element parentElement = (mParent != null && mParent.getElement() instanceof Element) ? (Element) mParent.getElement()
					        : null;
					Object o = null;
					if (Row.class.equals(mElementClass))
					{
						// -1 calls the overload without an index; any other value is passed on as
						// the row position.
						if (mNewElementIndex == -1)
						{
							getController().insertTableRow((TableElement) mParent.getElement());
						}
						else
						{
							getController().insertTableRow((TableElement) mParent.getElement(), mNewElementIndex);
						}
					}
					else if (TableHeader.class.equals(mElementClass))
					{
						// true selects a header here and false a footer in the next branch; both
						// pass the index unchanged.
						getController().insertTableHeaderFooter((Table) mParent.getElement(), true, mNewElementIndex);
					}
					else if (TableFooter.class.equals(mElementClass))
					{
						getController().insertTableHeaderFooter((Table) mParent.getElement(), false, mNewElementIndex);
					}
					else if (Translation.class.equals(mElementClass))
					{
						getController().insertTranslations((Element) mParent.getElement());
					}
					else if (Table.class.equals(mElementClass))
					{
						// The position stays null when the parent is not an Element, so the dialog
						// gets no preset location. With an Element parent holding 3 children and
						// index -1, the position becomes index 3 under that parent, after the last
						// child.
						TreePosition position = null;
						if (parentElement != null)
						{
							position = new TreePosition(parentElement);
							if (parentElement.getChildren().size() >= 0)
							{
								position = (mNewElementIndex == -1) ? new TreePosition(position, parentElement.getChildren()
								        .size()) : new TreePosition(position, mNewElementIndex);
							}
						}
						getController().handleTableInsertionDialog(new InsertTableDialogParameter(position));
					}
					else
					{
						// Element and span item classes get a builder from
						// ContentDesignerDOMUtils; it is held as Object o and built further below.
						if (AbstractElement.class.isAssignableFrom(mElementClass))
						{
							o = ContentDesignerDOMUtils.createElementBuilder((Class<? extends AbstractElement>) mElementClass);

						}
						else if (AbstractSpanItem.class.isAssignableFrom(mElementClass))
						{
							o = ContentDesignerDOMUtils.createSpanItemBuilder((Class<? extends AbstractSpanItem>) mElementClass);

						}
						else if (Target.class.equals(mElementClass))
						{
							// When the node itself has no Element, the parent tree node's element
							// is used as the context handed to the helper.
							if (parentElement == null)
							{
								parentElement = (Element) mParent.getParent().getElement();
							}
							o = Target.builder();
						}
						else if (OutputSettings.class.equals(mElementClass) && mNewElementIndex == -1)
						{
							o = OutputSettings.builder(parentElement);
						}
						else if (OutputSettingsRef.class.equals(mElementClass) && mNewElementIndex == -1)
						{
							o = OutputSettingsRef.builder(parentElement);
						}
						else if (Comment.class.equals(mElementClass))
						{
							// A comment with empty text, COMMENT type and NORMAL priority is added
							// through an operation that the controller executes; the return skips
							// the builder path and its notifications.
							if (parentElement != null)
							{
								Operation addComment = ((AbstractElement) parentElement).addComment(new Comment("", //$NON-NLS-1$
								        CommentType.COMMENT, CommentPriority.NORMAL));
								ContentDesignerController controller = getController();
								controller.executeOperation(addComment);
							}
							return;
						}
						else if (GuideContribution.class.isAssignableFrom(mElementClass)
						        || InputAreaContribution.class.isAssignableFrom(mElementClass))
						{
							// Contributions are created by running the matching editor's action,
							// looked up with the id from getActionIdByClass, and the rest of run
							// is skipped.
							ContentDesignerPage designerPage = getContentDesigner().getDesignerPage();
							boolean isGuide = GuideContribution.class.isAssignableFrom(mElementClass);
							UIContributionEditor editor = isGuide ? designerPage.getUIContributionEditorGuide()
							        : designerPage.getUIContributionEditorInput();
							IAction action = editor.getAction(getActionIdByClass(mElementClass));
							action.run();
							return;
						}
					}
					// o is typed Object, so the raw List cast is what lets it into the Builder
					// list; branches that left o null add a single null, and the o != null check
					// below then skips building.
					List<Builder> builders = new ArrayList<Builder>();
					((List) builders).add(o);
					ContentDesignerController controller = getController();
					Span spanAtCaretPosition = controller.getSpanAtCaretPosition();
					// The part containing the parent element supplies its first part instance, if
					// it has any, as context for setupBuilder; with no instances, null is passed.
					Part part = ElementFinder.getParentPart(parentElement);
					List<AbstractPartInstance> partInstances = part.getPartInstanceIndex().getPartInstanceList(part);
					AbstractPartInstance currentInstance = null;
					if (!partInstances.isEmpty())
					{
						currentInstance = partInstances.get(0);
					}
					// Building happens only when a builder exists and the helper reports a
					// successful setup; the loop then runs over the list as it stands after
					// setupBuilder.
					if (o != null && mInsertActionHelper.setupBuilder(parentElement, spanAtCaretPosition, currentInstance, builders))
					{
						for (Builder b : builders)
						{
							// build must run before getBuiltInstance so there is an instance to
							// dispatch on by type.
							b.build();
							Object builtInstance = b.getBuiltInstance();
							notifyTreeActionAboutToExecute(getSelectedObjects());
							if (builtInstance instanceof SpanItem && mNewElementIndex == -1)
							{
								controller.insertSpanItem((SpanItem) builtInstance, (SpanItemParent) mParent.getElement(),
								        mNewElementIndex);
							}
							else if (builtInstance instanceof Element)
							{
								// The helper attaches children to the built element before the
								// controller inserts it.
								mInsertActionHelper.addChildren((Element) builtInstance);

								// Note containers go under the parent element cast to Section,
								// part references go through insertModel with the index, and other
								// elements go through insertElement under the tree node's element.
								if (builtInstance instanceof INoteContainer)
								{
									controller.insertNoteContainer((Section) parentElement, (INoteContainer) builtInstance);
								}
								else if (builtInstance instanceof PartRef)
								{
									controller.insertModel((PartRef) builtInstance, parentElement, mNewElementIndex);
								}
								else
								{
									controller.insertElement((Element) builtInstance, (Element) mParent.getElement(),
									        mNewElementIndex);
								}
							}
							else if (builtInstance instanceof Target && mNewElementIndex == -1)
							{
								// The holder is taken from the node's element, or else from its
								// parent node's element; if neither is a holder, null is passed to
								// insertTarget.
								OutputSettingsHolder outputSettingsHolder = null;
								if (mParent.getElement() instanceof OutputSettingsHolder)
								{
									outputSettingsHolder = (OutputSettingsHolder) mParent.getElement();
								}
								else if (mParent.getParent().getElement() instanceof OutputSettingsHolder)
								{
									outputSettingsHolder = (OutputSettingsHolder) mParent.getParent().getElement();
								}
								controller.insertTarget((Target) builtInstance, outputSettingsHolder);
							}
							else if (builtInstance instanceof OutputSettings && mNewElementIndex == -1)
							{
								controller.insertOutputSettings((OutputSettings) builtInstance, (OutputSettingsHolder) mParent.getElement());
							}
							else if (builtInstance instanceof OutputSettingsRef && mNewElementIndex == -1)
							{
								controller.insertOutputSettingsRef((OutputSettingsRef) builtInstance, (OutputSettingsHolder) mParent.getElement());
							}
							// Each builder gets its own about-to-execute and executed notification
							// pair, even when no branch above matched its built instance.
							notifyTreeActionExecuted(getSelectedObjects());
						}
					}
				}
				catch (OperationFailedException e)
				{
					notifyTreeActionFailed(getSelectedObjects());
					CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), //$NON-NLS-1$
							Messages.getString("InsertElementAction.error")); //$NON-NLS-1$
				}
			}
		});
	}

	/**
	 * Maps the five UI contribution classes to the action ids looked up in the contribution
	 * editor; any other class gives null.
	 */
	private String getActionIdByClass(Class<? extends Object> elementClass)
	{
		String actionId = null;
		if (ActionLink.class.equals(elementClass))
		{
			actionId = "createActionLink"; //$NON-NLS-1$
		}
		else if (ContentLink.class.equals(elementClass))
		{
			actionId = "createContentLink"; //$NON-NLS-1$
		}
		else if (GuideFolder.class.equals(elementClass))
		{
			actionId = "createGuideFolder"; //$NON-NLS-1$
		}
		else if (Field.class.equals(elementClass))
		{
			actionId = "createField"; //$NON-NLS-1$
		}
		else if (Group.class.equals(elementClass))
		{
			actionId = "createGroup"; //$NON-NLS-1$
		}
		return actionId;
	}

}
