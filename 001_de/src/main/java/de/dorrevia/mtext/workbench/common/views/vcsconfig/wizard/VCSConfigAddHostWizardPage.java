/*
 * Provides the first page of the add-host wizard. It collects the host type, host id, Git URL and
 * an API URL that is shown only in the advanced area, and it validates them on every edit. Default
 * texts are suppliers that depend on the selected type and URL. Changing either one refreshes the
 * dependent fields. The page is complete only after validateInput() has accepted all the fields
 * that are currently visible.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import static de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardUtils.*;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHost;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.HostIdValidator;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.VCSConfigTextField;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigListTreeItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VCSConfigAddHostWizardPage extends WizardPage implements IVCSConfigAdvancedWizard
{
	private Combo mHostTypeCombo;
	private VCSConfigTextField mHostIdField;
	private VCSConfigTextField mGitUrlField;
	private VCSConfigListTreeItem<GitHostTreeItem> mExistingItems;
	/**
	 * Stays false until validateInput() first runs, so the page starts out incomplete.
	 */
	private boolean mIsValid;
	private ControlDecoration mHostIdError;
	private ControlDecoration mUrlError;
	private ControlDecoration mApiUrlError;
	private Composite mAdvancedComposite;
	private VCSConfigTextField mApiUrlField;
	private VCSConfigVariableResolver mResolver;
	
	public VCSConfigAddHostWizardPage(VCSConfigListTreeItem<GitHostTreeItem> existingItems, VCSConfigVariableResolver resolver)
	{
		super(WIZARD_HOST_TITLE ,WIZARD_HOST_TITLE, null);
		setDescription(WIZARD_HOST_DESC);
		mExistingItems = existingItems;
		mResolver = resolver;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite mainComposite = createBaseComposite(parent);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		GridData layoutDataField = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		
		Composite baseComposite = createComposite(mainComposite, layoutData, true);
		
		Label hostTypeLabel = new Label(baseComposite, SWT.NONE);
		hostTypeLabel.setText(Messages.getString("ContentHubConfigUtils.Hosts.HostType") + ": ");
		hostTypeLabel.setToolTipText(WIZARD_HOST_TYPE_TOOLTIP);
		
		mHostTypeCombo = new Combo(baseComposite, SWT.DROP_DOWN|SWT.READ_ONLY);
		mHostTypeCombo.setItems(List.of(GitHostType.values()).stream()
				.filter(v -> v != GitHostType.BITBUCKET_CLOUD && v != GitHostType.BITBUCKET_SERVER)
				.map(
				host -> Messages.getString(host.toString())).toArray(i -> new String[i]));
		mHostTypeCombo.select(0);
		mHostTypeCombo.setToolTipText(WIZARD_HOST_TYPE_TOOLTIP);
		mHostTypeCombo.setLayoutData(layoutDataField);
		// This listener uses fields that are created further down. It is registered after
		// select(0), and it refreshes every field so that defaults derived from the host type are
		// recomputed.
		mHostTypeCombo.addModifyListener(e -> {
			mApiUrlField.refresh();
			mHostIdField.refresh();
			mGitUrlField.refresh();
		});
		
		mHostIdField = createTextField(baseComposite, "ContentHubConfigUtils.Hosts.HostID",  
				WIZARD_HOST_ID_TOOLTIP,
				e -> validateInput(),
				layoutDataField,
		        mResolver);
		mHostIdError = createErrorWarning(mHostIdField, WIZARD_ID_INLAVID);
		

		mGitUrlField = createTextField(baseComposite, HOST_URL_LABEL,  
				HOST_URL_TOOLTIP, 
				e -> validateInput(),
				layoutDataField,
		        mResolver);
		mUrlError = createErrorWarning(mGitUrlField, WIZARD_URL_INVALID);
		// The default API URL is estimated from the Git URL, so every edit of the Git URL
		// recomputes it.
		mGitUrlField.addModifyListener(e -> {
			mApiUrlField.refresh();
		});
		
		
		mAdvancedComposite = createComposite(mainComposite, layoutData, false);
		
		mApiUrlField = createTextField(mAdvancedComposite, "ContentHubConfigUtils.APIURL", 
				HOST_API_URL_TOOLTIP,
				e -> validateInput(),
				layoutDataField,
		        mResolver);
		mApiUrlError = createErrorWarning(mApiUrlField, WIZARD_URL_INVALID);
		
		setControl(mainComposite);
		
		baseComposite.layout();
		
		// The suppliers are installed last, after every field they read exists.
		mApiUrlField.setDefaultText(() -> estimateApiUrl(mGitUrlField, getHostType(), mResolver));
		mGitUrlField.setDefaultText(() ->  getCloudDefaultUrl(getHostType()));
		mHostIdField.setDefaultText(this::getNextName);
	}

	/**
	 * Suggests the lowercase type label followed by one more than the highest number among
	 * existing ids of the form label-plus-digits. For example, with the label gitlab and the ids
	 * gitlab1, gitlab3 and github2, the numbers found are 1 and 3, so it returns gitlab4. With no
	 * matching ids it returns gitlab1.
	 */
	private String getNextName()
	{
		GitHostType hostType = getHostType();
		String host = Messages.getString(hostType.toString()).toLowerCase();
		int nextNum = mExistingItems.stream()
				.filter(h -> h.getId().matches(host + "\\d+"))
				.map(h -> h.getId())
				.map(hostName -> hostName.replaceAll("\\D", ""))
				.mapToInt(Integer::parseInt)
				.max().orElse(0) + 1;
		return String.format("%s%d", host, nextNum);
	}

	public GitHost getConfiguredHost()
	{
		return new GitHost(mHostIdField.getText(),
						   getHostType(),
						   VCSConfigWizardUtils.getGitUrl(mApiUrlField),
						   null,
						   null,
						   null,
						   new ArrayList<>());
	}

	public GitHostType getHostType()
	{
		return GitHostType.values()[mHostTypeCombo.getSelectionIndex()];
	}
	
	@Override
	public boolean isPageComplete()
	{
		return mIsValid;
	}

	/**
	 * The checks on the id short-circuit: an empty id skips the uniqueness and validator checks.
	 * The text collected into idStringBuilder by checkNotEmpty is the value that is then checked.
	 */
	public void validateInput() {
		
		StringBuilder idStringBuilder = new StringBuilder();
		boolean idValid = checkNotEmpty(mHostIdField, idStringBuilder, mResolver) && isUniqueId(idStringBuilder.toString()) && HostIdValidator.getInstance().isValid(idStringBuilder.toString());
		showErrorHint(idValid, mHostIdError);
		
		boolean urlValid = isUrlValid(mGitUrlField, mResolver);
		showErrorHint(urlValid, mUrlError);
		mIsValid = idValid && urlValid;

		// The API URL counts only while the advanced area is visible, and a hidden field cannot
		// block the page.
		if(mAdvancedComposite.isVisible()) {
			boolean apiUrlValid = isUrlValid(mApiUrlField, mResolver);
			showErrorHint(apiUrlValid, mApiUrlError);
			mIsValid &= apiUrlValid;
		}
		
		// Passing null clears any earlier error message.
		setErrorMessage(mIsValid ? null : WIZARD_INPUT_ERROR);
		setPageComplete(mIsValid);
	}

	private boolean isUniqueId(String id) {
		if(mExistingItems.stream().filter(item -> item.getId().equals(id)).count() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Validation runs again here because visibility changes which fields take part in it.
	 */
	@Override
	public void setAdvancedVisible(boolean visible)
	{
		mAdvancedComposite.setVisible(visible);
		validateInput();
	}
	
	public String getGitUrl()
	{
		return VCSConfigWizardUtils.getGitUrl(mGitUrlField);
	}


}
