package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.editor.RepositorySynchronisationScriptEditor;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;

/**
 * Static helpers to fetch, test and edit the repository synchronisation script of an activation
 * server.
 */
public class RepositorySynchronisationScriptEditingSupport
{
  /**
   * Discards every byte and only records whether any arrived, so a script's presence can be tested
   * without buffering it. OutputStream's default array writes go through write(int), so any
   * non-empty write clears the flag.
   */
  private static final class MarkOutputStream extends OutputStream
  {
    boolean mIsEmpty = true;

    /* inheritDoc */
    @Override
    public void write(int b) throws IOException
    {
      mIsEmpty = false;
    }
    
    /**
     * Returns if there was written something to this stream object.
     * @return Stream object is empty
     */
    public boolean isEmpty()
    {
      return mIsEmpty;
    }
  }

  /**
   * Constant value of workbench classic perspective.
   */
  private static final String WORKBENCH_CLASSIC_PERSPECTIVE = "de.dorrevia.mtext.workbench.product.perspective";
  
  /**
   * Constant value of workbench tonic perspective.
   */
  private static final String WORKBENCH_TONIC_PERSPECTIVE = "de.dorrevia.mtext.tonic.workbench.core.tonicPerspective";
  
  /**
   * 
   * Determines the file in which a repository synchronisation script will be saved on the local
   * file system.
   * 
   * @param aServerDescriptor Server for which a repository synchronisation should be implemented
   * @return File in which the repository synchronisation script will be saved
   */
  public static IFileStore getRepositorySynchronisationScriptFile(IServerDescriptor aServerDescriptor)
  {
    // The cast requires the descriptor's MText to be an MTextActivationServer; any other type
    // throws ClassCastException.
    MTextActivationServer lServer = (MTextActivationServer) aServerDescriptor.getMText();
    IPath lStateLocation = ControlCenterPlugin.getDefault().getStateLocation();

    // One file per server database, named by its GUID, in the plugin state location. For example,
    // GUID "abc" gives "<state>/_abc.xml".
    IPath lPath = lStateLocation.append("/_" + lServer.getServerDatabaseGUID() + ".xml");
    IFileSystem lFileSystem = EFS.getLocalFileSystem();
    return lFileSystem.getStore(lPath);
  }

