package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;

/**
 * Editor matching strategy for templates. A template file matches the editor editing
 * that file, a data binding file matches the editor editing its linked template.
 * Otherwise the editor inputs are compared.
 * 
 */
public class TemplateEditorMatchingStrategy implements IEditorMatchingStrategy {
	
	/*
	 * @see IEditorMatchingStrategy#matches(IEditorReference, IEditorInput)
	 */
    public boolean matches(final IEditorReference editorRef, final IEditorInput input) {
		// Null when the editor input is not a file or cannot be restored.
		final IFile editorFile = getEditorFile(editorRef);
		if (input instanceof IFileEditorInput) {
			final IFile file = ((IFileEditorInput) input).getFile();
			if (file != null) {
				final String fileExtension = file.getFileExtension();
				/*
				 * A data binding file matches the editor of the template it is linked to.
				 */
				if ("dataBinding".equalsIgnoreCase(fileExtension)) { //$NON-NLS-1$
					// get linked template
					final IFile templateFile = DataBindingHelper.getTemplateFromDataBinding(file);
					// A data binding file without a linked template falls through to the plain
					// input comparison below.
					if (templateFile != null) {
						// False when the editor has no file input.
						return templateFile.equals(editorFile);
					}
				}
				/*
				 * A template file matches the editor associated with that file.
				 */				
				else if ("mtxt".equalsIgnoreCase(fileExtension)) { //$NON-NLS-1$
					// Extensions are compared ignoring case, so "MTXT" also counts as a template.
					return file.equals(editorFile);
				}
			}
		}
		try {
			// An editor whose input cannot be restored never matches.
			if (input != null && input.equals(editorRef.getEditorInput())) {
				return true;
			}
			return false;
		}
		catch(final PartInitException e) {
			return false;
		}
	}
	
    /**
     * Returns the edited file. If the input of the editor is not a file null will be returned.
     * 
     * @param editorRef The editor reference.
     * 
     * @return The file of the edited editor.
     */
    protected IFile getEditorFile(final IEditorReference editorRef) {
		IEditorInput editorInput;
		try {
			editorInput = editorRef.getEditorInput();
		}
		catch (final PartInitException e) {
			// Treated like a non-file input, so the caller gets null.
			editorInput = null;
		}
		if (editorInput instanceof IFileEditorInput) {
			return ((IFileEditorInput) editorInput).getFile();
		}
		else {
			return null;
		}		
	}    
}
