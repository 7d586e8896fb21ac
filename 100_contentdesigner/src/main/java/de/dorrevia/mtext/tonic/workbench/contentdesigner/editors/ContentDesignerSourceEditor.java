/*
 * Provides the text-source page of the content designer multi-page editor as a structured text
 * editor that is switched on and off through activate and deactivate. It swaps in the designer's
 * whitespace action, adds a go-to-matching-tag action, hides marker annotations aimed at the
 * scripts editor, and serves MtxzFileInput documents from a file-store buffer through an inner
 * document provider. While the page is inactive, getAdapter hides the status line. Two selection
 * listeners, registered once by getSelectionProvider, also take the inherited status-line label
 * provider out of its field, and a later post-selection event writes it back. The mActivated flag
 * is the state these parts read.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.GoToMatchingTagAction;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.internal.filebuffers.FileBuffersPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.StorageDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.StorageMarkerAnnotationModel;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.StructuredMarkerAnnotation;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.xml.ui.internal.XMLUIMessages;

public class ContentDesignerSourceEditor extends StructuredTextEditor implements IContentDesignerEditor
{
	/**
	 * Owning multi-page editor; it supplies the designer page (for the special-characters action
	 * and the read-only check) and the wrapper composite.
	 */
	private final ContentDesigner mContentDesigner;
	
	/**
	 * Built on the first getDocumentProvider call for an MtxzFileInput and returned unchanged on
	 * every later call.
	 */
	private IDocumentProvider mDocumentProvider;
	/**
	 * Set by activate and cleared by deactivate; it starts false, so the page counts as inactive
	 * until activate runs.
	 */
	private boolean mActivated;

	public ContentDesignerSourceEditor( ContentDesigner contentDesigner )
	{
		mContentDesigner = contentDesigner;
	}

	public void activate()
	{
		mActivated = true;
	}
	
	public void deactivate()
	{
		mActivated = false;
		// Clearing the site's selection provider detaches this page from workbench selection while
		// another page is shown.
		getEditorSite().setSelectionProvider(null);
	}
	
	@Override
	protected void createActions()
	{
		// The inherited actions must exist before the whitespace action below is looked up and
		// changed.
		super.createActions();
		IAction action;
		
		// Modify the action registered under the default key from the SSE editor
		action = getAction( ITextEditorActionConstants.SHOW_WHITESPACE_CHARACTERS );
		// The instanceof check means nothing is changed when the inherited action is absent or of
		// another type; a matching action loses its preference store.
		if ( action instanceof org.eclipse.ui.texteditor.ShowWhitespaceCharactersAction )
			(( org.eclipse.ui.texteditor.ShowWhitespaceCharactersAction ) action ).setPreferenceStore(null);

		// Register the designer action under the command id for SHOW_WHITESPACE_CHARACTERS
		de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowWhitespaceCharactersAction showWhitespaceCharactersAction = 
			new de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowWhitespaceCharactersAction(
					Messages.getBundle(), "ShowSpecialCharactersAction", this, getPreferenceStore());
		// Binding to the standard command id lets the whitespace key binding reach the designer
		// action; it is stored under the key that showWhitespaceCharacters reads back.
		showWhitespaceCharactersAction.setActionDefinitionId(ITextEditorActionDefinitionIds.SHOW_WHITESPACE_CHARACTERS);
		// The constructor receives this editor's preference store, and the action is then switched
		// to the shared editors preference store.
		showWhitespaceCharactersAction.setPreferenceStore(EditorsUI.getPreferenceStore());
		setAction( "ShowWhitespaceCharacters", showWhitespaceCharactersAction );

		// The label texts come from the XML UI bundle under the "gotoMatchingTag_" key prefix; the
		// editor is attached afterwards because the constructor gets null.
		GoToMatchingTagAction gotoAction =
			new GoToMatchingTagAction( XMLUIMessages.getResourceBundle(), "gotoMatchingTag_", null );
		final String ID = "org.eclipse.wst.xml.ui.gotoMatchingTag";
		// One string serves as definition id, action id and registration key, so getAction(ID)
		// finds this action.
		gotoAction.setActionDefinitionId(ID);
        gotoAction.setId(ID);
		gotoAction.setEditor(this);
		setAction(ID, gotoAction);
	}
	
	public void showWhitespaceCharacters( boolean value )
	{
		de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowWhitespaceCharactersAction action = 
			( de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowWhitespaceCharactersAction) getAction( "ShowWhitespaceCharacters" );
		// Relies on the action registered in createActions, so it can only be used after
		// createActions has run.
		action.show(value);
	}

	/**
	 * For the special-characters id, the designer page's action is returned, so both pages and the
	 * contributor share one action; every other id goes to the inherited registry.
	 */
	@Override
	public IAction getAction( String actionID )
	{
		// TODO Auf einheitliche ActionID für Show_Whitespace achten
		if ( "de.kwoft.mtext.tonic.workbench.contentdesigner.showSpecialCharacters".equals( actionID) )
			return mContentDesigner.getDesignerPage().getAction( actionID );
		else
			return super.getAction( actionID );
	}
	
	/**
	 * Returns a viewer that uses this editor's overview ruler and whose setDocument attaches an
	 * annotation-model listener whenever a non-null model comes with the document.
	 */
	protected StructuredTextViewer createStructedTextViewer(Composite parent, IVerticalRuler ruler, int styles)
	{
		return new StructuredTextViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles)
		{
	    	public void setDocument(IDocument document, IAnnotationModel annotationModel, int modelRangeOffset, int modelRangeLength)
	    	{
	    		// The document is installed first, then the listener is added to the model that
	    		// came with it.
	    		super.setDocument(document, annotationModel, modelRangeOffset, modelRangeLength);
				// Annotations which refer to scripts are not displayed
	    		if ( annotationModel != null )
	    		{
					annotationModel.addAnnotationModelListener(
    					new IAnnotationModelListener()
    					{
    						// On each model change, every annotation is scanned; a structured
    						// marker annotation is removed only when its marker's "targetEditor"
    						// attribute equals the SCRIPTS target name, and a marker without the
    						// attribute yields null and is kept.
    						public void modelChanged( IAnnotationModel model )
    						{
    							// Remove all markers for the scriplet editor
    							Iterator<Annotation> annotationIter = model.getAnnotationIterator();
    							while ( annotationIter.hasNext() )
    							{
    								Annotation annotation = annotationIter.next();
    								if ( annotation instanceof StructuredMarkerAnnotation )
    								{
    									String targetEditorStr = ((StructuredMarkerAnnotation)annotation).getMarker().getAttribute( "targetEditor", null );
    									if (( targetEditorStr != null ) && ( targetEditorStr.equals( ContentDesignerEditorInput.TargetEditorType.SCRIPTS.name())))
    										model.removeAnnotation(annotation);
    								}
    							}
    						}
					});
	    		}
			}
		};
	}
	
	/**
	 * Deactivation runs before the superclass teardown so the site's selection provider is cleared
	 * while the editor is still intact.
	 */
	@Override
	public void dispose()
	{
		deactivate();
		super.dispose();
	}
	
	public void createPartControl(Composite parent)
	{
		// The text controls are created inside a ContentDesignerComposite wrapping the parent
		// instead of directly on the parent.
		ContentDesignerComposite composite = new ContentDesignerComposite(parent, SWT.NONE, mContentDesigner);
		super.createPartControl(composite);
	}
	
	@Override
	public IDocumentProvider getDocumentProvider()
	{
		// Only MtxzFileInput inputs get the buffer-backed provider; any other input uses the
		// inherited provider.
		if ( getEditorInput() instanceof MtxzFileInput )
		{
			if ( mDocumentProvider == null )
			{
				ITextFileBufferManager fileBufferManager = FileBuffersPlugin.getFileBufferManager();
				// The buffer comes from the platform file buffer manager for an MtxzStore built on
				// the input's save-as file.
				ITextFileBuffer fileStoreFileBuffer = (ITextFileBuffer) fileBufferManager.getFileStoreFileBuffer(new MtxzStore(((MtxzFileInput)getEditorInput()).getSaveAsFile()));
				mDocumentProvider = new ContentDesignerSourceEditorStorageDocumentProvider(fileStoreFileBuffer);
			}
			return mDocumentProvider;
		}
		
		return super.getDocumentProvider();
	}
	
	/**
	 * Serves one shared buffer's document for any element, makes a new marker annotation model on
	 * every call, allows saving only while the buffer is dirty, and reports every element as
	 * modifiable.
	 */
	class ContentDesignerSourceEditorStorageDocumentProvider extends StorageDocumentProvider implements
	IDocumentProvider, IDocumentProviderExtension
	{
		ITextFileBuffer mITextFileBuffer;
		public ContentDesignerSourceEditorStorageDocumentProvider( ITextFileBuffer fileStoreFileBuffer )
		{
			mITextFileBuffer = fileStoreFileBuffer;
		}

		public IDocument getDocument(Object element)
		{
			// The element argument is ignored; the document always comes from the buffer given to
			// the constructor.
			return mITextFileBuffer.getDocument();
		}
		
		public IAnnotationModel getAnnotationModel( Object element )
		{
			// The cast means only MtxzFileInput elements may be passed; each call returns a new
			// model on the input's save-as file.
			return new StorageMarkerAnnotationModel( ((MtxzFileInput)element).getSaveAsFile()); 
		}
		public boolean canSaveDocument(Object element)
		{
			// A clean buffer makes saving unavailable; unsaved edits in the buffer make it
			// available.
			return mITextFileBuffer.isDirty();
		}
		public boolean isModifiable(Object element)
		{
			return true;
		}
	}
	
	/*
	 * @see AbstractTextEditor#addSourceMenuActions
	 */
	protected void addSourceMenuActions(IMenuManager menu)
	{
		// Source menu actions are contributed only while the designer controller is not read-only;
		// a read-only designer gets none from here.
		if (mContentDesigner.getDesignerPage().getController().isReadOnly() == false)
		super.addSourceMenuActions(menu);
	}
	
	/**
	 * Created once; a non-null value means both selection listeners are already registered.
	 */
	private ISelectionChangedListener mPostSelectionChangedListener;
	/**
	 * Label provider taken out of the superclass field while the page is inactive; null when
	 * nothing waits to be written back.
	 */
	private Object mLastLabelProvider;
	/**
	 * Name of the private StructuredTextEditor field that both listeners read and write by
	 * reflection.
	 */
	private static final String STATUS_LINE_LABEL_PROVIDER_FIELD_NAME = "fStatusLineLabelProvider";
	/**
	 * Static, so after the first reflection failure in any instance is logged, later failures are
	 * not logged again.
	 */
	private static boolean mShowReflectionWarning;
	
	@Override
	public ISelectionProvider getSelectionProvider()
	{
		// Listeners are added only on the first call that sees an IPostSelectionProvider; later
		// calls just return the provider.
		ISelectionProvider selectionProvider = super.getSelectionProvider();
		// Register a listener which restores the label provider stored in the field fStatusLineLabelProvider
		if ((mPostSelectionChangedListener == null) && (selectionProvider instanceof IPostSelectionProvider))
		{
			IPostSelectionProvider postSelectionProvider = (IPostSelectionProvider)selectionProvider; 
			mPostSelectionChangedListener = new ISelectionChangedListener()
			{
				public void selectionChanged(SelectionChangedEvent event)
				{
					if (mLastLabelProvider != null)
					{
						try
						{
							// Writes the saved provider back into the superclass field and clears
							// the saved reference, so a second post-selection event does nothing;
							// after a reflection failure the saved provider stays in place.
							Field labelProviderField = StructuredTextEditor.class.getDeclaredField(STATUS_LINE_LABEL_PROVIDER_FIELD_NAME);
							labelProviderField.setAccessible(true);
							labelProviderField.set(ContentDesignerSourceEditor.this, mLastLabelProvider);
							mLastLabelProvider = null;
						}
						catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
						{
							if (mShowReflectionWarning == false)
							{
								CommonPlugin.logWarning(ContentDesignerSourceEditor.class, e.getLocalizedMessage());
								mShowReflectionWarning = true;
							}
						}
					}
				}
			};
			postSelectionProvider.addPostSelectionChangedListener(mPostSelectionChangedListener);
			// While the editor is inactive, detach the label provider so the status line is not updated
			selectionProvider.addSelectionChangedListener(new ISelectionChangedListener()
			{
				public void selectionChanged(SelectionChangedEvent event)
				{
					// A saved provider is kept until the post-selection listener has put it back.
					if (mActivated == false)
					{
						try
						{
							Field labelProviderField = StructuredTextEditor.class.getDeclaredField(STATUS_LINE_LABEL_PROVIDER_FIELD_NAME);
							labelProviderField.setAccessible(true);
							// Only a non-null field value is saved and nulled; when the field is
							// already null an earlier saved provider is kept. Example: inactive
							// page, provider P in the field, selection changes: P moves to
							// mLastLabelProvider and the field becomes null; the following
							// post-selection event writes P back.
							Object currentLabelProvider = labelProviderField.get(ContentDesignerSourceEditor.this);
							if (currentLabelProvider != null)
							{
								mLastLabelProvider = currentLabelProvider;
								labelProviderField.set(ContentDesignerSourceEditor.this, null);
							}
						}
						catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e)
						{
							if (mShowReflectionWarning == false)
							{
								CommonPlugin.logWarning(ContentDesignerSourceEditor.class, e.getLocalizedMessage());
								mShowReflectionWarning = true;
							}
						}
					}
				}
			}); 
		}
		
		return selectionProvider;
	}
	
	@Override
	public <T> T getAdapter(Class<T> required)
	{
		// While inactive, a request for IEditorStatusLine gets null; every other request, and
		// every request while active, goes to the superclass.
		if ((mActivated == false) && (required == IEditorStatusLine.class))
			return null; 
		else
			return super.getAdapter(required);
	}
}
