/*
 * Exports the translations of selected template and model files to a CSV file. performFinish
 * gathers the input page's resources and the output page's file name, container and separator. It
 * asks before overwriting an existing file, stores the separator preference, then runs the export
 * in a forked, non-cancelable operation. The private overload collects the files and their
 * projects' languages, lets MultilingualTool build the CSV text, writes it as UTF-8 and opens the
 * result in an editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.multilingual.MultilingualTool;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class TonicTranslationsExportWizard extends Wizard implements INewWizard {
  /**
   * Handed to MultilingualTool.exportTranslations as its resource provider.
   */
  private final TonicTranslationsResourceProvider mResourceProvider = new TonicTranslationsResourceProvider();
  private IStructuredSelection mWorkbenchSelection;
  private TonicTranslationsExportInputPage mSelectInputPage;
  private TonicTranslationsExportOutputPage mSelectOutputPage;

  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    setWindowTitle(Messages.getString("TonicTranslationsExportWizard.Title"));
    mWorkbenchSelection = selection;
  }

  @Override
  public void addPages() {
    addPage(mSelectInputPage = new TonicTranslationsExportInputPage(mWorkbenchSelection));
    addPage(mSelectOutputPage = new TonicTranslationsExportOutputPage(mWorkbenchSelection));
  }

  @Override
  public boolean performFinish() {
    List<IResource> resources = mSelectInputPage.getFiles();

    String fileName = mSelectOutputPage.getFileName();
    String container = mSelectOutputPage.getContainerName();
    char separator = mSelectOutputPage.getCSVSeparator();

    IFile file = WizardUtils.getFile(container, fileName);
    if (file.exists()) {
      // Declining the overwrite returns false, which keeps the wizard open so that another file
      // name can be chosen.
      if (!WizardUtils.askForOverwrite(getShell(), fileName)) {
        return false;
      }
    }

    // Stored before the export runs, so the chosen separator is kept even if the export fails.
    mSelectOutputPage.storePreferences();

    IRunnableWithProgress op = new IRunnableWithProgress() {
      @Override
      public void run(IProgressMonitor monitor) throws InvocationTargetException {
        try {
          performFinish(monitor, resources, file, separator);
        } catch (Exception e) {
          throw new InvocationTargetException(e);
        } finally {
          monitor.done();
        }
      }
    };
    try {
      // With fork set to true the export runs outside the UI thread, and with cancelable set to
      // false the monitor offers no cancel. Any failure is reported and makes the method return
      // false.
      getContainer().run(true, false, op);
    } catch (Exception e) {
      String msg = Messages.getString("TonicTranslationsExportWizard.Error");
      WizardUtils.showException(e, msg, getClass());
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that catching InterruptedException cleared.
        Thread.currentThread().interrupt();
      }
      return false;
    }

    return true;
  }

  private void performFinish(IProgressMonitor monitor,
                             List<IResource> resources, IFile file, char separator) throws Exception {
    List<IFile> files = new ArrayList<>();
    HashSet<Locale> languages = new HashSet<>();
    HashSet<IProject> checked = new HashSet<>();
    for (IResource res : resources) {
      // Only files are exported, and other resources are skipped. Each project's languages are
      // fetched once, so two files in one project cause a single getProjectLanguages call. The
      // union of the languages over all projects is exported.
      if (res instanceof IFile) {
        files.add((IFile) res);
        IProject project = res.getProject();
        if (!checked.contains(project)) {
          checked.add(project);
          languages.addAll(CommonPlugin.getInstance().getProjectLanguages(project));
        }
      }
    }
    MultilingualTool tool = new MultilingualTool();
    String csv = tool.exportTranslations(files, mResourceProvider, languages, separator);
    byte []bytes = csv.getBytes(StandardCharsets.UTF_8);

    IFile cssFile = WizardUtils.createNewFile(file, bytes, monitor);
    WizardUtils.openInEditor(cssFile);
  }
}
