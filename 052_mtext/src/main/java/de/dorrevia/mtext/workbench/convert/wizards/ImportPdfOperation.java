package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.convert.pdf.ImageStorage;
import de.dorrevia.mtext.convert.pdf.Pdf2MTextReader;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.resources.ResourceStatus;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * Imports PDF files as .mtxm models and, as the reader's ImageStorage, stores the images extracted
 * during reading in the images folder.
 */
public class ImportPdfOperation extends WorkspaceModifyOperation implements ImageStorage
{
  private static enum OverwriteState
  {
    ask,
    none,
    all
  }

  private final IPath mDestination;
  private final IPath   mImagesDestination;
  private final List<File> mResources;
  private final List<IStatus> mFailures = new ArrayList<IStatus>();
  private final File    mImportFolder;
  private IOverwriteQuery mOverwriteCallback;
  private OverwriteState mOverwriteState;
  private Map<String,String> mPdfToMtextFontNames;
  private IFile mDestFile;

  private boolean mSeparateModels;

  /**
   * Create an operation to import the specified PDF files into the workspace
   * at the given destination.
   * @param destination the workspace path of the destination folder
   * @param imagesDestination the workspace path of the folder for extracted images
   * @param resources the resources to be imported
   * @param importFolder the base folder of the imported files
   * @param overwriteCallback the callback to use when files already exist
   * @param overwriteAll if true overwrite existing files without asking
   * @param pdfToMtextFontNames mapping of PDF font names to M/Text font names
   * @param separateModels
   */
  public ImportPdfOperation(IPath destination, IPath imagesDestination, List<File> resources,
                            File importFolder, IOverwriteQuery overwriteCallback, boolean overwriteAll,
                            Map<String,String> pdfToMtextFontNames, boolean separateModels)
  {
    mDestination = destination;
    mImagesDestination = imagesDestination;
    mResources = resources;
    mImportFolder = importFolder;
    mOverwriteCallback = overwriteCallback;
    // Starts in "all" when overwriting is preset, so the callback is never asked; otherwise each
    // existing file is queried until an ALL or NOALL answer is remembered.
    mOverwriteState = overwriteAll ? OverwriteState.all : OverwriteState.ask;

    mPdfToMtextFontNames = pdfToMtextFontNames;

    mSeparateModels = separateModels;
  }

  /**
   * Create all the specified container resources that do not already exist
   * @param path
   * @return the container at the given path
   * @throws CoreException
   */
  private IContainer createFromRoot(IPath path) throws CoreException
  {
    // Segment 0 names the project, which is never created here; only the folder segments from
    // index 1 on are created when missing. A one-segment path returns the project itself.
    int segmentCount = path.segmentCount();

    IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();

    Object project = workspace.getRoot().getProject(path.segment(0));
    for (int i = 1; i < segmentCount; i++)
    {
      project = ((IContainer)project).getFolder(new Path(path.segment(i)));
      if (!((IContainer)project).exists())
        ((IFolder)project).create(false, true, null);
    }
    return (IContainer)project;
  }


  protected void execute(IProgressMonitor monitor) throws CoreException,
                                                          InvocationTargetException,
                                                          InterruptedException
  {
    // One unit for setup plus two budgeted per file, for example 3 files give 7 units.
    monitor.beginTask(Messages.getString("ImportPdfOperation_ImportingStatus"), 1 + 2 * mResources.size());
    IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
    // The destination must already exist; it is only looked up here, never created.
    IContainer rootFolder = (IContainer)workspace.getRoot().findMember(mDestination);
    IContainer destinationFolder = null;

    // Created before any file is read, because prepareNewImage looks the images folder up and
    // expects it to exist.
    createFromRoot(mImagesDestination);

    FolderName project = FolderName.fromProjectName(
      rootFolder.getProject().getName(), true);
    Pdf2MTextReader reader = new Pdf2MTextReader();

    monitor.worked(1);
    for (int i = 0; i < mResources.size(); i++)
    {
      File file = mResources.get(i);
      monitor.subTask(file.getAbsolutePath());

      IContainer tempDestinationFolder = getDestinationFolder(rootFolder, file);
      // Folders are only created when the destination differs from the previous file's, so
      // consecutive files from the same folder skip the repeated creation.
      if (!tempDestinationFolder.equals(destinationFolder))
      {
        destinationFolder = tempDestinationFolder;
        createFromRoot(destinationFolder.getFullPath());
      }

      importFile(file, reader, project, destinationFolder, monitor);
    }
  }


