/*
 * Creates or updates regression reference files for the test cases behind the selected workspace
 * resources. execute schedules an UpdateReferencesJob first, then walks the selection on the
 * calling thread: each selected file and every file inside selected containers goes to every
 * registered IUpdateReferencesHandler, which receives the job and can queue IExportRecord batches
 * on it. notifyCollectingFinished then tells the job that no more batches will come. The job loads
 * the regression tool configuration, resolves the destinations, and exports batches as they
 * arrive, waiting while the queue is empty and collection goes on. A listener shows the report
 * when the job ends. The static helpers resolve reference file paths and keep reference locations
 * on the synchronization ignore list. MultiInputOutputStream writes each output section to its own
 * numbered workspace file.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.UIHolder;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.ext.FileOutputPostProcessor;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.regressiontool.Configuration;
import de.dorrevia.mtext.util.regressiontool.RegressionToolConfigurationParser;
import de.dorrevia.mtext.util.regressiontool.RegressionToolUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.SynchronizationIgnoreListUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.xmlgraphics.util.io.AbstractMultiOutputStream;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.w3c.dom.Document;

public class UpdateReferencesHandler extends AbstractHandler {

  @SuppressWarnings("unchecked")
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {

    final IWorkbenchWindow activeWindow = HandlerUtil.getActiveWorkbenchWindowChecked(event);

    // One list is passed to every handler call for the whole selection, so all handlers in this
    // run share it.
    final List<IUpdateReferencesHandler> handlers = CommonPlugin.getInstance().getUpdateReferencesHandlers();

    final List<IFile> processedFilesList = new ArrayList<IFile>();

    if (activeWindow != null) {
      final UpdateReferencesJob updateJob =
        new UpdateReferencesJob(Messages.getString("UpdateReferencesJob.JobName"));

      // The window is looked up again when the job finishes; if none is active the report is not
      // shown.
      updateJob.addJobChangeListener(new JobChangeAdapter() {
        @Override
        public void done(IJobChangeEvent jobEvent) {
          IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
          if (window != null)
            updateJob.showResult(window);
        }
      });

      // Scheduled before collection, so exporting can start while files are still being walked;
      // the job blocks whenever the queue is empty.
      updateJob.schedule();

      try {
      final ISelection windowSelection = activeWindow.getSelectionService().getSelection();
      // A selection that is not structured is treated as empty, so nothing is queued and the job
      // ends once it is told collection has finished.
      final IStructuredSelection selection = windowSelection instanceof IStructuredSelection
        ? (IStructuredSelection) windowSelection : StructuredSelection.EMPTY;

      selection.forEach((sel) -> {
        if (sel instanceof IFile) {
          IFile file = (IFile) sel;
          // An ExecutionException from one handler is logged, and the remaining handlers and files
          // still run; addExportBatch throws it once the job has a result.
          for (IUpdateReferencesHandler handler : handlers)
            try {
              handler.handleFile(file, processedFilesList, updateJob);
            } catch (ExecutionException e) {
              CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            }
        } else if (sel instanceof IContainer) {
          try {
            ((IContainer) sel).accept((resource) -> {
              if (resource instanceof IFile) {
                IFile file = (IFile) resource;

                for (IUpdateReferencesHandler handler : handlers)
                  try {
                    handler.handleFile(file, processedFilesList, updateJob);
                  } catch (ExecutionException e) {
                    CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                  }
              }
              return true;
            });
          } catch (CoreException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
          }
        }
      });
      } finally {
      // In finally so that an exception during collection still releases the job; otherwise its
      // wait() would never be woken.
      updateJob.notifyCollectingFinished();
      }
    }

    return null;
  }

  /**
   * Job to create or update reference files for given template test cases
   */
  public class UpdateReferencesJob extends Job {

    /**
     * Collects the export outcomes and is shown by showResult after the job ends.
     */
    private UpdateReferencesReport report;

    public UpdateReferencesJob(String name) {
      super(name);
      report = new UpdateReferencesReport();
    }

    /**
     * volatile because the collecting thread writes it while the job thread reads it in its loop.
     */
    private volatile boolean collecting = true;

    /**
     * A concurrent queue lets the collecting thread add batches while the job polls, without a
     * shared lock.
     */
    private Queue<IExportRecord> exportBatchQueue = new ConcurrentLinkedQueue<IExportRecord>();

    protected IStatus run(IProgressMonitor monitor) {
      // 20 units in total: 10 are reported after initialization and the rest are spread over the
      // batches.
      monitor.beginTask(Messages.getString("UpdateReferencesJob.UpdatingReferenceFilesTask"), 20);
      monitor.subTask(Messages.getString("UpdateReferencesJob.InitializingTask"));

      Configuration configuration = UpdateReferencesHandler.getRegressionToolConfiguration();
      if (configuration == null) {
        CommonPlugin.logError(getClass(),
          Messages.getString("UpdateReferencesHandler.RegressionToolConfigurationNotFound"));
        return Status.CANCEL_STATUS;
      }

      String pathFormat = configuration.getReferencesPathFormat();
      // Used when the configuration defines no reference path format.
      if (pathFormat == null)
        pathFormat =
          "${project}/ReferenceDocuments/${destination}/${templatefolder}/${template}_${testCase}.${extension}";

      String[] regressionDestinations = configuration.getDestinations();
      if (regressionDestinations == null || regressionDestinations.length < 1) {
        CommonPlugin.logError(getClass(),
          Messages.getString("UpdateReferencesHandler.NoRegressiontoolDestinationDefinedLabel"));
        return Status.CANCEL_STATUS;
      }

      FormatterConfiguration formatterConfiguration =
        UIHolder.getInstance().getFormatterConfiguration(null);

      // Names that the formatter configuration does not know are logged and skipped, and the Set
      // drops duplicates; if every name fails, batches still run with an empty set.
      Set<Destination> destinations = new HashSet<Destination>();
      for (String destinationName : regressionDestinations) {
        try {
          destinations.add(formatterConfiguration.getDestination(destinationName));
        } catch (ConfigurationException e) {
          CommonPlugin.logError(getClass(), Messages.format(
            "UpdateReferencesHandler.DestinationNotConfiguredError", destinationName));
        }
      }

      monitor.worked(10);

      monitor.subTask(Messages.getString("UpdateReferencesJob.ProcessingTestCasesTask"));

      IExportRecord exportBatch = exportBatchQueue.poll();
      // The loop ends only when collection has finished and the queue is drained, so batches
      // queued just before notifyCollectingFinished are still exported.
      while (collecting || exportBatch != null) {
        if (exportBatch == null) {
          /* wait for data collector */
          try {
            synchronized (this) {
              monitor.subTask(Messages.getString("UpdateReferencesJob.WaitingForTestCasesTask"));
              // Both conditions are checked again under the lock that the notifying methods also
              // take. They change the queue or the flag before taking it, so a notification cannot
              // slip between this check and wait().
              if (collecting && exportBatchQueue.isEmpty())
                wait();
            }
            monitor.subTask(Messages.getString("UpdateReferencesJob.ProcessingTestCasesTask"));
          } catch (InterruptedException e) {
            // The interrupt status is restored and the loop goes back to polling the queue.
            Thread.currentThread().interrupt();
          }
        } else {
          exportBatch.doExport(destinations, pathFormat, configuration.getFixedDate(), monitor, report);

          // Integer division on the batches still queued: for example 3 waiting gives 20/4 = 5
          // units, 0 waiting gives 20, and 25 waiting gives 0.
          monitor.worked(20 / (exportBatchQueue.size() + 1));
        }
        exportBatch = exportBatchQueue.poll();
      }

      monitor.done();

      return Status.OK_STATUS;
    }

    public void addExportBatch(IExportRecord exportBatch) throws ExecutionException {
      // Once the job has finished, getResult is non-null, so a late batch is rejected instead of
      // being queued where nothing would read it.
      if (getResult() != null) {
        throw new ExecutionException(Messages.getString("UpdateReferencesHandler.JobTerminatedError"));
      }
      // Queued before notifying, so the woken job finds the batch when it polls.
      this.exportBatchQueue.add(exportBatch);
      synchronized (this) {
        this.notifyAll();
      }
    }

    public void notifyCollectingFinished() {
      // Cleared before notifying, so the woken job sees collection has finished and leaves the
      // loop once the queue is empty.
      this.collecting = false;
      synchronized (this) {
        this.notifyAll();
      }
    }

    public void showResult(IWorkbenchWindow window) {
      this.report.show(window);
    }

  }

  static public interface IExportRecord {
    public void doExport(Set<Destination> destinations, String pathFormat, Date fixedDate,
      IProgressMonitor monitor, UpdateReferencesReport report);
  }

  public static IResourceProvider getResourceProvider() {
    return CommonPlugin.getWorkbenchResourceProvider();
  }

  public static Configuration getRegressionToolConfiguration() {
    try {
      // Read from mtext.conf.xml in the workspace project named Configuration. A missing file, a
      // parse failure or any exception yields null, and the job then cancels.
      IProject configProject =
        ResourcesPlugin.getWorkspace().getRoot().getProject("Configuration");
      IFile configFile =
        (IFile) configProject.findMember("mtext.conf.xml");

      if (!configFile.exists()) {

        return null;
      }

      InputStream is = configFile.getContents();

      Document document = DOMUtils.loadDocument(is);

      Configuration.Builder configBuilder = Configuration.builder();
      if (!RegressionToolConfigurationParser.parse(document, configBuilder, null)) {
        return null;
      }

      // The builder is given the workspace's file-system location as a java.nio Path.
      Path workspacePath = getWorkspacePath();
      configBuilder.setWorkspace(workspacePath);
      return configBuilder.build();

    } catch (Exception e) {
      CommonPlugin.logError(UpdateReferencesHandler.class, e.getLocalizedMessage(), e);
      return null;
    }
  }

  private static Path getWorkspacePath() {
    IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
    IPath wsLoc = wsRoot.getLocation();
    File file = wsLoc.toFile();
    // Going through a URI turns the Eclipse location into a java.nio.file.Path.
    URI uri = file.toURI();
    return Path.of(uri);
  }

  /**
   * @param resource
   * @return true if the resource is listed on the ignore synchronisation list
   */
  private static boolean isSynchronizationIgnored(IResource resource) {
    // Each pattern is matched against the resource's project-relative path in OS form; the first
    // match decides.
    List<String> ignoreList = SynchronizationIgnoreListUtil.INSTANCE.getIgnoreList(resource.getProject());
    for (String pattern : ignoreList) {
      if (SynchronizationIgnoreListUtil.INSTANCE.match(pattern, resource.getProjectRelativePath().toOSString()))
        return true;
    }
    return false;
  }

  /**
   * Ensure that the reference file, or its root folder, is on the synchronization ignore list
   * 
   * @param refFile the reference file
   */
  public static void manageIgnoreList(IFile refFile) {
    IPath relPath = refFile.getProjectRelativePath();
    // For a path such as ReferenceDocuments/x/a.pdf the root folder is ReferenceDocuments. If it
    // is already ignored nothing changes; if it does not exist the whole folder is added;
    // otherwise the file is added unless already ignored. A file directly in the project is added
    // on its own.
    if (relPath.segmentCount() > 1) {
      IResource rootFolder = refFile.getProject().getFolder(relPath.segment(0));
      if (!isSynchronizationIgnored(rootFolder)) {
        if (!rootFolder.exists()) {
          SynchronizationIgnoreListUtil.INSTANCE.addToIgnoreList(rootFolder, false);
        } else if (!isSynchronizationIgnored(refFile)) {
          SynchronizationIgnoreListUtil.INSTANCE.addToIgnoreList(refFile, false);
        }
      }
    } else {
      if (!isSynchronizationIgnored(refFile)) {
        SynchronizationIgnoreListUtil.INSTANCE.addToIgnoreList(refFile, false);
      }
    }
  }

  /**
   * Tests if the project is closed
   * 
   * @param project - project to check
   * @throws ProjectClosedException if the project exists and is closed
   */
  public static void checkClosedProject(IProject project) throws ProjectClosedException {
    // A project that does not exist passes; only an existing closed project throws.
    if (project.exists() && !project.isOpen())
      throw new ProjectClosedException(project);
  }

  public static class ProjectClosedException extends CoreException {
    /**
     * Constructor
     * 
     * @param project - the closed project
     */
    public ProjectClosedException(IProject project) {
      super(Status.error(Messages.format("UpdateReferencesHandler.ProjectClosedNotification",
        project.getName())));
    }
  }

  /**
   * Get corresponding reference file for test case
   */
  public static IFile getReferenceFile(String pathFormat, Destination destination,
    String projectName, String templatePath, String templateName, String testCaseName,
    IWorkspaceRoot root) throws IllegalArgumentException {
    // The first segment names the project, the last names the file, and any segments in between
    // are nested folders. At least two segments are expected.
    String[] referencesPathSegments =
      RegressionToolUtils.resolveCustomPathSegments(pathFormat, destination.getName(), projectName,
        templatePath, templateName, testCaseName, getDefaultExtension(destination));

    IProject project = root.getProject(referencesPathSegments[0]);
    // For example, [P, A, B, f.pdf] yields P/A/B/f.pdf, while [P, f.pdf] yields a file directly in
    // project P.
    if (referencesPathSegments.length > 2) {
      IFolder folder = project.getFolder(referencesPathSegments[1]);
      for (int i = 2; i < referencesPathSegments.length - 1; i++)
        folder = folder.getFolder(referencesPathSegments[i]);
      return folder.getFile(referencesPathSegments[referencesPathSegments.length - 1]);
    }

    return project.getFile(referencesPathSegments[1]);
  }

  /**
   * Get default output file extension for the destination.
   */
  public static String getDefaultExtension(Destination destination) {
    return FileOutputPostProcessor.getDefaultExt(destination);
  }

  public static class MultiInputOutputStream extends
    AbstractMultiOutputStream
  {
    /**
     * Callback interface to handle file generated
     */
    public static interface IFileHandler {
      void handleFile(IFile file);
    }

    /**
     * Starts as the base file and is set to each closed stream's target file.
     */
    IFile mFile;

    private IContainer mContainer;

    private static final String EXTENSION_DELIMITER = ".";

    private String mNamePrefix = null;

    private String mNameSuffix = null;

    /**
     * Zero selects the base file; each startSection raises it to pick the next numbered file.
     */
    int mFileCounter = 0;

    IProgressMonitor mMonitor;

    IFileHandler mHandler;

    public MultiInputOutputStream(IFile file, IProgressMonitor monitor) {
      this(file, null, monitor);
    }

    public MultiInputOutputStream(IFile file, IFileHandler fileHandler, IProgressMonitor monitor) {
      mFile = file;
      mFileCounter = 0;
      mHandler = fileHandler;
      mMonitor = monitor;
    }

    public OutputStream createNextStream() throws IOException {
      return new ByteArrayInputOutputStream() {
        @Override
        public void close() throws IOException {
          // The target is chosen when the buffer is closed, from the counter at that moment. The
          // project is created and opened if needed, the handler is told, and then the file is
          // overwritten or created.
          mFile = getFile(mFileCounter);
          try {
            IProject project = mFile.getProject();
            if (!project.exists())
              project.create(mMonitor);
            if (!project.isOpen())
              project.open(mMonitor);
            // inform handler
            if (mHandler != null)
              mHandler.handleFile(mFile);
            if (mFile.exists()) {
              // force true, keepHistory false: the contents are replaced even if out of sync, and
              // no local history entry is kept.
              mFile.setContents(toInputStream(), true, false, mMonitor);
            } else {
              WorkspaceResourceUtils.createFile(mFile, toInputStream(), 0, mMonitor);
            }
          } catch (CoreException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage());
            // Wrapped as an IOException so the caller of close sees the failure; the buffer is
            // closed in finally either way.
            throw new IOException(e.getLocalizedMessage(), e.getCause());
          } finally {
            super.close();
          }
        }
      };
    }

    protected IFile getFile(int index) {
      // For example, base file report.pdf with index 2 gives report.002.pdf in the same parent.
      // Index 0, or a parent that is neither folder nor project, returns mFile.
      if (index > 0) {
        if (mNamePrefix == null)
          initMultiStream();
        StringBuilder result = new StringBuilder(mNamePrefix);
        result.append(EXTENSION_DELIMITER);
        result.append(String.format("%03d", index));
        result.append(mNameSuffix);
        if (mContainer instanceof IFolder) {
          return ((IFolder) mContainer).getFile(result.toString());
        } else if (mContainer instanceof IProject) {
          return ((IProject) mContainer).getFile(result.toString());
        }
      }
      return mFile;
    }

    private void initMultiStream() {
      String fileName = mFile.getName();
      int index = fileName.lastIndexOf(EXTENSION_DELIMITER);
      // Computed once, on the first numbered request, while mFile still holds the base file; a
      // name without a dot such as report gives report.001.
      mNamePrefix = index < 0 ? fileName : fileName.substring(0, index);
      mNameSuffix = index < 0 ? "" : fileName.substring(index);
      mContainer = mFile.getParent();
    }

    @Override
    public void startSection() throws IOException {
      // Raised before the base class starts the section, so the first section's stream targets
      // file number 1.
      mFileCounter++;
      super.startSection();
    }
  }

}
