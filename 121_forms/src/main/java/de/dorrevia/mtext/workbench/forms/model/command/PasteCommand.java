package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.AbstractSyntaxElement;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.util.source.SourceCodeLine;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapObjectSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfObjectSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeBuilder;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxElementIdGenerator;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.FormsDesignerCopyPasteEntry;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;
import de.dorrevia.mtext.workbench.forms.parts.DesignerContentEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.DesignerEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.TextFrameEditorPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Applies pasted model objects to the target edit part
 */
public class PasteCommand extends Command implements IDesignerObjectCommand
{
	/**
	 * Set from the clipboard only in execute. Redo and undo reuse this list, so a redo pastes the
	 * same entries even if the clipboard has changed since.
	 */
	private List<FormsDesignerCopyPasteEntry> mList;
	/**
	 * Parallel to mPastedModelParents: the entry at index i there is the parent of the entry at
	 * index i here. Undo depends on this pairing, so both lists must always be appended together.
	 */
	protected List<DesignerObject> mPastedModels = new ArrayList<DesignerObject>();
	protected List<DesignerObject> mPastedModelParents = new ArrayList<DesignerObject>();
	
	// pasted models per virtual group id, used to create the new virtual groups
	private Map<String, List<DesignerObject>> mPastedVirtualGroupModels = new HashMap<String, List<DesignerObject>>();
	
	protected DesignerObjectRoot mParentModel;
	GraphicalViewer mViewer;
	private ISourceCode mSourceCode;
	
	/**
	 * Holds the TextFrameEditPart that was created during redo(). This will be
	 * used to trigger a complete model refresh, in order to fix broken links to 
	 * this editpart.
	 */
	private TextFrameEditorPart mInsertedTextFrame = null;
	
	public PasteCommand(FormsDesignerGraphicalEditor editorPart) throws ClassCastException
	{
		super(Messages.getString("PasteCommand.CAPTION"));

		// Throws ClassCastException unless the editor contents is a DesignerContentEditorPart
		// whose model is a DesignerObjectRoot.
		mParentModel = (DesignerObjectRoot) ((DesignerContentEditorPart) editorPart.getContents()).getModel();
		mViewer = editorPart.getGraphicalViewer();
		mSourceCode = editorPart.getSourceCode();
	}

	public void execute()
	{
		// Unchecked cast. The clipboard must hold a list of FormsDesignerCopyPasteEntry.
		mList = (List<FormsDesignerCopyPasteEntry>) Clipboard.getDefault().getContents();
		redo();
	}

	public void redo()
	{
		// All results of an earlier run are discarded, so a redo after undo does not record models
		// twice.
		mPastedModels.clear();
		mPastedModelParents.clear();
		mPastedVirtualGroupModels.clear();
		mInsertedTextFrame = null;

		ModelFactory modelFactory = new ModelFactory();
		String encoding = UI.getInstance().getConfiguration().getEncoding();
		for (Iterator<FormsDesignerCopyPasteEntry> iterator = mList.iterator(); iterator.hasNext();)
		{
			FormsDesignerCopyPasteEntry entry = iterator.next();

			List<String> lines = entry.getLines();

			// create temporary syntax tree to deserialize lines
			BlockCommandSyntax syntaxRoot = new BlockCommandSyntax(null, mSourceCode, 0);
			// Stays null when the UI throws, and the builder then gets no aliases.
			Map aliases;
			try
			{
				aliases = UI.getInstance().getFontNameAliases();
			}
			catch (RuntimeException e)
			{
				// font name aliases are not available
				aliases = null;
			}
			MTextSyntaxTreeBuilder builder = new MTextSyntaxTreeBuilder(syntaxRoot, encoding, aliases, false);
			MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(builder,
					MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
			// Each line is parsed on its own. A line that fails to parse is logged and skipped,
			// and the remaining lines are still parsed.
			for (int i = 0; i < lines.size(); i++)
			{
				String sourceLine = lines.get(i);

				MTextCommand command = MTextCommand.getCommand(sourceLine);

				// parse line
				ISourceCodeLine sourceCodeLine = new SourceCodeLine(sourceLine, null);
				// The builder has to know the current line before parseCommand runs.
				builder.setCurrentLine(new SingleLineSourceSnippet(mSourceCode, sourceCodeLine));

				try
				{
					parser.parseCommand(command, sourceLine);
				}
				catch (MTextFormatException e)
				{
					CommonPlugin.logError(PasteCommand.class, "Error parsing " + sourceLine + " " + e.getMessage());
				}
			}

			// copy syntax tree to main syntax tree
			int pastePositionDiff = entry.getPastePositionDiff();
			createModelObjects(syntaxRoot, mParentModel, modelFactory, pastePositionDiff, entry);
			// Each paste of an entry raises its offset by 10000, from d to d + 10000, so the next
			// paste of the same entry is shifted further. Undo subtracts it again.
			entry.setPastePositionDiff(pastePositionDiff + 10000);

		}
		
		// create virtual groups out of the new vg models
		createNewVirtualGroupsForPastedVgModels();

		mParentModel.getElement().fullUpdate();
		
		// When a text frame was inserted, the whole model is recreated from the pasted elements,
		// and no selection is made.
		if (mInsertedTextFrame != null)
		{
			mInsertedTextFrame.fireRecreateModelRequest(getPastedElements());
		}
		else
		{
			selectPastedObjects();
		}
	}

	private void createNewVirtualGroupsForPastedVgModels()
	{
		Iterator<Map.Entry<String, List<DesignerObject>>> iterator = mPastedVirtualGroupModels.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, List<DesignerObject>> entry = iterator
					.next();
			
			// A group is only created if the command can execute. Otherwise its members stay
			// pasted as single models. The group model is recorded with the root as its parent, so
			// undo removes it.
			VirtualGroupCommand cmd = new VirtualGroupCommand(mParentModel, entry.getValue());
			if (cmd.canExecute())
			{
				cmd.execute();
				mPastedModels.add(cmd.getGroupModel());
				mPastedModelParents.add(mParentModel);
			}
		}
	}