  /** 
   * Returns if the mtext server object has
   * a repository synchronisation script.
   * @param aServerDescriptor Server descriptor
   * @return If server has repository synchronisation script
   */
  public static boolean serverHasRepositorySynchronisationScript(IServerDescriptor aServerDescriptor)
  {
    MTextActivationServer lServer = (MTextActivationServer) aServerDescriptor.getMText();
    MarkOutputStream lOutputStream = new MarkOutputStream();
    // A read failure and an empty script both count as "no script".
    try
    {
      lServer.readRepositorySynchronisationScript(lOutputStream);
    }
    catch (MTextException e)
    {
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
    return !lOutputStream.isEmpty();
  }
  
  
  /**
   * Reads the current synchronisation script of the server into the given file.
   * 
   * @param aServerDescriptor Server form which the script file will be read
   * @param aScriptFile Script file in which the script will be written
   * @throws ExecutionException Thrown when an error occurs while executing the command
   */
  public static void readCurrentRepositorySynchronisationScript(IServerDescriptor aServerDescriptor, IFileStore aScriptFile)
      throws ExecutionException
  {
    MTextActivationServer lServer = (MTextActivationServer) aServerDescriptor.getMText();
    try
    {
      // Without EFS.APPEND the file's previous content is replaced. All three failure kinds are
      // wrapped in ExecutionException with the cause kept.
      OutputStream lOutputStream = aScriptFile.openOutputStream(EFS.NONE, null);
      try
      {
        lServer.readRepositorySynchronisationScript(lOutputStream);
      }
      finally
      {
        lOutputStream.close();
      }
    }
    catch (CoreException e)
    {
      throw new ExecutionException(e.getLocalizedMessage(), e);
    }
    catch (MTextException e)
    {
      throw new ExecutionException(e.getLocalizedMessage(), e);
    }
    catch (IOException e)
    {
      throw new ExecutionException(e.getLocalizedMessage(), e);
    }
  }
  
  
  /**
   * Checks whether an editor may be opened for the script file.
   * @param aScriptFile Script file which will be opened
   * @throws ExecutionException Thrown on execution problems
   * @return if it's allowed to open the script editor for the script file
   */
  public static boolean canOpenEditor(IFileStore aScriptFile) throws ExecutionException
  {
    // Opening is refused only when a RepositorySynchronisationScriptEditor for this file has
    // unsaved changes. Any other editor, or none, allows it.
    IWorkbenchPage lPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    
    IEditorPart lPart = lPage.findEditor(new FileStoreEditorInput(aScriptFile));
    if (lPart instanceof RepositorySynchronisationScriptEditor)
    {
      return !lPart.isDirty();
    }
    return true;
  }
  
  /**
   * Opens an editor to edit the repository synchronisation script.
   * @param aServerDescriptor Server descriptor
   * @param aScriptFile Script file which will be opened
   * @param aLoadServerScript if the editor should be marked dirty
   * @throws ExecutionException Thrown on execution problems
   */
  public static void editRepositorySynchronisationScript(final IServerDescriptor aServerDescriptor,
      IFileStore aScriptFile, boolean aLoadServerScript)
      throws ExecutionException
  {
    final MTextActivationServer lServer = (MTextActivationServer) aServerDescriptor.getMText();
    // getName sets the tab title, e.g. "Prod - repositorySynchronisation.update.xml". Returning
    // false from exists keeps the input out of the workbench's editor history.
    FileStoreEditorInput lInput = new FileStoreEditorInput(aScriptFile) {
      @Override
      public String getName()
      {
        return String.format("%s - %s",
            aServerDescriptor.getName(),
            "repositorySynchronisation.update.xml");
      }

      /* inheritDoc */
      @Override
      public boolean exists()
      {
        return false;
      }
    };
    
    RepositorySynchronisationScriptEditor lEditor = null;
    try
    {
      /*
       * Prefer the Tonic perspective, then the classic one
       */
      IWorkbench lWorkbench = PlatformUI.getWorkbench();
      IPerspectiveRegistry lRegistry = lWorkbench.getPerspectiveRegistry();
      IPerspectiveDescriptor lPerspective = lRegistry.findPerspectiveWithId(WORKBENCH_TONIC_PERSPECTIVE);
      if (lPerspective == null)
      {
        // If neither perspective is installed, the IDE resource perspective is used.
        lPerspective = lRegistry.findPerspectiveWithId(WORKBENCH_CLASSIC_PERSPECTIVE);
      }
      String lPerspectiveId = (lPerspective != null) ? lPerspective.getId() : 
        IDE.RESOURCE_PERSPECTIVE_ID;
      
      IWorkbenchWindow lActiveWorkbenchWindow = lWorkbench.getActiveWorkbenchWindow();

      lEditor = (RepositorySynchronisationScriptEditor) lActiveWorkbenchWindow.getActivePage()
          .findEditor(lInput);
      // An editor already open for this input is reverted and given the input again instead of
      // opening a second one. Its unsaved changes are discarded.
      if (lEditor != null)
      {
        // Refresh the editor's title and content.
        lEditor.doRevertToSaved();
        lEditor.setInput(lInput);
      }

      // Switching the perspective happens in both cases. A new editor is opened only if none was
      // found, and only when a page is returned.
      IWorkbenchPage lWorkbenchPage = lWorkbench.showPerspective(lPerspectiveId,
          lActiveWorkbenchWindow);
      if ((lWorkbenchPage != null) && (lEditor == null))
      {
        IEditorPart lPart = lWorkbenchPage.openEditor(lInput,
            "de.dorrevia.mtext.workbench.controlcenter.RepositorySynchronisationScriptEditor", true);
        lEditor = (RepositorySynchronisationScriptEditor) lPart;
      }          
    }
    catch (WorkbenchException ex)
    {
      throw new ExecutionException(ex.getLocalizedMessage(), ex);
    }
    
    // Whichever path produced the editor, it is bound to the server and its input file is marked
    // for deletion. With aLoadServerScript it is also marked dirty, so the loaded script counts as
    // unsaved.
    if (lEditor != null)
    {
      lEditor.setMTextActivationServer(lServer);
      lEditor.markInputForDeletion();
      if (aLoadServerScript)
      {
        lEditor.markDirty();
      }
    }
  }
  
}