  /**
   * Get the destination folder for the file to import. The folder structure
   * below the import folder is kept below the root folder.
   * @param rootFolder
   * @param file
   * @return the destination folder
   */
  private IContainer getDestinationFolder(IContainer rootFolder, File file)
  {
    File path = file.getParentFile();
    ArrayList<String> create = new ArrayList<String>();
    // Requires the file to lie below mImportFolder; otherwise the walk reaches a null parent and
    // equals throws.
    while (!path.equals(mImportFolder))
    {
      // Prepending keeps the outermost folder first, for example importFolder/a/b/x.pdf gives [a,
      // b].
      create.add(0, path.getName());
      path = path.getParentFile();
    }

    // now resolve the folder handles
    for (int i = 0; i < create.size(); i++)
    {
      rootFolder = rootFolder.getFolder(new Path(create.get(i)));
    }

    return rootFolder;
  }

  private String removeFileExtension(String fileName)
  {
    // Only the last dot is cut: "#a.b.pdf" becomes "#a.b"; a name without a dot is returned
    // unchanged.
    int idx = fileName.lastIndexOf('.');
    return (idx > -1) ? fileName.substring(0, idx) : fileName;
  }

  boolean importFile(File file, Pdf2MTextReader reader, FolderName project,
                     IContainer destinationFolder, IProgressMonitor monitor)
  {
    // Must be set before reading, because prepareNewImage names the images after this file while
    // the reader runs. For example report.pdf gives #report.mtxm.
    mDestFile = destinationFolder.getFile(new Path(removeFileExtension("#" + file.getName()) + ".mtxm"));

    ByteArrayInputOutputStream data[]; 
    try (FileInputStream in = new FileInputStream(file))
    {
      data = reader.read(in, mSeparateModels, mPdfToMtextFontNames, this);
    }
    catch (FileNotFoundException ex)
    {
      addError(Messages.formatString("ImportPdfOperation_FileNotFound", file, getErrorMessage(ex)), ex);
      return false;
    }
    catch (IOException e)
    {
      addError(Messages.formatString("ImportPdfOperation_ImportError", file, getErrorMessage(e)), e);
      return false;
    }

    monitor.worked(1);
    boolean result = true;
    String pageId = "";

    for (int i = 0; i < data.length; i++)
    {
      // Pages get a suffix only when the reader returns more than one model, for example
      // #report_page_1.mtxm to #report_page_3.mtxm; a single model keeps the plain name.
      if (data.length > 1)
        pageId = "_page_" + (i + 1);
      
      IFile mtxmFileName = destinationFolder.getFile(
        new Path(removeFileExtension("#" + file.getName()) + pageId + ".mtxm"));
      // Once a write fails, the short-circuit skips writing the remaining pages.
      result = result && writeFile(mtxmFileName, data[i].toInputStream());
    }

    return result;
  }

  /**
   * Return whether or not the given mtxm resource should be overwritten.
   * Answers "ALL" and "NOALL" are remembered for the following queries.
   * Throw OperationCanceledException when cancelled.
   */
  boolean queryOverwrite(IPath resourcePath) throws OperationCanceledException
  {
    // A remembered NOALL or ALL answers without asking the callback again.
    switch (mOverwriteState)
    {
      case none :
        return false;
      case all :
        return true;
    }

    String overwriteAnswer = mOverwriteCallback
        .queryOverwrite(resourcePath.makeRelative().toString());

    if (overwriteAnswer.equals("CANCEL"))
      throw new OperationCanceledException("");
    else if (overwriteAnswer.equals("NO"))
    {
      // do not overwrite this file
      return false;
    }
    else if (overwriteAnswer.equals("NOALL"))
    {
      mOverwriteState = OverwriteState.none;
      return false;
    }

    // Any answer other than CANCEL, NO or NOALL counts as overwrite; only ALL is remembered.
    if (overwriteAnswer.equals("ALL"))
      mOverwriteState = OverwriteState.all;

    return true;
  }