	/**
	 * Creates new model objects related to the given {@link ISyntaxElement}s
	 * recursively, using the given 'pastePositionDiff' to move created elements
	 * under the current mouse position
	 * 
	 * @param parentElement
	 * @param parentModel
	 * @param modelFactory
	 * @param pastePositionDiff
	 * @param clipboardEntry
	 */
	protected void createModelObjects(ISyntaxElement parentElement, DesignerObjectRoot parentModel,
			ModelFactory modelFactory, int pastePositionDiff, FormsDesignerCopyPasteEntry clipboardEntry)
	{
		if (parentElement == null)
		{
			return;
		}
		if (parentModel == null)
		{
			return;
		}
		if (modelFactory == null)
		{
			return;
		}

		// The child count is read again on every pass, so the loop sees children added while it
		// runs.
		for (int index = 0; index < parentElement.getChildCount(); index++)
		{
			ISyntaxElement child = parentElement.getChild(index);

			ISyntaxElement newElement = null;

			if (child instanceof GrfVectorGraphicSyntax)
			{
				GrfVectorGraphicSyntax grfVectorGraphics = (GrfVectorGraphicSyntax) child;
				for (int i = 0; i < grfVectorGraphics.getChildCount(); i++)
				{
					ISyntaxElement syntaxElement = grfVectorGraphics.getChild(i);
					// Text frames inside a vector graphic are skipped here. The recursive call
					// below reaches them through the text frame branch.
					if (syntaxElement instanceof GrfObjectSyntax && !(syntaxElement instanceof GrfBitmapSyntax) && !(syntaxElement instanceof TextFrameSyntax))
					{
						ISyntaxElement parent = getParentSyntax(parentModel, syntaxElement);
						newElement = addNewElement(syntaxElement, parent);
						createModelObject(parentModel, modelFactory, newElement, pastePositionDiff, clipboardEntry);
					}
				}
			}
			else if (child instanceof FormFieldContainerSyntax)
			{
				FormFieldContainerSyntax container = (FormFieldContainerSyntax) child;
				for (int i = 0; i < container.getChildCount(); i++)
				{
					ISyntaxElement syntaxElement = container.getChild(i);
					if (syntaxElement instanceof AbstractFormFieldSyntax)
					{
						ISyntaxElement parent = getParentSyntax(parentModel, syntaxElement);
						newElement = addNewElement(syntaxElement, parent);
						createModelObject(parentModel, modelFactory, newElement, pastePositionDiff, clipboardEntry);
					}
				}
			}
			else if (child instanceof BitmapObjectSyntax || child instanceof BarcodeSyntax || child instanceof TextFrameSyntax)
			{
				newElement = addNewElement(child, getParentSyntax(parentModel, child));
				createModelObject(parentModel, modelFactory, newElement, pastePositionDiff, clipboardEntry);
			}
			// The recursion covers every child, including those already handled. Every created
			// model is attached to the same root model.
			createModelObjects(child, parentModel, modelFactory, pastePositionDiff, clipboardEntry);
		}
	}
	
