/*
 * Copies bundled default UI layout XML files into the workspace container "/Configuration" and can
 * open each copy in an editor. addPages adds one page of check boxes. performFinish captures their
 * states and runs doFinish through CommonPlugin.busyCursorWhile. Each selected layout is read as
 * UTF-8 from the class path, written to a same-named file in the container, and then, if
 * mOpenEditor is set, opened asynchronously on the display thread.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard to create UI configuration files. 
 */
public class UIConfigurationWizard extends Wizard implements INewWizard
{
  /**
   * These are class path resource paths read through getClass().getResourceAsStream. The leading
   * slash makes them absolute rather than relative to this class's package.
   */
  protected static final String DOCUMENT_LIST_DEFAULT_CONFIGURATION_FILENAME = "/de/dorrevia/mtext/editor/ui/documentlist.ui.layout.xml";

  protected static final String EDITOR_DEFAULT_CONFIGURATION_FILENAME = "/de/dorrevia/mtext/editor/ui/editor.ui.layout.xml";

  protected static final String PREVIEW_DEFAULT_CONFIGURATION_FILENAME = "/de/dorrevia/mtext/editor/ui/preview.ui.layout.xml";

  /**
   * The workspace path of the target container. It must already exist, because createNewFile
   * throws instead of creating it.
   */
  protected static final String CONTAINER_NAME = "/Configuration";

  protected static final String DOCUMENTLIST_CONFIGURATION_NAME = "documentlist.ui.layout.xml";

  protected static final String EDITOR_CONFIGURATION_NAME = "editor.ui.layout.xml";

  protected static final String PREVIEW_CONFIGURATION_NAME = "preview.ui.layout.xml";

  private UIConfigurationWizardPage mMainPage;

