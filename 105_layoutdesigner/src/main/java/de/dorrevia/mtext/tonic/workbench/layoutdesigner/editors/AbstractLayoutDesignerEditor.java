package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.common.editors.BaseMultiPageEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ResourceLoaderHelper;
import de.dorrevia.mtext.tonic.workbench.core.MTextTonicPerspective;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Multi-page editor that pushes a BaseContext, rooted at the input file's project, into
 * ContextRegistry whenever it becomes active.
 */
public abstract class AbstractLayoutDesignerEditor extends BaseMultiPageEditor
	implements IPartListener
{
	private BaseContext mBaseContext;

	/**
	 * @see org.eclipse.ui.IPartListener#partActivated(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partActivated( IWorkbenchPart part )
	{
		// Every editor on the page receives all part events, so it reacts only to its own
		// activation.
		if( equals( part ) )
		{
			updateEditorContexts();
		}
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partBroughtToTop(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partBroughtToTop( IWorkbenchPart part )
	{
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partDeactivated(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partDeactivated( IWorkbenchPart part )
	{
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partOpened(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partOpened( IWorkbenchPart part )
	{
	}

	/**
	 * Removes the part listener from the part site.
	 */
	private void removePartListener()
	{
		IEditorSite editorSite = getEditorSite();
		if( editorSite != null )
		{
			IWorkbenchPage page = editorSite.getPage();
			if( page != null )
			{
				page.removePartListener( this );
			}
		}
	}

	/**
	 * Adds part listener to the part site.
	 */
	private void addPartListener()
	{
		IEditorSite editorSite = getEditorSite();
		if( editorSite != null )
		{
			IWorkbenchPage page = editorSite.getPage();
			if( page != null )
			{
				page.addPartListener( this );
			}
		}
	}

	/**
	 * Moves the part listener from the previous site to the new one.
	 */
	@Override
	protected void setSite( IWorkbenchPartSite site )
	{
		// Order matters: the listener is removed from the old site's page before the switch and
		// added to the new page after it.
		removePartListener();
		super.setSite( site );
		addPartListener();
	}
	
	/**
	 * Disposes of the current editor contexts and creates new contexts according to
	 * the current editor input.
	 */
	protected void updateEditorContexts()
	{
		// Pops the context pushed by the previous call, so repeated activations do not pile up
		// entries.
		disposeEditorContexts();
		if( mBaseContext == null )
		{
			// Built only once. The base is resolved from the current input on each call, so a
			// later input change uses the new file's project.
			mBaseContext = new BaseContext()
			{
				@Override
				protected FolderName getBase()
				{
					return FolderName.fromProjectName( ResourceLoaderHelper.getCurrentFile( AbstractLayoutDesignerEditor.this.getEditorInput() ).getProject().getName() );
				}
			};
		}
		ContextRegistry.getInstance().push( BaseContext.class, mBaseContext );
	}
	
	/**
	 * Removes all editor contexts.
	 */
	private void disposeEditorContexts()
	{
		if( mBaseContext != null )
		{
			ContextRegistry.getInstance().pop( BaseContext.class );
		}
	}
	
	/**
	 * As disposeEditorContexts() but ensures that we only remove our own contexts.
	 */
	private void disposeEditorContextsSafely()
	{
		if( mBaseContext != null )
		{
			// Pops only when the active entry is this editor's own. Closing an inactive editor
			// then leaves another editor's context in place.
			BaseContext activeBaseContext = (BaseContext)ContextRegistry.getInstance().get( BaseContext.class );
			if( activeBaseContext != null && activeBaseContext.equals( mBaseContext ) )
			{
				ContextRegistry.getInstance().pop( BaseContext.class );
			}
		}		
	}

	@Override
	public void dispose()
	{
		removePartListener();
		super.dispose();
		disposeEditorContextsSafely();
	}
	
	@Override
	protected void setInput( IEditorInput input )
	{
		super.setInput( input );
		// Each new input also pushes a fresh context.
		updateEditorContexts();
	}

	/**
	 * Switches to the MTextTonic perspective.
	 * 
	 * @see de.dorrevia.mtext.tonic.workbench.common.editors.BaseMultiPageEditor#createPages()
	 */
	@Override
	protected void createPages()
	{
		MTextTonicPerspective.changePerspective( getSite() );
	}
	
}