	/**
	 * Returns the parent syntax element to which pasted objects should be added. 
	 * 
	 * @param parentModel
	 * @param syntaxElement
	 */
	protected ISyntaxElement getParentSyntax(DesignerObjectRoot parentModel, ISyntaxElement syntaxElement)
	{
		// the second parameter controls whether invisible containers should be
		// considered
		return parentModel.getParentSyntax(syntaxElement, true);
	}

	/**
	 * Generates a new model for the given new element and adds it to the given
	 * parent model
	 * 
	 * @param parentModel
	 * @param modelFactory
	 * @param newElement
	 * @param pastePositionDiff
	 * @param clipboardEntry
	 */
	protected void createModelObject(DesignerObjectRoot parentModel, ModelFactory modelFactory,
			ISyntaxElement newElement, int pastePositionDiff, FormsDesignerCopyPasteEntry clipboardEntry)
	{
		if (newElement == null)
		{
			return;
		}

		// The model has to exist before findEditPart searches the viewer for its edit part. If no
		// edit part is found, nothing is recorded for undo and no offset is applied.
		modelFactory.createModelWithoutVirtualGroupCheck(parentModel, newElement);

		DesignerEditorPart pastedEditPart = findEditPart(mViewer
				.getRootEditPart(), newElement);
		DesignerObject model = null;
		
		if (pastedEditPart != null)
		{
			if (pastedEditPart instanceof TextFrameEditorPart && mInsertedTextFrame == null) 
			{
				mInsertedTextFrame = (TextFrameEditorPart) pastedEditPart;
			}

			model = pastedEditPart.getModel();
			mPastedModels.add(model);
			DesignerEditorPart parentEditPart = (DesignerEditorPart) pastedEditPart.getParent();
			mPastedModelParents.add(parentEditPart.getModel());
			// The same offset moves the bounds along both axes.
			model.setBounds(model.getBounds().getTranslated(pastePositionDiff,
					pastePositionDiff));
			model.fireSetBounds();
		}

		// changes ids of syntax elements, if another element with the same id already exists 
		if (newElement instanceof IIdentifiableSyntax)
		{
			generateNewIdForPastedElement((IIdentifiableSyntax) newElement, model);
			
			if (clipboardEntry.isVirtualGroupItem())
			{
				updateVirtualGroupModels(clipboardEntry.getVirtualGroupId(), model);
			}
		}
	}

	private void generateNewIdForPastedElement(IIdentifiableSyntax newSyntax, DesignerObject model)
	{
		// check for id
		String oldId = newSyntax.getId(false);
		// Empty ids are left alone. A new id is generated only when the existing one fails
		// validation.
		if (!StringUtilities.isEmpty(oldId) && !SyntaxElementIdGenerator.validateId(newSyntax.getId(false), newSyntax))
		{
			// generate id
			newSyntax.setId(SyntaxElementIdGenerator.generateId(newSyntax));
			// notify the model about the new id
			if (model != null)
			{
				model.firePropertyChange();
			}
		}
	}
	
	private void updateVirtualGroupModels(String vgKey, DesignerObject model)
	{
		List<DesignerObject> list = mPastedVirtualGroupModels.get(vgKey);
		if (list == null)
		{
			list = new ArrayList<DesignerObject>();
			mPastedVirtualGroupModels.put(vgKey, list);
		}
		list.add(model);
	}

	/**
	 * Creates a copy of the given new element and appends it to the given
	 * parent element
	 * 
	 * @param newElement
	 * @param parentElement
	 * @return the appended copy
	 */
	protected ISyntaxElement addNewElement(ISyntaxElement newElement, ISyntaxElement parentElement)
	{
		// A copy is appended and the temporary tree stays untouched, so the parsed elements are
		// never moved out of it.
		ISyntaxElement copy = (ISyntaxElement) newElement.clone();
		copy.mergeChanges(newElement);
		AbstractSyntaxElement.clearSnippets(copy);
		parentElement.addChild(copy);
		// The parent is updated right away, before a model is created for the copy.
		parentElement.fullUpdate();
		return copy;
	}

	/**
	 * Searches for the {@link DesignerEditorPart} associated with the given
	 * {@link ISyntaxElement} recursively in the list of children of the given
	 * {@link EditPart}
	 * 
	 * @param root
	 * @param pastedElement
	 * @return The {@link DesignerEditorPart} associated with the given
	 *         {@link ISyntaxElement} if found, <code>null</code> otherwise
	 */
	private DesignerEditorPart findEditPart(EditPart root, ISyntaxElement pastedElement)
	{
		DesignerEditorPart result = null;

		List editParts = root.getChildren();

		for (int i = 0; i < editParts.size(); i++)
		{
			// Every child edit part is assumed to be a DesignerEditorPart, and a
			// ClassCastException is raised otherwise. The search is depth first and returns the
			// first element that is equal to the pasted one.
			DesignerEditorPart editPart = (DesignerEditorPart) editParts.get(i);

			DesignerObject model = editPart.getModel();

			// check if the associated element is the one we are looking for
			ISyntaxElement element = model.getElement();
			if (element.equals(pastedElement))
			{
				return editPart;
			}

			// if not search in the children of this edit part
			result = findEditPart(editPart, pastedElement);
			if (result != null)
			{
				return result;
			}

		}

		return result;
	}

