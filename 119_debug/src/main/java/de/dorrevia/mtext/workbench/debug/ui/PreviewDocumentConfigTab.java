/*
 * Launch configuration tab that wraps the base test-document controls in a titled group. It maps
 * the templateDocumentLocation and scenario attributes to and from the base class's location and
 * scenario fields. Subclasses change only the texts, through getUseDocumentTitle, getDocumentTitle
 * and getName, as CreateDocumentConfigTab does.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class PreviewDocumentConfigTab extends AbstractTestDocumentConfigurationTab
{

	public PreviewDocumentConfigTab()
	{
		super();
	}

	@Override
	public void createControl(Composite parent)
	{
		
		Composite main = new Composite(parent, SWT.NONE);
		// Registers main as the tab's control, which the launch dialog shows.
		setControl(main);
		main.setLayout(new GridLayout(2, true));
		main.setFont(parent.getFont());
	  
		createTemplateSettingGroup(main);
		
	}

	private void createTemplateSettingGroup(Composite main)
	{
		// The group spans both columns of main and lays out three columns of its own; its title
		// comes from the overridable getUseDocumentTitle.
		Group group = SWTFactory.createGroup(main, getUseDocumentTitle(), 3, 2, GridData.FILL_HORIZONTAL);
		Composite comp = SWTFactory.createComposite(group, main.getFont(), 3, 3, GridData.FILL_BOTH, 0, 0);
		
	    // The label takes the first of comp's three cells, ahead of whatever super.createControl
	    // adds.
	    Label scenario = new Label(comp, SWT.NONE);
	    scenario.setText(getDocumentTitle());
	    
	    // The base class builds its controls inside comp, so they sit in the group after the label
	    // instead of directly on main.
	    super.createControl(comp);
	
	}
	
	protected String getDocumentTitle()
	{
		return Messages.getString("PreviewDocumentConfigTab.DOCUMENT"); //$NON-NLS-1$
	}

	protected String getUseDocumentTitle()
	{
		return Messages.getString("PreviewDocumentConfigTab.USE_DOCUMENT_TITLE"); //$NON-NLS-1$
	}

	public String getName()
	{
		return Messages.getString("PreviewDocumentConfigTab.FORMAT_DOCUMENT_TAB"); //$NON-NLS-1$
	}

	public void initializeFrom(ILaunchConfiguration configuration)
	{
		try {
			// Missing attributes read as empty strings; on a CoreException the error is only
			// logged, and any field not yet set keeps its previous value.
			setTemplateLocation(configuration.getAttribute("templateDocumentLocation", "")); //$NON-NLS-1$ //$NON-NLS-2$
			setScenario(configuration.getAttribute("scenario", "")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			MTextDebugPlugin.logError(this.getClass(), e.getMessage(), e);
		}
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration)
	{
		configuration.setAttribute("templateDocumentLocation", getTemplateLocation()); //$NON-NLS-1$
		configuration.setAttribute("scenario", getScenario()); //$NON-NLS-1$
		
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
	{
		// Only the location is defaulted, to empty, which the preview and create-document
		// shortcuts match as having no test document; the scenario is left unset.
		configuration.setAttribute("templateDocumentLocation", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
