package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.css.CssBuilder;
import de.dorrevia.mtext.css.CssFormatter;
import de.dorrevia.mtext.css.FilterableFormatter;
import de.dorrevia.mtext.css.SimpleFormatter;
import de.dorrevia.mtext.css.tonic.CssFiller;
import de.dorrevia.mtext.css.tonic.Filters;
import de.dorrevia.mtext.css.tonic.fill.DefaultCSSFontFamilyMapper;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This wizard creates a Tonic specific CSS file.
 */
public class TonicCSSWizard extends Wizard implements INewWizard
{
  /**
   * One loader is reused for every template read in the runnable.
   */
  private final DocumentIO             mLoader = new DocumentIO();
  private TonicCSSSelectTemplatesPage  mSelectTemplatesPage;
  private TonicCSSSelectOutputPage     mSelectOutputPage;

  //  The current workbench selection when the wizard was invoked.
  private IStructuredSelection mWorkbenchSelection;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
   */
  @Override
  public void init(final IWorkbench workbench, final IStructuredSelection currentSelection)
  {
    setWindowTitle(Messages.getString("TonicCSSWizard.Title"));
    mWorkbenchSelection = currentSelection;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.wizard.Wizard#addPages()
   */
  @Override
  public void addPages()
  {
    // The pages are kept in fields because performFinish reads the user's choices from them.
    addPage(mSelectTemplatesPage = new TonicCSSSelectTemplatesPage(mWorkbenchSelection));
    addPage(mSelectOutputPage = new TonicCSSSelectOutputPage(mWorkbenchSelection));
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.wizard.Wizard#performFinish()
   */
  @Override
  public boolean performFinish()
  {
    // These values are read on the UI thread, before the operation is forked.
    final List<IResource> templates  = mSelectTemplatesPage.getFiles();
    final String          fileName   = mSelectOutputPage.getFileName();
    final String          container  = mSelectOutputPage.getContainerName();

    // Check if the file exists
    final IFile file = WizardUtils.getFile(container, fileName);
    // If the file exists, make sure we are allowed to overwrite it.
    if (file.exists() && !WizardUtils.askForOverwrite(getShell(), fileName))
      return false;

    IRunnableWithProgress op = new IRunnableWithProgress()
    {
      @Override
      public void run(final IProgressMonitor monitor) throws InvocationTargetException
      {
        try
        {
          // Any failure, checked or not, is wrapped so that the container reports it as an
          // InvocationTargetException.
          performFinish(monitor, templates, file);
        }
        catch (Exception e)
        {
          throw new InvocationTargetException(e);
        }
        finally
        {
          // The monitor is marked done whether or not the work succeeded.
          monitor.done();
        }
      }
    };

    try
    {
      // Run the operation in a new context.
      getContainer().run(true, false, op);
      return true;
    }
    catch (InvocationTargetException e)
    {
      // Show a message box.
      final Throwable target = e.getTargetException();
      // A ResourceException cause gets no message box; the wizard stays open either way because
      // false is returned.
      if (!(target instanceof ResourceException))
      {
        final String msg = Messages.getString("TonicCSSWizard.Error");
        WizardUtils.showException(e, msg, getClass());
      }
      return false;
    }
    catch (InterruptedException e)
    {
      // Show a message box.
      final String msg = Messages.getString("TonicCSSWizard.Error");
      WizardUtils.showException(e, msg, getClass());
      // Restores the interrupt flag cleared by catching InterruptedException.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Performs the finish operation for this wizard (executed in a runnable).
   * 
   * @param monitor a progress monitor.
   * @param templates the list of template documents used for generating the CSS.
   * @param file the file that must be created.
   * @throws Exception in case of errors.
   */
  private void performFinish(final IProgressMonitor monitor, final List<IResource> templates, final IFile file) throws Exception
  {
    // Create a CSS builder
    final CssBuilder  builder  = new CssBuilder();
    // One builder collects the rules from all templates, so the output is a single merged style
    // sheet.
    final CssFiller   filler   = new CssFiller(builder, new DefaultCSSFontFamilyMapper(), true, null, true);

    // Process the selected files
    for (final IResource resource: templates)
    {
      // Only files are read; folders and other resource types in the selection are skipped.
      if (resource instanceof IFile)
      {
        filler.fill(mLoader.readTemplate((IFile) resource, true));
      }
    }

    // Use a simple formatter with a single indent
    CssFormatter    formatter = new SimpleFormatter("    ");
    // The apply the filter formatter to get the final CSS result
    FilterableFormatter filtered  = new FilterableFormatter(formatter, Filters.DEFAULT);
    // The formatter chain indents with four spaces and passes the result through the default
    // filters.
    final String css = filtered.format(builder);

    // Write the CSS into the file
    final IFile cssFile = WizardUtils.createNewFile(file, css.getBytes(StandardCharsets.UTF_8), monitor);

    // Finally open in editor.
    WizardUtils.openInEditor(cssFile);
  }
}