	/**
	 * Selects all the pasted object parts in the {@link GraphicalViewer}
	 */
	private void selectPastedObjects()
	{
		List selObjectParts = new ArrayList(mPastedModels.size());
		
		// The viewer is flushed first so that edit parts for the new models are in the registry
		// before the lookup.
		mViewer.flush();
		
		for (DesignerObject model : mPastedModels)
		{
			Object editPart = mViewer.getEditPartRegistry().get(model);
			// Models without a registered, selectable edit part are left out of the selection.
			if (editPart instanceof EditPart)
			{
				if (((EditPart) editPart).isSelectable())
				{
					selObjectParts.add(editPart);
				}
			}
		}
		ISelection sel = new StructuredSelection(selObjectParts);
		mViewer.setSelection(sel);
	}

	/**
	 * Pasted elements can be undone if any were pasted before
	 * 
	 * @see org.eclipse.gef.commands.Command#canUndo()
	 */
	public boolean canUndo()
	{
		return !mPastedModels.isEmpty();
	}

	public void undo()
	{
		// Models are removed in paste order, so virtual group models, which were appended last,
		// are removed after their members.
		for (int i = 0; i < mPastedModels.size(); i++)
		{
			DesignerObject model = mPastedModels.get(i);
			ContainerObject parentModel = (ContainerObject) mPastedModelParents.get(i);
		
			parentModel.remove(model);
			
			// Removing a group model also unregisters the group and deletes the syntax elements of
			// its members.
			if (parentModel instanceof DesignerObjectRoot && model instanceof VirtualGroupObject)
			{
				removeVirtualGroup((DesignerObjectRoot) parentModel, (VirtualGroupObject) model);
			}

		}

		mParentModel.getElement().fullUpdate();

		// diff will be increased again if we paste multiple times...
		for (FormsDesignerCopyPasteEntry entry : mList)
		{
			int pastePositionDiff = entry.getPastePositionDiff();
			// Reverses the raise made in redo, e.g. from 20000 back to 10000.
			entry.setPastePositionDiff(pastePositionDiff - 10000);
		}
	}

	private void removeVirtualGroup(DesignerObjectRoot parentModel, VirtualGroupObject vgo)
	{
		parentModel.unregisterVirtualGroup(vgo);
		
		// The loop walks backwards, so removing a child does not shift the children still to be
		// visited.
		for (int index = vgo.getChildCount() - 1; index > -1; index--)
		{
			ISyntaxElement childElement = vgo.getChild(index).getElement();
			childElement.getParent().remove(childElement, true);
		}
	}

	private ISyntaxElement[] getPastedElements()
	{
		List<ISyntaxElement> list = new ArrayList<ISyntaxElement>();
		for (DesignerObject model : mPastedModels)
		{
			list.add(model.getElement());
		}
		return list.toArray(new ISyntaxElement[list.size()]);
	}

	public DesignerObject[] getDesignerObjects()
	{
		List<DesignerObject> list = new ArrayList<DesignerObject>();
		// Order is root, then models, then parents. replaceDesignerObjects finds entries by map
		// lookup, not by position.
		list.add(mParentModel);
		
		list.addAll(mPastedModels);
		list.addAll(mPastedModelParents);

		return list.toArray(new DesignerObject[list.size()]);
	}

	public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
	{
		// The root is only replaced by another DesignerObjectRoot. Entries that have no mapping
		// keep their old reference.
		DesignerObject value = objects.get(mParentModel);
		if (value instanceof DesignerObjectRoot)
		{
			mParentModel = (DesignerObjectRoot) value;
		}
		for (int i = 0; i < mPastedModels.size(); i++)
		{
			DesignerObject old = mPastedModels.get(i);
			value = objects.get(old); 
			if (value != null)
			{
				mPastedModels.set(i, value);
			}
		}
		for (int i = 0; i < mPastedModelParents.size(); i++)
		{
			DesignerObject old = mPastedModelParents.get(i);
			value = objects.get(old); 
			if (value != null)
			{
				mPastedModelParents.set(i, value);
			}
		}
	}
}
