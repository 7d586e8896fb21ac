/*
 * Pastes model objects from the GEF clipboard into the editor's root dialog as an undoable
 * command. execute takes the clipboard contents once. redo clones each pastable entry, gives edit
 * fields a free variable, maps the font into the target dialog and places the clone one column and
 * one row past the entry's last paste position. It then remaps translation keys and selects the
 * new objects. The map from each pasted clone to its entry lets undo remove the clones and step
 * each entry's position back.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogFont;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerCopyPasteEntry;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class PasteCommand extends Command
{
	AbstractModelObject mTargetParent;
	GraphicalViewer mViewer;

	/**
	 * Keys are the clones added to the target; values are the clipboard entries whose last paste
	 * position was advanced for them.
	 */
	Map<AbstractModelObject,ModelDesignerCopyPasteEntry> mPasteEntriesMap = new HashMap<AbstractModelObject,ModelDesignerCopyPasteEntry>();
	private List<ModelDesignerCopyPasteEntry> mCopyPasteEntries;
	
	public PasteCommand(ModelDesignerGraphicalEditor editorPart)
	{
		super(Messages.getString("PasteCommand.CAPTION") ); //$NON-NLS-1$
		mTargetParent = editorPart.getRootData();
		mViewer = editorPart.getGraphicalViewer();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute()
	{
		// The clipboard is read only here and is assumed to hold a list of entries; a redo after
		// an undo pastes the same entries, even if the clipboard has changed since.
		mCopyPasteEntries = 
			(List<ModelDesignerCopyPasteEntry>)Clipboard.getDefault().getContents();
		redo();
	}
	
	/**
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	public void redo() 
	{
		Iterator<ModelDesignerCopyPasteEntry> it = mCopyPasteEntries.iterator();
		ModelDesignerCopyPasteEntry entry;
		AbstractModelObject model;
		IFile sourceFile = null;
		ModelDialogSyntax modelDialog = getTargetModelDialog();

		IFile targetFile = mTargetParent.getDialogFactoryProvider().getEditedFile();
		// The helper starts with no source file, so remapKeys returns early when no entry is
		// pastable. It is replaced at the first pastable entry, and that entry's edited file then
		// serves as the source for all entries.
		DropModelWithTranslationsHelper helper = new DropModelWithTranslationsHelper(sourceFile, targetFile);
		
		while ( it.hasNext() ) {
			entry = it.next();
			model = entry.getNewObject();

			if ( isPastable(model) ) {
				if ( sourceFile == null ) {
					sourceFile = entry.getEditedFile();
					helper = new DropModelWithTranslationsHelper(sourceFile, targetFile);
				}

				// Cloning leaves the entry's object as it is, so the same entry can be pasted
				// again.
				model = (AbstractModelObject)model.clone();
				
				
				/*	
				 * update variable of edit fields to avoid duplicate usage
				 */
				if ( model.getElement() instanceof AbstractEditFieldSyntax ){
					AbstractEditFieldSyntax editField = (AbstractEditFieldSyntax)model.getElement();
					// An edit field whose variable is already used in the target dialog gets an
					// unused one, so that two fields never share a variable.
					if ( modelDialog.isVariableUsed(editField.getTargetVariable()) ){
						editField.setTargetVariable( modelDialog.getUnusedVariable() );
					}
				}

				helper.addKeyToRemap( modelDialog.getRoot(), model.getElement());
				
				if ( model.getElement() instanceof IDialogFont )
				{
					int fontIndex = modelDialog.getFontIndex(entry.getLabelColor(), entry.getLabelFont());
					((IDialogFont)model.getElement()).setFontIndex(fontIndex);
				}
				
				// Each paste moves one column width and one row height further, in screen pixels,
				// from the entry's previous paste position, so pasting the same entry twice puts
				// the second copy two steps away from where the entry was copied.
				DialogUnitPoint position = entry.getLastPastePosition(); 
				DialogUnitPoint pastePosition = 
					new DialogUnitPoint( 
							new DialogUnitValue(position.getX().getScreenPixels() + DialogUnitValue.ONE_COL_WIDTH.getScreenPixels(),
									DialogUnitValue.DialogUnit.ScreenPixelsX),
							new DialogUnitValue(position.getY().getScreenPixels() + DialogUnitValue.ONE_ROW_WIDTH.getScreenPixels(),
									DialogUnitValue.DialogUnit.ScreenPixelsY) );
				// Stored back on the entry so that the next paste of it is offset once more.
				entry.setLastPastePosition(pastePosition);
				mTargetParent.add(model);
				mPasteEntriesMap.put(model, entry);
				
				// Every pasted element is cast to field syntax, and its position is set after the
				// model object has been added.
				AbstractFieldSyntax fieldSyntax = (AbstractFieldSyntax)model.getElement();
				fieldSyntax.setPosition( pastePosition );
			}
		}

		try	{
			helper.remapKeys();
		}
		catch (CoreException | IOException e) {
			CommonPlugin.errorMessage(getClass(), Messages.getString("PasteCommand.FAILED_TO_UPDATE" ),  //$NON-NLS-1$
					e.getLocalizedMessage());
		}
		selectPastedObjects();

		// Property changes are fired only after the keys are remapped and the selection is set.
		Iterator<AbstractModelObject> iterator = mPasteEntriesMap.keySet().iterator();
		while ( iterator.hasNext() ) {
			model = (AbstractModelObject)iterator.next();
			model.fireModelEvent(new PropertyChangeEvent(model));
		}
	}
	
	public ModelDialogSyntax getTargetModelDialog()
	{
		ModelDialogContainerObject object = (ModelDialogContainerObject)mTargetParent;
		ModelDialogSyntax element = (ModelDialogSyntax)
			object.getElement(true);
		return element;
	}
	
	private void selectPastedObjects() 
	{
		List selObjectParts = new ArrayList(mPasteEntriesMap.size());

		Iterator iter = mPasteEntriesMap.keySet().iterator();
		while (iter.hasNext()) 
		{
			Object obj = iter.next();
			obj = mViewer.getEditPartRegistry().get(obj);
			if (obj instanceof EditPart)
				selObjectParts.add(obj);
		}
		ISelection sel = new StructuredSelection(selObjectParts);
		mViewer.flush();
		mViewer.setSelection(sel);
	}

	/**
	 * Depends on the clipboard entries read in execute, not on how many objects were actually
	 * pasted.
	 */
	public boolean canUndo() {
		return !mCopyPasteEntries.isEmpty();
	}
	
	public void undo() 
	{
		Iterator<AbstractModelObject> it = mPasteEntriesMap.keySet().iterator();
		while (it.hasNext() ) 
		{
			AbstractModelObject model = it.next();
			model.getParent().remove(model);
			ModelDesignerCopyPasteEntry entry = (ModelDesignerCopyPasteEntry)mPasteEntriesMap.get(model);
			DialogUnitPoint lastPosition = entry.getLastPastePosition(); 
			// Reduces the entry's last paste position by one column and one row, so that the next
			// paste goes back to the spot of the one just undone.
			DialogUnitPoint position = 
				new DialogUnitPoint( 
						new DialogUnitValue(lastPosition.getX().getColumns()-1,
								DialogUnitValue.DialogUnit.ColsOffset),
						new DialogUnitValue(lastPosition.getY().getRows()-1,
								DialogUnitValue.DialogUnit.RowsOffset) );
			entry.setLastPastePosition(position);
		}
		mPasteEntriesMap.clear();
	}
	
	/**
	 * Any model object can be pasted; other clipboard content is skipped by redo.
	 */
	public boolean isPastable( Object node  )
	{
		return 
			 node instanceof AbstractModelObject;
	}
}