  /**
   * Defaults to true. Calling setOpenEditor(false) before finishing creates the files without
   * opening them.
   */
  private boolean mOpenEditor = true;

  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection)
  {
    // set the window title
    setWindowTitle(getTitle());
  }

  private String getTitle()
  {
    return Messages.getString("UIConfigurationWizard.NEW_UI_CONFIGURATION_DIALOG_TITLE");
  }

  @Override
  public void addPages()
  {
    mMainPage = new UIConfigurationWizardPage();
    addPage(mMainPage);
  }

  @Override
  public boolean performFinish()
  {
    // The check box states are copied into finals here so that the runnable reads plain values and
    // never the page's widgets while it runs.
    final boolean documentListSelected = mMainPage.isDocumentListSelected();
    final boolean editorSelected = mMainPage.isEditorSelected();
    final boolean previewSelected = mMainPage.isPreviewSelected();
    IRunnableWithProgress op = new IRunnableWithProgress()
    {
      @Override
      public void run(IProgressMonitor monitor) throws InvocationTargetException
      {
        try
        {
          doFinish(documentListSelected, editorSelected, previewSelected, monitor);
        }
        catch (CoreException e)
        {
          // IRunnableWithProgress.run may only throw InvocationTargetException or
          // InterruptedException, so the CoreException is wrapped to pass it out.
          throw new InvocationTargetException(e);
        }
        finally
        {
          // The monitor is marked done whether the files were created or an exception ended the
          // run.
          monitor.done();
        }
      }
    };
    return CommonPlugin.busyCursorWhile(getShell(), Messages.getString("UIConfigurationWizard.CREATE_FILE_FAILED"), op);
  }

  private void doFinish(boolean documentListSelcted, boolean editorSelected, boolean previewSelected, IProgressMonitor monitor)
    throws CoreException
  {
    // The selected files are handled in a fixed order. An exception from one stops the later ones,
    // while files already written stay in place.
    if (documentListSelcted)
    {
      createAndOpenConfiguration(DOCUMENTLIST_CONFIGURATION_NAME, DOCUMENT_LIST_DEFAULT_CONFIGURATION_FILENAME, monitor);
    }
    if (editorSelected)
    {
      createAndOpenConfiguration(EDITOR_CONFIGURATION_NAME, EDITOR_DEFAULT_CONFIGURATION_FILENAME, monitor);
    }
    if (previewSelected)
    {
      createAndOpenConfiguration(PREVIEW_CONFIGURATION_NAME, PREVIEW_DEFAULT_CONFIGURATION_FILENAME, monitor);
    }
  }

  private void createAndOpenConfiguration(String confName, String defaultConfFileName, IProgressMonitor monitor)
    throws CoreException
  {
    // Two work units: writing the file, then opening it.
    monitor.beginTask(getCreatingFileMessage(confName), 2);
    final StringBuilder defaultConfigurationContent = readFile(defaultConfFileName);

    // This holds whichever configuration file confName names, not only the preview one.
    final IFile previewConfiguration = createNewFile(defaultConfigurationContent, confName, monitor);
    monitor.worked(1);
    if (mOpenEditor)
    {
      openEditor(previewConfiguration, monitor);
    }
    monitor.worked(1);
  }

  private void openEditor(final IFile file, IProgressMonitor monitor)
  {
    monitor.setTaskName(Messages.getString("UIConfigurationWizard.OPENING_FILE"));
    // Opening an editor must happen on the UI thread. asyncExec only queues the open, so the
    // second worked unit is reported before the editor appears. An open failure is rethrown
    // unchecked inside that queued runnable.
    Display.getDefault().asyncExec(new Runnable()
    {
      @Override
      public void run()
      {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        try
        {
          IDE.openEditor(page, file, true);
        }
        catch (PartInitException e)
        {
          throw new RuntimeException(e);
        }
      }
    });
  }

  protected String getCreatingFileMessage(String fileName)
  {
    return Messages.format("UIConfigurationWizard.CREATING_FILE", fileName);
  }

  private StringBuilder readFile(String fileName)
  {
    // Every line, including the last, is followed by the platform line separator. The copy's line
    // endings therefore follow the running platform, not the bundled file.
    String separator = System.getProperty("line.separator"); //$NON-NLS-1$
    StringBuilder buffer = new StringBuilder(512);
    BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(fileName), Charset.forName("UTF-8")));
    try
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        buffer.append(line);
        buffer.append(separator);
      }
    }
    catch (Exception io)
    {
      CommonPlugin.logError(getClass().getName(), io.getLocalizedMessage(), io);
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (IOException e1)
      {
        // ignored on close
      }
    }
    return buffer;
  }

  /**
   * Creates the file in the configuration container, or replaces its contents if it already exists.
   */
  protected IFile createNewFile(StringBuilder content, String fileName, IProgressMonitor monitor) throws CoreException
  {
    // Create a resource for the absolute path
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    // The container must exist and be a project or folder. throwCoreException always throws, so
    // the cast below is reached only for an IContainer.
    IResource resource = root.findMember(new Path(CONTAINER_NAME));
    if (resource == null || !resource.exists() || !(resource instanceof IContainer))
    {
      throwCoreException("Container \"" + CONTAINER_NAME + "\" does not exist.");
    }
    IContainer container = (IContainer)resource;
    final IFile file = container.getFile(new Path(fileName));
    try
    {
      // Encoded as UTF-8 to match the decoding in readFile.
      InputStream stream = new ByteArrayInputStream(content.toString().getBytes("UTF-8"));
      if (file.exists())
      {
        // An existing file is overwritten with force set and local history kept. A missing file is
        // created with force set.
        file.setContents(stream, true, true, monitor);
      }
      else
      {
        file.create(stream, true, monitor);
      }
      stream.close();
    }
    catch (IOException e)
    {
      // An IOException here can only come from encoding or closing the stream, and it is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
    return file;
  }

  protected void throwCoreException(String message) throws CoreException
  {
    // The status has ERROR severity with code OK, and it carries no nested exception.
    IStatus status = new Status(IStatus.ERROR, getPluginId(), IStatus.OK, message, null);
    throw new CoreException(status);
  }

  protected String getPluginId()
  {
    return "de.dorrevia.mtext.workbench.controlcenter";
  }

  public boolean isOpenEditor()
  {
    return mOpenEditor;
  }

  public void setOpenEditor(boolean openEditor)
  {
    this.mOpenEditor = openEditor;
  }
}
