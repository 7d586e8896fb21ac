/*
 * Runs the export of a diagnostic package as a single-page wizard. init looks at the active editor
 * to preselect a template and a test case, and createPageControls pushes these into the
 * OptionsPage. performFinish reads the output file, template, test case and destinations from that
 * page and runs DiagnosticPackageBuilder in a forked, cancelable operation. It then offers to show
 * the result in the file manager, and build failures and cancellation are reported in dialogs and
 * the log.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.wizard;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.workbench.diagnostic.Messages;
import de.dorrevia.mtext.tonic.workbench.diagnostic.builder.DiagnosticPackageBuilder;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard to export the diagnostic information for a single test case and template.
 * 
 */
public class ExportDiagnosticWizard extends Wizard implements IExportWizard
{
    private IFile mInitialTemplate;
    private String mInitialTestCase;

    /*
     * Creates a new Wizard instance.
     */
    public ExportDiagnosticWizard()
    {
        setWindowTitle(Messages.getString("ExportDiagnosticWizard.WizardDialogTitle")); //$NON-NLS-1$
        setNeedsProgressMonitor(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     * org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(final IWorkbench workbench, final IStructuredSelection selection)
    {
        final IEditorPart activeEditor = workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        // Only an editor showing a file whose name ends in .template preselects anything, and the
        // test case name is taken only in that case; otherwise both fields stay null.
        if (activeEditor instanceof IAdaptable)
        {
            final IFile selectedFile = ((IFile)activeEditor.getAdapter(IFile.class));
            if (selectedFile != null && selectedFile.getName().endsWith(".template"))
            {
                mInitialTemplate = selectedFile;
                final TestCase testCase = (TestCase)activeEditor.getAdapter(TestCase.class);
                if (testCase != null)
                {
                    mInitialTestCase = testCase.getName();
                }
            }
        }                
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish()
    {
        // Page values are read on the UI thread before the build starts; the forked runnable uses
        // only these captured values.
        final OptionsPage options = getOptionsPage();
        final File output = options.getOutputFile();
        final IFile template = options.getTemplate();
        final String testCaseName = options.getTestCaseName();
        final String[] destinations = options.getDestinations();
        
        IRunnableWithProgress runnable = new IRunnableWithProgress()
        {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
                DiagnosticPackageBuilder builder =new DiagnosticPackageBuilder();
                try
                {
                    builder.build(output, template, testCaseName, destinations, monitor);
                }
                catch (IOException e)
                {
                    // The checked IOException is wrapped so it can leave run; the catch below
                    // unwraps it again with getCause.
                    throw new InvocationTargetException(e);
                }
            }
        };
        
        try
        {
            // The first true forks the build off the UI thread, and the second lets the user
            // cancel it through the progress monitor.
            getContainer().run(true, true, runnable);
            
            // The buttons are Open file at index 0 and Close at index 1, which is the default.
            // open returns the index of the pressed button, so only Open matches MessageDialog.OK,
            // which is 0.
            final MessageDialog confirmation =
                    new MessageDialog(getShell(), Messages.getString("ExportDiagnosticWizard.ConfirmationDialogTitle"), getDefaultPageImage(), Messages.getString("ExportDiagnosticWizard.PackageCreatedMessage") + output, MessageDialog.INFORMATION, new String[] {Messages.getString("ExportDiagnosticWizard.OpenFileButton"), Messages.getString("ExportDiagnosticWizard.CloseButton")}, 1); //$NON-NLS-1$ //$NON-NLS-2$                        
                    
            if (confirmation.open() == MessageDialog.OK)
            {                        
                try
                {
                    // Asks the Windows Explorer to open the folder with the package selected. If
                    // starting it throws IOException, Program.launch opens the package path with
                    // its folder as working directory instead.
                    Runtime.getRuntime().exec(new String[]{"Explorer", "/select," + output.getAbsolutePath()}, null, output.getParentFile());
                }
                catch (IOException e)
                {
                    Program.launch(output.getAbsolutePath(), output.getParentFile().getAbsolutePath());
                }
            }                    
        }
        catch (InvocationTargetException ex)
        {
            // The error goes both to the plug-in log, with the cause's stack, and to an error
            // dialog, with the cause's message.
            CommonPlugin.logError(getClass(), "Diagnostic Package build failed with an error:\n" + ex.getCause().getMessage(), ex.getCause()); //$NON-NLS-1$
            CommonPlugin.errorMessage(getClass(), Messages.getString("ExportDiagnosticWizard.ErrorDialogTitle"), Messages.getString("ExportDiagnosticWizard.ErrorMessage") + "\n" + ex.getCause().getMessage());                
        }
        catch (InterruptedException e)
        {
            CommonPlugin.errorMessage(getClass(), Messages.getString("ExportDiagnosticWizard.ErrorDialogTitle"), Messages.getString("ExportDiagnosticWizard.BuildAbortedMessage") + "\n" + e.getMessage());                
        }
        
        // The wizard closes in every case, including after a failed or cancelled build.
        return true;
    }

    /**
     * Relies on the starting page being the OptionsPage added in addPages.
     */
    OptionsPage getOptionsPage()
    {
        return (OptionsPage)getStartingPage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    public void addPages()
    {
        final OptionsPage optionsPage = new OptionsPage(Messages.getString("ExportDiagnosticWizard.OptionsTitle")); //$NON-NLS-1$
        addPage(optionsPage);
    }

    @Override
    public void createPageControls(final Composite pageContainer)
    {
        // Initial values are applied only after super has created the page controls.
        // setDefaultOutputName comes last, after the template and test case are set.
        super.createPageControls(pageContainer);
        getOptionsPage().setTemplate(mInitialTemplate);
        getOptionsPage().setTestCaseName(mInitialTestCase);
        getOptionsPage().setDefaultOutputName();
    }
}
