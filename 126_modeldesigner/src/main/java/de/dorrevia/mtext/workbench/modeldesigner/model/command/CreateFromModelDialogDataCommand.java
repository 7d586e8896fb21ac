/*
 * Turns dropped M/Text document data into new fields of an edited model dialog, as an undoable
 * command. The data arrives either as a file or as a character buffer handed to the superclass.
 * redo resolves the source into a syntax tree and makes sure the target has a translation property
 * file for every locale the source has. It then clones each child of the source's first model
 * dialog into a new model object and collects the data providers those fields bind to.
 * copyDataModels adds the matching uses declarations to the target, and the translation helper
 * copies label texts under remapped keys. The three lists of added objects, syntax elements and
 * created translation files are what undo walks to reverse the work.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.IDialogFont;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.CommonPlugin.TranslationFileInfo;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dnd.CreateFromDataCommand;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComplexMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class CreateFromModelDialogDataCommand extends CreateFromDataCommand
{
	/**
	 * Container in the target dialog that receives the new model objects; its factory provider
	 * supplies the target root syntax and edited file.
	 */
	private ModelDialogContainerObject mEditedObject;
	/**
	 * Uses declarations inserted into the target root by copyDataModels; undo removes each from
	 * its parent.
	 */
	private List<ISyntaxElement> mAddedElements = new ArrayList<>();
	/**
	 * Model objects added to mEditedObject; canUndo depends on this list being non-empty, and redo
	 * fires a property change on each entry.
	 */
	private List<AbstractModelObject> mAddedObjects = new ArrayList<>();
	private ModelDialogFactoryProvider mFactoryProvider;
	/**
	 * Translation property files created by checkTranslationExists, recorded so that undo can
	 * delete them again.
	 */
	private List<IFile> mAddedTranslations = new ArrayList<>();
	
	public CreateFromModelDialogDataCommand(IFile file, ModelDialogContainerObject object )
	{
		super(file);
		mEditedObject = object;
		mFactoryProvider = object.getDialogFactoryProvider();
	}
	
	public CreateFromModelDialogDataCommand(char[] data, ModelDialogContainerObject object )
	{
		super(data);
		mEditedObject = object;
		mFactoryProvider = object.getDialogFactoryProvider();
	}
	
	public CreateFromModelDialogDataCommand(String label, char[] data, ModelDialogContainerObject object )
	{
		super(label, data);
		mEditedObject = object;
		mFactoryProvider = object.getDialogFactoryProvider();
	}

	/**
	 * Ensures the target document has a translation property file for the given locale, writing an
	 * empty label list when it is missing. IO and core failures are shown as an error message and
	 * not rethrown, so redo carries on with the remaining locales.
	 */
	private void checkTranslationExists(Locale add)
	{
		IFile target = CommonPlugin.getInstance().getTranslationPropertyFile( 
			mFactoryProvider.getRootSyntax().getDocumentName(), add);
		NullProgressMonitor monitor;
		
		try
		{
			// Files that already exist are neither touched nor recorded, so undo only deletes
			// files this command created.
			if ( !target.exists() ) {
				InternationalLabelList list = new InternationalLabelList();
				monitor = new NullProgressMonitor();
				CommonPlugin.getInstance().updateTranslationFile(monitor, target, list);
				mAddedTranslations.add(target);
			}
		}
		catch(IOException ex)
		{
			CommonPlugin.errorMessage(getClass(), Messages.getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE" ), //$NON-NLS-1$
					ex.getLocalizedMessage());
		}
		catch(CoreException ex)
		{
			CommonPlugin.errorMessage(getClass(), Messages.getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE" ), //$NON-NLS-1$
					ex.getLocalizedMessage());
		}
	}

	/**
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	public void redo()
	{
		// Clearing first means each redo records only its own additions, so a later undo does not
		// act on leftovers from an earlier run.
		mAddedElements.clear();
		mAddedTranslations.clear();
		mAddedObjects.clear();
		
		// Without a file nothing is added, mAddedObjects stays empty and canUndo reports false.
		if ( getFile() != null )
		{
			DropModelWithTranslationsHelper translationHelper = null;
			
			MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
			MTextDocumentSyntax root;
			try
			{
				root = syntaxFactory.resolveSyntax(getFile(), null, false);
				if ( root != null )
				{
					/*
					 * add if necessary translations for all locales
					 */
					List<TranslationFileInfo> availableTranslations =
						CommonPlugin.getInstance().getAvailableTranslations(getFile(), 
								".mtxm"); //$NON-NLS-1$
					// Locales come from the source file's translations. For example, if the source
					// has de and en files and the target only de, an empty en file is created for
					// the target and recorded.
					Iterator<TranslationFileInfo> translations = availableTranslations.iterator();
					TranslationFileInfo translation;
					while (translations.hasNext()) {
						translation = (TranslationFileInfo) translations.next();
						checkTranslationExists(translation.getLocale());
					}
					
					// The helper is built only after the missing translation files exist, because
					// its constructor reads the target's available translations; this way the new
					// files are among those remapKeys writes into.
					translationHelper = new DropModelWithTranslationsHelper(getFile(), mFactoryProvider.getEditedFile());
					
					HashSet<VariableName> usedDataModels = new HashSet<VariableName>();
					ArrayList<AtomUsesSyntax> uses = new ArrayList<AtomUsesSyntax>();
					ISyntaxElement element;
					// Top-level children are scanned in order. Uses declarations before the first
					// model dialog are collected; that dialog's fields are copied and the loop
					// stops, so later dialogs and uses after it are ignored.
					for ( int i = 0; i < root.getChildCount(); i++ )
					{
						element = root.getChild(i);
						if ( element instanceof ModelDialogSyntax ){
							addModelDialogSyntax( 
									translationHelper, usedDataModels, (ModelDialogSyntax) element );
							break;
						}
						else if ( element instanceof AtomUsesSyntax ) {
							uses.add((AtomUsesSyntax)element);
						}
					}
					// This also runs when no dialog was found; usedDataModels is then empty and
					// nothing is inserted.
					copyDataModels( root, usedDataModels, uses );
				}
			}
			catch (InvalidFolderNameException | IOException | CoreException e) {
				CommonPlugin.logError(CreateFromModelDialogDataCommand.class, "Error resolving syntax", e); //$NON-NLS-1$
			}

			// Keys are remapped whenever the helper was created, even if a later step threw and
			// was logged.
			if ( translationHelper != null ) {
				try	{
					translationHelper.remapKeys();
				}
				catch (CoreException | IOException e) {
					CommonPlugin.errorMessage(getClass(), Messages.getString("CreateFromModelDialogDataCommand.FAILED_TO_UPDATE" ),  //$NON-NLS-1$
							e.getLocalizedMessage());
				}
			}
		}

		// Events are fired only after all objects, uses and translation keys are in place, so
		// listeners see the final state.
		for ( AbstractModelObject obj : mAddedObjects ) {
			obj.fireModelEvent(new PropertyChangeEvent(obj));
		}
	}
	
	/**
	 * Adds a uses declaration to the target for every data provider that the copied edit fields
	 * reference and the target does not yet declare. Each declaration is built from the source's
	 * matching declaration.
	 */
	protected void copyDataModels(
			MTextDocumentSyntax sourceRoot, HashSet<VariableName> usedDataModels, ArrayList<AtomUsesSyntax> uses )
	{
		MTextDocumentSyntax targetRoot = mFactoryProvider.getRootSyntax();
		// -1 means no insertion line was found; new uses lines then stay wherever the snippet put
		// them in the source code.
		int usesIndex = -1;
		int usesChildIndex = 0;
		ISourceCode targetSourceCode = targetRoot.getSourceCode();
		// The first line of the target's first non-empty model dialog gives the text position and
		// the child index for new uses. Uses declared before that dialog are dropped from
		// usedDataModels as already present; the loop stops at the dialog, so uses after it are
		// not checked.
		for ( int i = 0; i < targetRoot.getChildCount(); i++ ) {
			ISyntaxElement element = targetRoot.getChild(i);
			if ( element instanceof ModelDialogSyntax ) {
				ISourceCodeLine[] lines = ((ComplexMTextSyntax)element).getLines();
				if ( lines.length > 0 ) {
					usesIndex = targetSourceCode.indexOf(lines[0]);
					usesChildIndex = i;
					break;
				}
			}
			if ( element instanceof AtomUsesSyntax ) {
				AtomUsesSyntax u = (AtomUsesSyntax)element;
				usedDataModels.remove(u.getProvider());
			}
		}
		
		for ( VariableName used : usedDataModels ) {
			/*
			 * data model is not yet present in target file
			 */
			for ( int i = 0; i < uses.size(); i++ ) {
				AtomUsesSyntax a = (AtomUsesSyntax)uses.get(i);
				if ( used.equals(a.getProvider() )) {
					SingleLineSourceSnippet snippet = new SingleLineSourceSnippet(targetSourceCode);
					AtomUsesSyntax add = new AtomUsesSyntax( null, 
							snippet,
							a.getModelResourceName(),
							a.getModelPath(), a.getProvider(),
							a.getKind(),
							a.getAliases()
						);
					targetRoot.addChild(usesChildIndex, add);
					add.update(new HashMap<Class<?>, Object>());
					ISourceCodeLine line = snippet.get(0);
					
					/*
					 * must move line to the top of uses section 
					 */
					if ( usesIndex > -1 && usesIndex != targetSourceCode.indexOf(line) ) { 
						targetSourceCode.remove(line);
						targetSourceCode.insert(usesIndex, line);
					}
					mAddedElements.add(add);
				}
			}
		}
	}

	/**
	 * The edited container's element, cast to the model dialog that copied fields are checked
	 * against for variables, fonts and keys.
	 */
	public ModelDialogSyntax getTargetModelDialog()
	{
		ModelDialogSyntax element = 
			(ModelDialogSyntax)mEditedObject.getElement(true);
		return element;
	}
	
	/**
	 * Copies one source child when it is a field; any other kind of element is ignored. Colour and
	 * font are read from the source dialog by the field's font index and then looked up again in
	 * the target dialog, because the index refers to a font table of a particular dialog.
	 */
	private void addElement(DropModelWithTranslationsHelper translationHelper, HashSet<VariableName> usedDataModels, ISyntaxElement element)
	{
		ModelDialogSyntax modelDialog = getTargetModelDialog();

		if ( element instanceof AbstractFieldSyntax )
		{
			AbstractFieldSyntax fieldSyntax = (AbstractFieldSyntax)element;
			DialogFieldType type = fieldSyntax.getId();
			ModelDialogSyntax modelDialogSyntax = fieldSyntax.getModelDialogSyntax();

			Color color = null;
			DialogFont font = null;
			if ( fieldSyntax instanceof IDialogFont )
			{
				IDialogFont f = (IDialogFont)fieldSyntax;
				color = modelDialogSyntax.getColor(f.getFontIndex());
				font = modelDialogSyntax.getFontData(f.getFontIndex());
			}
			
			// The translation keys of the original source field are registered against the target
			// root before the field is cloned.
			translationHelper.addKeyToRemap( 
					modelDialog.getRoot(), fieldSyntax );
			
			AbstractModelObject newObject = mFactoryProvider.createModelObject(type);
			ISyntaxElement newElement = (ISyntaxElement)fieldSyntax.clone();
			if ( newElement instanceof AbstractEditFieldSyntax )
			{
				AbstractEditFieldSyntax newEditField = (AbstractEditFieldSyntax)newElement;
				VariableName targetVariable = newEditField.getTargetVariable();
				// A data-provider binding is trimmed to the part before the first dot, so
				// "orders.total" becomes the provider "orders", and is collected for
				// copyDataModels. A plain variable that is already used in the target is replaced
				// with an unused one, so that two fields never share a variable.
				if ( targetVariable != null )
				{
					if ( targetVariable.isDataProviderName() ) {
						int idx = targetVariable.getName().indexOf('.');
						if ( idx > -1 ) {
							targetVariable = 
								VariableName.newDataProviderName(targetVariable.getName().substring(0, idx));
						}
						usedDataModels.add(targetVariable);
					}
					else {
						if ( modelDialog.isVariableUsed(targetVariable) )
						{
							newEditField.setTargetVariable( 
								modelDialog.getUnusedVariable() );
						}
					}
				}
			}
	
			if ( newElement instanceof IDialogFont )
			{
				int fontIndex = modelDialog.getFontIndex(color, font);
				((IDialogFont)newElement).setFontIndex(fontIndex);
			}
			
			// The object gets the clone, so the source syntax tree stays unchanged.
			newObject.setElement(newElement);
			mEditedObject.add(newObject);
			mAddedObjects.add(newObject);
		}
	}
	
	/**
	 * Only the direct children of the source dialog are passed on; addElement decides which of
	 * them are copied.
	 */
	private void addModelDialogSyntax(
			DropModelWithTranslationsHelper translationHelper, HashSet<VariableName> usedDataModels, ModelDialogSyntax syntax )
	{
		for ( int i = 0; i < syntax.getChildCount(); i++ )
		{
			ISyntaxElement child = syntax.getChild(i);
			addElement( translationHelper, usedDataModels, child );
		}
	}
	
	/**
	 * Maps each added model object to its edit part through the viewer's registry and skips
	 * objects without one. flush is called before setting the selection so that pending viewer
	 * updates are applied first.
	 */
	public void selectAddedObjects(EditPartViewer viewer) 
	{
		if ( !mAddedObjects.isEmpty() && viewer != null )
		{
			List selObjectParts = new ArrayList(mAddedObjects.size());
	
			Iterator iter = mAddedObjects.iterator();
			Object obj;
			while (iter.hasNext()) {
				obj = iter.next();
				obj = viewer.getEditPartRegistry().get(obj);
				if (obj instanceof EditPart)
					selObjectParts.add(obj);
			}
			ISelection sel = new StructuredSelection(selObjectParts);
			viewer.flush();
			viewer.setSelection(sel);
		}
	}
	
	/**
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	public void undo() 
	{
		// Undo runs in three stages: model objects, inserted uses declarations, then created
		// translation files. A failed delete is reported, and the remaining files are still
		// processed.
		Iterator iter = mAddedObjects.iterator();
		while (iter.hasNext()) 
		{
			AbstractModelObject obj = (AbstractModelObject)iter.next();
			obj.getParent().remove(obj);
		}
		mAddedObjects.clear();
		iter = mAddedElements.iterator();
		while (iter.hasNext()) 
		{
			ISyntaxElement e = (ISyntaxElement)iter.next();
			e.getParent().remove(e, true);
		}
		mAddedElements.clear();
		iter = mAddedTranslations.iterator();
		while ( iter.hasNext() ) {
			IFile translation = (IFile)iter.next();
			try {
				translation.delete(true, new NullProgressMonitor());
			}
			catch (CoreException e) {
				CommonPlugin.errorMessage(getClass(), 
						Messages.getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE" ), //$NON-NLS-1$
					e.getLocalizedMessage());
			}
		}
		mAddedTranslations.clear();
	}

	/**
	 * @see org.eclipse.gef.commands.Command#canUndo()
	 */
	public boolean canUndo() {
		// Undo is offered only when at least one field object was added.
		return !mAddedObjects.isEmpty();
	}
}
