package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** 
 * This is a user interface {@link WizardPage page} implementation to configure
 * the afp resource configuration.
 *  
 */
public class AfpResourceConfigurationPage extends WizardPage
{
	/**
	 * Starts true to match the merge radio preselected in createControl. That setSelection call
	 * fires no selection event, so this value is what getMergeConfig reports until the user
	 * clicks.
	 */
	private Boolean mMergeConfig = true;

	/**
	 * Constructs a resource configuration {@link WizardPage page} with the given name.
	 * 
	 * @param pageName the page name.
	 */
	public AfpResourceConfigurationPage (final String pageName)
	{
		super(pageName);
		this.setTitle(pageName);
		this.setDescription(Messages.getString("AfpResourceConfigurationWizardPage.CONFIGURATION_PAGE_DESCRIPTION"));
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	@Override
	public void createControl (final Composite parent)
	{
		final Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		/*
		 * Two radio button to configure the required option.
		 */
		final GridData buttonsData = new GridData(GridData.FILL_HORIZONTAL);
		final Label configurationRadioButtonsLabel = new Label(topLevel, SWT.NONE);
		configurationRadioButtonsLabel.setText(Messages
				.getString("AFPResourceConfigurationPage.CONFIGURATION_OUTPUT_OPTION_LABEL"));

		final Button newConfigOption = new Button(topLevel, SWT.RADIO);
		newConfigOption.setText(Messages.getString("AFPResourceConfigurationPage.CREATE_NEW_CONFIGURATION_BUTTON_LABEL"));
		newConfigOption.setLayoutData(buttonsData);
		final Button mergeConfigOption = new Button(topLevel, SWT.RADIO);
		mergeConfigOption.setText(Messages.getString("AFPResourceConfigurationPage.MERGE_CONFIGURATION_BUTTON_LABEL"));
		mergeConfigOption.setLayoutData(buttonsData);

		// One listener serves both radios. The merge flag follows the selection state of the radio
		// that fired the event, and the other radio is set to the opposite state.
		final SelectionListener commonListener = new SelectionListener()
		{
			@Override
			public void widgetSelected (final SelectionEvent e)
			{
				if (e.widget.equals(newConfigOption))
				{
					mergeConfigOption.setSelection(!(newConfigOption).getSelection());
					mMergeConfig = !newConfigOption.getSelection();
				}
				else
				{
					newConfigOption.setSelection(!(mergeConfigOption).getSelection());
					mMergeConfig = mergeConfigOption.getSelection();
				}
			}

			@Override
			public void widgetDefaultSelected (final SelectionEvent e)
			{
				// Nothing to do.
			}
		};
		newConfigOption.addSelectionListener(commonListener);
		mergeConfigOption.addSelectionListener(commonListener);
		// Default setting is to merge the configuration.
		mergeConfigOption.setSelection(true);

		// One of the two options is always selected, so the page can finish at once without
		// further input.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
	}

	/**
	 * Gets the merge configuration flag.
	 * 
	 * @return {@code true} if the configuration should be merged with any configuration out of the configuration resource, 
	 * {@code false} if it should be recreated.
	 */
	public boolean getMergeConfig()
	{
		return mMergeConfig;
	}

}
