package de.dorrevia.mtext.workbench.common.wizard;

/**
 * Hooks for extending the new M/TEXT project wizard: contributors add their own pages and are
 * called again when finishing.
 */
public interface INewMTextProjectWizardContributor
{
    /**
     * Adds a page to the new M/TEXT project wizard. Is called by the wizard
     * during the addPages() process
     * 
     * @param wizard
     *            the instance of the new M/TEXT project wizard
     */
    public void addPages(NewMTextProjectWizard wizard);

    /**
     * Is called by the wizard when user presses the finish button and all
     * wizard pages has been validated.
     * 
     * @param wizard
     *            the instance of the new M/TEXT project wizard
     */
    public boolean performFinish(NewMTextProjectWizard wizard);
}
