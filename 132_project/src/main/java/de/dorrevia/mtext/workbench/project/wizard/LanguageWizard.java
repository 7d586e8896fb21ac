/*
 * Runs a two-page wizard: the first page picks a project and languages, and the second previews
 * the resulting changes. On finish, the language selection is saved and then the previewed change
 * is performed. The second page gets its translation-change listeners from this wizard, which
 * creates them from extension contributions. Static helpers give the icon and title and open the
 * wizard through its handler.
 */
package de.dorrevia.mtext.workbench.project.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;
import de.dorrevia.mtext.workbench.project.Messages;
import de.dorrevia.mtext.workbench.project.ProjectPlugin;
import de.dorrevia.mtext.workbench.project.TranslationChangeListener;
import de.dorrevia.mtext.workbench.project.handlers.LanguageWizardHandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class LanguageWizard extends Wizard implements INewWizard {

    /**
     * Resolved once, when the class loads.
     */
    private static final String TITLE = Messages.getString("LanguageWizard.WIZARD_TITLE");
    private static final String ICON_PATH = "icons/world_green.png";

    private static final String EXTENSION_POINT_ID = "de.dorrevia.mtext.workbench.project.translationchange";
    private static final String ATTR_NAME_ID = "class";

    private AddLanguagesPage mFirstPage;
	private LanguageChangesPage mSecondPage;
	private IStructuredSelection mWorkbenchSelection;

	public LanguageWizard() {

	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	    mWorkbenchSelection = selection;
		setWindowTitle(TITLE);
	}

	public void addPages() {
		mFirstPage = new AddLanguagesPage();
        // The first page gets the selection stored by init, so init must run before addPages.
        mFirstPage.init(mWorkbenchSelection);
		addPage(mFirstPage);

		mSecondPage = new LanguageChangesPage(this);
		addPage(mSecondPage);
	}

	public boolean performFinish() {
	    try {
            // Languages are saved before the change runs, so an exception from perform leaves the
            // new language list stored.
            mFirstPage.saveLanguages();
            // A ProgressMonitorPart on the wizard shell serves as the progress monitor.
            mSecondPage.getChange().perform(new ProgressMonitorPart(getShell(), null));
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            CommonPlugin.errorMessage(getClass(), getShell(), "Error", e.getLocalizedMessage(), e) ;
            // Returning false keeps the wizard open after the error dialog.
            return false;
        }
		return true;
	}


    /**
     * Creates new objects from the "class" attribute of each contribution on every call. If lookup
     * fails, the error is logged and an empty array is returned, so no listener changes are added.
     * A contribution that is not a TranslationChangeListener causes a ClassCastException.
     */
    TranslationChangeListener[] getExtesionPointUsingObjects() {
        Object[] o = null;
        try {
            o = ExtensionPointUtils.createObjectsByAttributeName(EXTENSION_POINT_ID, ATTR_NAME_ID);
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            e.printStackTrace();
        }
        if (o == null) {
            return new TranslationChangeListener[0];
        }
        final TranslationChangeListener[] result = new TranslationChangeListener[o.length];
        for (int i = 0; i < result.length; i++) {
            TranslationChangeListener listener = (TranslationChangeListener) o[i];
            result[i] = listener;
        }
        return result;
    }

    public static Image getIcon() {
        return ProjectPlugin.getImage(ICON_PATH);
    }

    public static int openWizard(Shell parentShell, IStructuredSelection selection) {
        return LanguageWizardHandler.openWizard(parentShell, selection);
    }

    public static String getTitle() {
        return TITLE;
    }

    /**
     * Uses the dialog settings of the common plugin instead of the wizard's own.
     */
    public IDialogSettings getDialogSettings() {
        return CommonPlugin.getInstance().getDialogSettings();
    }

}
