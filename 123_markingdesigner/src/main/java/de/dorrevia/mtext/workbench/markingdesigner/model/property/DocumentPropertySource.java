/*
 * Shows and changes which document and page a MarkingDesignerEditor displays. Its two rows,
 * document name and current page, exist only when an editor is given. Reads ask the editor for its
 * current document name and zero-based page index. Writes either move to another page or load
 * another workspace file into the editor.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Property source for the document view.
 */
public class DocumentPropertySource extends AbstractPropertySource {
	private static final String PROPERTY_NAME = "name"; //$NON-NLS-1$
	private static final String PROPERTY_PAGE = "page";  //$NON-NLS-1$
	private static final String CATEGORY_PROPERTIES = "properties"; //$NON-NLS-1$
	
	private MarkingDesignerEditor mMarkingDesignerEditor;

	/**
	 * @param markingDesignerEditor the marking designer editor
	 */
	public DocumentPropertySource(MarkingDesignerEditor markingDesignerEditor) {
		// Passes null as the configuration handler, since nothing in this class uses one.
		super(null);
		
        this.mMarkingDesignerEditor = markingDesignerEditor;

		if (mMarkingDesignerEditor != null) {
			// The name row uses a file dialog limited to the MFD, DOCUMENT and
			// DOCUMENT_DATA_BINDING resource types.
			this.mPropertiesTable.add(
				new Object[] {
						PROPERTY_NAME,
						CATEGORY_PROPERTIES,
						new FileDialogPropertyDescriptor(
                            PROPERTY_NAME, Messages.getString("DocumentPropertySource.DocumentName"), false, 
                            new WorkbenchResourceType[] { WorkbenchResourceType.MFD,
                            WorkbenchResourceType.DOCUMENT, WorkbenchResourceType.DOCUMENT_DATA_BINDING }, false) 
						}
				); 
			// The page range, 1 to the page count, is fixed when this source is built, because the
			// count is read once here.
			this.mPropertiesTable.add(
				new Object[] {
						PROPERTY_PAGE,
						CATEGORY_PROPERTIES,
                        new IntegerPropertyDescriptor(PROPERTY_PAGE, Messages.getString("DocumentPropertySource.CurrentPage"), 1, //$NON-NLS-1$
								mMarkingDesignerEditor.getPreviewDocumentHandler().getNumberOfPages())
						}
				); 
		}
	}
	
	/**
	 * Get the property value for an id.
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractPropertySource#getPropertyValue(java.lang.Object)
	 */
	@Override
	public Object getPropertyValue(Object id) {
		if (mMarkingDesignerEditor != null) {
			if (id.equals(PROPERTY_NAME)) {
				String docName = mMarkingDesignerEditor.getCurrentDocumentName();
				return docName == null ? "" : docName; //$NON-NLS-1$
			} else if (id.equals(PROPERTY_PAGE)) {
				// The editor's page index is zero-based, so index 0 shows as "1", and the result
				// is returned as text.
				return Integer.valueOf(mMarkingDesignerEditor.getCurrentPageIndex() + 1).toString();
			}
		}
		// Ids other than these two yield null, as does every id when there is no editor.
		return null;
	}

	/**
	 * Set a property value.
	 * @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractPropertySource#setPropertyValue(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(Object id, Object value) {
		if (mMarkingDesignerEditor != null) {
			if (id.equals(PROPERTY_PAGE)) {
				// The value is parsed as a one-based page. The editor moves only when
				// canMoveToPage accepts the zero-based index; otherwise the edit is dropped.
				int pageIndex = (Integer.valueOf(value.toString())).intValue();
				if (mMarkingDesignerEditor.canMoveToPage(pageIndex - 1)) {
					mMarkingDesignerEditor.moveToPage(pageIndex - 1);
				}
			} else if (id.equals(PROPERTY_NAME)) {
				String path = (String) value;
				// A null or unchanged name does nothing, so choosing the current document again
				// does not reload it.
				if (path != null && !path.equals(mMarkingDesignerEditor.getCurrentDocumentName())) {
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					// The path is resolved against the workspace root, and a missing member or a
					// non-file resource is ignored.
					IResource resource = root.findMember(path);
					if (resource instanceof IFile) {
						try {
							mMarkingDesignerEditor.changeDocument((IFile) resource);
						} catch (CoreException e) {
							// A failed document change is reported in an error dialog that carries
							// the exception's status.
							CommonPlugin.errorMessage(getClass(), Messages.getString("DocumentPropertySource.ErrorDialogTitle"), e.getLocalizedMessage(), //$NON-NLS-1$
								e.getStatus());
						}
					}
				}
			}
		}
	}

    
	
}
