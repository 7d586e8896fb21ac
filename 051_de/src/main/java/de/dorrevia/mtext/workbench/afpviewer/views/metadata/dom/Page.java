/*
 * Node for one page. It carries its zero-based index, a one-based page number attribute, its name,
 * and, when a page summary is given, its duplex mode and sheet side. The constructor also picks
 * the outline icon from that summary. The outline text is the localized page label, then the page
 * number, then the name.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

import de.dorrevia.mtext.afpbox.layout.AFPSheetSide;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;

import org.eclipse.jface.viewers.StyledString;

public class Page extends AbstractAFPPagingElement {

	private String mIconName;

	public Page(AbstractAFPElement parent, String name, int number, AFPSummary.AFPSummaryPage pageSummary) {
		super(parent, number);

		// The displayed number is one-based, so index 0 is shown as "1".
		setAttribute(Attribute.PAGE_NUMBER, Integer.toString(number + 1));
		setAttribute(Attribute.NAME, name);

		// The simplex icon is the default. It stays when there is no summary or when duplex
		// control is null or SIMPLEX.
		mIconName = "outlinePageSimplex.png"; //$NON-NLS-1$

		if (pageSummary != null) {
			// The simplex label is the default, and it stays for a null duplex control and for any
			// value other than the two duplex cases.
			String duplexInfo = Messages.getString("AFPViewer.Metadata.Attributes.Simplex"); //$NON-NLS-1$
			String sheetSideInfo = null;

			if (pageSummary.mDuplexControl != null) {
				switch (pageSummary.mDuplexControl) {
				case NORMAL_DUPLEX:
					duplexInfo = Messages.getString("AFPViewer.Metadata.Attributes.DuplexLongEdge"); //$NON-NLS-1$
					break;
				case TUMBLE_DUPLEX:
					duplexInfo = Messages.getString("AFPViewer.Metadata.Attributes.DuplexShortEdge"); //$NON-NLS-1$
					break;
				default:
					break;
				}

				// A sheet side is recorded only for pages that are not simplex. Any side other
				// than BACK, including null, counts as front.
				if (pageSummary.mDuplexControl != MediumModificationControl.DuplexControl.SIMPLEX) {
					if (pageSummary.mSheetSide == AFPSheetSide.BACK) {
						sheetSideInfo = Messages.getString("AFPViewer.Metadata.Attributes.BackPage"); //$NON-NLS-1$
						// NORMAL_DUPLEX takes the plain back icon, and any other value that is not
						// simplex takes the tumble icon.
						mIconName = (pageSummary.mDuplexControl == MediumModificationControl.DuplexControl.NORMAL_DUPLEX) ? "outlinePageBack.png" : "outlinePageBackTumble.png"; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						sheetSideInfo = Messages.getString("AFPViewer.Metadata.Attributes.FrontPage"); //$NON-NLS-1$
						mIconName = (pageSummary.mDuplexControl == MediumModificationControl.DuplexControl.NORMAL_DUPLEX) ? "outlinePageFront.png" : "outlinePageFrontTumble.png"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			// Whenever a summary is present, the duplex row is set, even if duplex control is
			// null.
			setAttribute(Attribute.PAGE_DUPLEX, duplexInfo);
			if (sheetSideInfo != null) {
				setAttribute(Attribute.SHEET_SIDE, sheetSideInfo);
			}
		}
	}

	@Override
	public StyledString getOutlineStyledString(StyleHelper helper) {
		String type = getShortElementType();
		final StyledString styledString = new StyledString();
		// For example, index 2 was stored as "3", so the label becomes the page label followed by
		// " 3", and the name comes after that.
		if (hasAttribute(Attribute.PAGE_NUMBER)) {
			type += " " + getAttribute(Attribute.PAGE_NUMBER); //$NON-NLS-1$
		}
		helper.appenNameAndValue(styledString, type, getAttribute(Attribute.NAME));
		return styledString;
	}

	@Override
	public String getOutlineIcon() {
		return mIconName;
	}

	@Override
	public String getLongElementType() {
		return Messages.getString("AFPViewer.Metadata.Page"); //$NON-NLS-1$
	}

	@Override
	public String getShortElementType() {
		return getLongElementType();
	}
}
