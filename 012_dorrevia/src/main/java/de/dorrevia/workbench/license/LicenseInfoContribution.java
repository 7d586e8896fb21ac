package de.dorrevia.workbench.license;

import de.dorrevia.license.License;
import de.dorrevia.license.LicenseType;
import de.dorrevia.license.LicenseUser;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class LicenseInfoContribution extends WorkbenchWindowControlContribution
{
	/**
	 * <p>Erzeugt ein Label, das den Lizenznehmer anzeigt.</p>
	 * @param aParent ein {@link Composite}, welches das Label enthält, darf nicht <code>null</code> sein.
	 * @return ein Label, das den Lizenznehmer anzeigt, nicht <code>null</code>.
	 */
	private static Label createLicenseLabel(Composite aParent)
	{
		Label lLabel = new Label(aParent, SWT.NONE);
		
		// The first call to getLicense() runs the validation, which may open dialogs or end the
		// process before the label exists.
		License lLicense = LicensePlugin.getDefault().getLicense();
		LicenseUser lLicenseUser = lLicense.getLicenseUser();
		String lLicensee = lLicenseUser.getCompany().getOrganizationName();
		// '&' verdoppeln, damit es im Label nicht als Mnemonic interpretiert wird
		int lIndex = 0;
		// Each '&' is doubled so SWT shows it as text rather than a mnemonic. The index then skips
		// both characters so the inserted one is not matched again: "A&B" becomes "A&&B" and the
		// search resumes at 3.
		while((lIndex = lLicensee.indexOf('&', lIndex)) > -1)
		{
			lLicensee = lLicensee.substring(0, lIndex) + "&" + lLicensee.substring(lIndex);
			lIndex += 2;
		}
		// Test licenses are drawn in red so they stand out from regular ones.
		if(LicenseType.TEST == lLicense.getType())
		{
			lLabel.setText(MessageFormat.format(Messages.getString("LicenseInfoContribution.StatusInfoTestLicense"), lLicensee));
			lLabel.setForeground(lLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		}
		else
		{
			lLabel.setText(MessageFormat.format(Messages.getString("LicenseInfoContribution.StatusInfo"), lLicensee));
		}
		
		return lLabel;
	}

	/**
	 * @see org.eclipse.jface.action.ControlContribution#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createControl(Composite aParent)
	{
		aParent.getParent().setRedraw(true);
		return createLicenseLabel(aParent);
	}
	
	/**
	 * @see org.eclipse.ui.menus.WorkbenchWindowControlContribution#isDynamic()
	 */
	@Override
	public boolean isDynamic()
	{
		return true;
	}
}