  /**
   * Write the contents of an InputStream to the destFile. If a case variant
   * of the file already exists, write to that file instead.
   * @param destFile
   * @param data
   * @return boolean
   */
  private boolean writeFile(IFile destFile, InputStream data)
  {
    try
    {
      if (!destFile.exists())
      {
        destFile.create(new ByteArrayInputStream(new byte[0]), true,
                        new NullProgressMonitor());
        destFile.setContents(data, true, true, new NullProgressMonitor());
      }
      else if (queryOverwrite(destFile.getFullPath()))
      {
        destFile.setContents(data, true, true,
                             new NullProgressMonitor());
      }
    }
    catch (CoreException e)
    {
      IStatus status = e.getStatus();
      // A case variant of the path exists; its path is taken from the status and the write is
      // retried there.
      if (status.getCode() == IResourceStatus.CASE_VARIANT_EXISTS &&
          status instanceof ResourceStatus)
      {
        // case variant already exists, attempt a workaround
        // write to the existing case variant instead
        IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
        IFile caseVariantFile = workspace.getRoot().getFile(((ResourceStatus)status).
          getPath());
        return writeFile(caseVariantFile, data);
      }
      addError(Messages.formatString("ImportPdfOperation_FileWriteError", destFile, getErrorMessage(e)), e);
      return false;
    }
    return true;
  }

  /**
   * Log the error and remember it for the import status.
   * @param message
   * @param exception
   */
  void addError(String message, Throwable exception)
  {
    CommonPlugin.logError(getClass(), message, exception);
    IStatus s = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.convert", message, exception);
    mFailures.add(s);
  }

  /**
   * Return all errors encountered while importing as a single IStatus
   */
  public IStatus getStatus()
  {
    // Without recorded failures the import reports plain OK.
    if (mFailures.size() == 0)
    {
      return Status.OK_STATUS;
    }
    
    IStatus[] errors = mFailures.toArray(
      new IStatus[mFailures.size()]);
    return new MultiStatus(
      "de.dorrevia.mtext.workbench.convert",
      IStatus.ERROR,
      errors,
      Messages.getString("ImportPdfOperation_ErrorStatus"),
      null);
  }

  public ImageStorageData prepareNewImage()
  {
    IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
    final IContainer imagesRootFolder = (IContainer)workspace.getRoot().findMember(mImagesDestination);

    // Picks the first unused number in the images folder, for example #report.mtxm_1.png, then
    // #report.mtxm_2.png.
    for (int i = 1; true; i++)
    {
      final String imageFileName = mDestFile.getName() + "_" + i + ".png";
      Path imageFilePath = new Path(imageFileName);
      if (!imagesRootFolder.exists(imageFilePath))
      {
        final IFile destImageFile = imagesRootFolder.getFile(imageFilePath);
        final ByteArrayInputOutputStream imageData = new ByteArrayInputOutputStream();
        return new ImageStorageData()
        {
          public String getUri()
          {
            // The URI is the workspace full path; close() turns it back into a workspace file.
            return destImageFile.getFullPath().toOSString();
          }

          public ByteArrayInputOutputStream getStream()
          {
            return imageData;
          }
        };
      }
    }
  }

  public void close(ImageStorageData data)
  {
    Path path = new Path(data.getUri());
    IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
    IFile destFile = workspace.getRoot().getFile(path);
    // Write failures are recorded by writeFile; existing images go through the same overwrite
    // query as models.
    writeFile(destFile, data.getStream().toInputStream());

    try
    {
      data.getStream().close();
    }
    catch (IOException e)
    {
      addError(Messages.formatString("ImportPdfOperation_ImageCreationError", destFile, getErrorMessage(e)), e);
    }
  }

  private String getErrorMessage(Throwable t)
  {
    Throwable cause = t.getCause();
    // Prefers the cause's message, since the wrapped cause usually names the real problem.
    return (cause == null) ? t.getLocalizedMessage() : cause.getLocalizedMessage();
  }
}
