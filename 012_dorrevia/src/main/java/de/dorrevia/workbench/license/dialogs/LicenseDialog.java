/*
 * Shows a read-only summary of a License in a modal JFace dialog with a single Close button.
 * createDialogArea builds a scrolling StyledText and a bold heading font one point larger than the
 * widget's default. showLicense then builds the whole text in one StringBuilder, recording
 * StyleRanges whose offsets are the builder's length at the moment each piece is appended. The
 * sections are the license type, ID and expiry, then the licensee, the license user and the
 * product groups. The heading TextStyle is shared by every heading range, and its font is disposed
 * in close once the shell has really closed.
 */
package de.dorrevia.workbench.license.dialogs;

import de.dorrevia.license.Address;
import de.dorrevia.license.Company;
import de.dorrevia.license.License;
import de.dorrevia.license.LicenseFactory;
import de.dorrevia.license.LicenseType;
import de.dorrevia.license.Licensee;
import de.dorrevia.license.Product;
import de.dorrevia.license.ProductGroup;
import de.dorrevia.workbench.license.Messages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LicenseDialog extends Dialog {

	private final License mLicense;

	/**
	 * Set in createDialogArea and cleared in close, which dereferences it, so close relies on the
	 * dialog area having been created first.
	 */
	private TextStyle mHeadingStyle;

	public LicenseDialog(Shell parentShell, License license) {
		super(parentShell);
		// The dialog gets a title bar and close box, and blocks input to the other windows of the
		// application while open.
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		mLicense = license;
	}

	public LicenseDialog(IShellProvider parentShell, License license) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		mLicense = license;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the only button and also the default one.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The id is ignored, so any button closes the dialog.
		close();
	}

	@Override
	public boolean close() {
		boolean result = super.close();
		// The font is disposed only when the shell really closed; if closing was refused, the
		// visible text still uses it.
		if (result) {
			mHeadingStyle.font.dispose();
			mHeadingStyle = null;
		}
		return result;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite result = (Composite) super.createDialogArea(parent);

		StyledText licenseText = new StyledText(result, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		// The widget never shrinks below 600 by 400 pixels in the grid layout.
		layoutData.minimumWidth = 600;
		layoutData.minimumHeight = 400;
		licenseText.setLayoutData(layoutData);

		Font defaultFont = licenseText.getFont();
		// Only the first FontData entry is used; for a 9-point default the heading is 10-point
		// bold.
		FontData fontData = defaultFont.getFontData()[0];
		Font headingFont = new Font(defaultFont.getDevice(), fontData.getName(), fontData.getHeight() + 1, SWT.BOLD);

		mHeadingStyle = new TextStyle(headingFont, null, null);

		showLicense(licenseText);

		return result;
	}

	private void showLicense(StyledText control) {
		StringBuilder text = new StringBuilder();
		ArrayList<StyleRange> styles = new ArrayList<StyleRange>();

		Company licenseUserCompany = mLicense.getLicenseUser().getCompany();

		// The license user's organization ID fills the first placeholder of the title pattern.
		getShell().setText(MessageFormat.format(Messages.getString("LicenseDialog.Title"), licenseUserCompany.getOrganizationID()));

		if (mLicense.getType() == LicenseType.PRODUCTION) {
			append(text, styles, Messages.getString("LicenseDialog.ProductionLicenseCaption"), new StyleRange(mHeadingStyle), true);
		} else {
			append(text, styles, Messages.getString("LicenseDialog.TestLicenseCaption"), new StyleRange(mHeadingStyle), true);

		}

		appendKeyValue(text, styles, Messages.getString("LicenseDialog.LicenseIDCaption"), mLicense.getID());

		if (mLicense.getExpires() != null) {
			// The caption is written directly rather than through appendKeyValue, so it gets no
			// style range and needs no null check on a string.
			text.append(Messages.getString("LicenseDialog.ExpiresCaption"));
			text.append("\t");
			append(text, styles, SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(mLicense.getExpires()), null, true);
		}

		text.append("\n");

		Licensee licensee = mLicense.getLicensee();
		Company company = licensee.getCompany();

		append(text, styles, Messages.getString("LicenseDialog.Licensee"), new StyleRange(mHeadingStyle), true);

		appendKeyValue(text, styles, Messages.getString("LicenseDialog.LicenseeOrganizationIDCaption"), company.getOrganizationID());
		appendKeyValue(text, styles, Messages.getString("LicenseDialog.LicenseeOrganizationCaption"), company.getOrganizationName());
		appendKeyValue(text, styles, Messages.getString("LicenseDialog.LicenseeOrganizationUnitCaption"), company.getOrganizationalUnit());

		Address address = licensee.getAddress();

		// The caption ends without a newline, so the first address line shares its row after a
		// tab; later lines start with a tab and line up under it.
		if (!address.getLines().isEmpty()) {
			append(text, styles, Messages.getString("LicenseDialog.AddressCaption"), null, false);
			for (String line:address.getLines()) {
				append(text, styles, "\t" + line, null, true);
			}
		}

		text.append("\n");

		append(text, styles, Messages.getString("LicenseDialog.LicenseUser"), new StyleRange(mHeadingStyle), true);

		appendKeyValue(text, styles, Messages.getString("LicenseDialog.LicenseUserOrganizationIDCaption"), licenseUserCompany.getOrganizationID());
		appendKeyValue(text, styles, Messages.getString("LicenseDialog.LicenseUserOrganizationCaption"), licenseUserCompany.getOrganizationName());
		appendKeyValue(text, styles, Messages.getString("LicenseDialog.LicenseUserOrganizationUnitCaption"), licenseUserCompany.getOrganizationalUnit());

		text.append("\n");

		listProductGroup(text, Messages.getString("LicenseDialog.ProductsCaption"), styles, ProductGroup.MAIN);
		listProductGroup(text, Messages.getString("LicenseDialog.RenderersCaption"), styles, ProductGroup.RENDERER);
		listProductGroup(text, Messages.getString("LicenseDialog.OutputChannelsCaption"), styles, ProductGroup.OUTPUT_CHANNEL);

		control.setText(text.toString());
		control.setStyleRanges(styles.toArray(new StyleRange[styles.size()]));
		// Tab stops every 37 pixels keep the values after each caption in one column.
		control.setTabs(37);
	}

	private boolean hasProductGroup(ProductGroup group) {
		List<Product> products = mLicense.getProducts();
		for (Product product:products) {
			// Returns at the first product of the group, without scanning the rest of the list.
			if (product.getType().getGroup() == group) {
				return true;
			}
		}
		return false;
	}

	public void listProductGroup(StringBuilder text, String title, ArrayList<StyleRange> styles, ProductGroup group) {
		// Groups with no products are skipped entirely, caption included.
		if (!hasProductGroup(group)) {
			return;
		}

		append(text, styles, title, null, false);

		List<Product> products = mLicense.getProducts();
		for (Product product:products) {
			if (product.getType().getGroup() != group) {
				continue;
			}

			append(text, styles, "\t" + product.getName(), null, false);

			text.append("\t");
			// len marks where this row's details begin, so ", " is added only when something was
			// already written after it.
			int len = text.length();

			String from = product.getVersionFrom();
			String to = product.getVersionTo();

			if (from != null || to != null) {
				text.append(Messages.getString("LicenseDialog.VersionCaption"));
				text.append(" ");

				// Null or empty bounds become the Unlimited text; from "2" and to null give "2 - "
				// followed by that text.
				if (from == null || from.isEmpty()) {
					from = Messages.getString("LicenseDialog.Unlimited");
				}
				if (to == null || to.isEmpty()) {
					to = Messages.getString("LicenseDialog.Unlimited");
				}

				text.append(from);

				// Equal bounds print once: from "3" and to "3" give just "3", and two missing
				// bounds give Unlimited once.
				if (!to.equals(from)) {
					text.append(" - ");
					text.append(to);
				}
			}

			if (product.getUsers() != null) {
				if (text.length() > len) {
					text.append(", ");
				}

				text.append(MessageFormat.format(Messages.getString("LicenseDialog.UsersCaption"), LicenseFactory.amountToString(product.getUsers())));
			}

			if (product.getPagesPerYear() != null) {
				if (text.length() > len) {
					text.append(", ");
				}
				text.append(MessageFormat.format(Messages.getString("LicenseDialog.PagesPerYearCaption"), LicenseFactory.amountToString(product.getPagesPerYear())));
			}

			text.append("\n");
		}
		text.append("\n");
	}

	private void appendKeyValue(StringBuilder result, List<StyleRange> styles, String key, String value) {
		// A null or empty value drops the whole row, caption included.
		if (value != null && value.length() > 0) {
			append(result, styles, key + "\t", null, false);
			append(result, styles, value, null, true);
		}
	}

	private void append(StringBuilder result, List<StyleRange> styles, String text, StyleRange style, boolean newLine) {
		// Empty text appends nothing and registers no style range, even when one is passed.
		if (text == null || text.length() == 0) {
			return;
		}
		int start = result.length();

		result.append(text);
		if (newLine) {
			result.append("\n");
		}

		if (style != null) {
			// The range covers only the text, not the trailing newline; the passed StyleRange
			// object itself is changed and stored, so each call needs its own.
			style.start = start;
			style.length = text.length();
			styles.add(style);
		}
	}

}
