package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.layout.AFPSheetSide;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractBeginStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.PropertyAggregator;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.PageSizeProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.util.Optional;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public abstract class AbstractParsedSFAdapter<T extends AbstractParsedStructuredField> extends AdapterWithProperties implements PropertyAggregator {

	protected final T mParsedSF;
	/**
	 * This is null unless addPageNumberProperty was called. A non-null value marks this field as a
	 * page in the label and icon. It is zero-based.
	 */
	protected Integer mPageNumber;

	public AbstractParsedSFAdapter(T parsedSF) {
		this.mParsedSF = parsedSF;
	}

	public void addPageNumberProperty (int pageNumber) {
		mPageNumber = pageNumber;
		// The value is shown one-based. Example: pageNumber 0 shows "1".
		this.addProperty(new LeafProperty("sfContent.pageNumber", Integer.toString(pageNumber + 1)));
	}

	public void addPageSizeProperty(UnitValue width, UnitValue height) {
		this.addProperty(new PageSizeProperty("sfContent.pageSize", width, height));
	}

	@Override
	public String getPropertyName() {
		return Messages.getXDomCustomString("sfContent.title");
	}

	@Override
	public String getPropertyValue() {
		return null;
	}

	@Override
	public void addProperty(Property propertyItem) {
		// Properties with children that ask to be merged are flattened into this adapter's list
		// rather than nested.
		mBuilder.addChildrenHasAny(propertyItem);
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", getClass().getSimpleName(), getPropertyName());
	}

	// General

	/**
	 * This method initializes a {@link StyledString} by using properties of the corresponding {@link AbstractParsedStructuredField}.
	 * The label will be displayed in the xdom outline.
	 *
	 * @param builder {@link StyledString} which is build and displayed in the xdom outline.
	 * @param afpNode {@link AFPNode} Not required here but must be handed over.
	 * @param pageNumberResolver {@link PageNumberResolver} access to the cummulated pages archive.
	 *
	 * @return {@link StyledString} which is build and displayed in the xdom outline.
	 */
	public StyledString getLabel(LabelBuilder builder, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		String sfAbbrev = SFTypeAdapter.getAbbrev(mParsedSF.mTypeID);
		if (mParsedSF instanceof AbstractBeginStructuredField) {
			// Begin
			AbstractBeginStructuredField begin = (AbstractBeginStructuredField) mParsedSF;
			builder.sfAbbrev(sfAbbrev, true);
            // Page number if this SF is a page, otherwise the type description
			builder.sfBeginObjectHint(mPageNumber != null ? AbstractParsedSFAdapter.formatPageNumber(mPageNumber) : SFTypeAdapter.getDescription(mParsedSF.mTypeID));
			builder.sfDetail(begin.mName);
            // Append detail hint for a page object
            if (mPageNumber != null)
            	appendPageDetailHint(mPageNumber, builder, pageNumberResolver);
		} else {
		    // Other SFs
			builder.sfAbbrev(sfAbbrev, false);
		}
		return builder.build();
	}

	/**
	 * Appends the detail hint for the page, if available.
	 * Example: (Duplex, Front page)
	 * @param pageNumber
	 * @param builder
	 * @param pageNumberResolver
	 */
	protected void appendPageDetailHint(int pageNumber, LabelBuilder builder, PageNumberResolver pageNumberResolver) {
		// Set Duplex Hint
		Optional<Page> page = pageNumberResolver.getPage(pageNumber);

		// No hint is appended when the resolver has no page for this number.
		if (page.isPresent()) {
			AFPSummary.AFPSummaryPage summary = page.get().mSummaryPage;
			String pageType;
			// A null duplex control is labelled like SIMPLEX.
			if (summary.mDuplexControl != null &&
					summary.mDuplexControl != MediumModificationControl.DuplexControl.SIMPLEX) {
				String duplexText;
				String sideText;
				// Every duplex mode other than NORMAL_DUPLEX is labelled as short edge.
				if (summary.mDuplexControl == MediumModificationControl.DuplexControl.NORMAL_DUPLEX) {
					duplexText = Messages.getString("AFPViewer.Metadata.Attributes.DuplexLongEdge");
				} else {
					duplexText = Messages.getString("AFPViewer.Metadata.Attributes.DuplexShortEdge");
				}

				// A null sheet side is labelled as the front page.
				if (summary.mSheetSide != null && summary.mSheetSide != AFPSheetSide.FRONT) {
					sideText = Messages.getString("AFPViewer.Metadata.Attributes.BackPage");
				} else {
					sideText = Messages.getString("AFPViewer.Metadata.Attributes.FrontPage");
				}

				pageType = String.format("%s, %s", duplexText, sideText);
			} else {
				pageType = Messages.getString("AFPViewer.Metadata.Attributes.Simplex");
			}
			builder.sfHint(pageType);
		}
	}
	
	public static String formatPageNumber(int pageNumber) {
		// pageNumber is zero-based. Example: 0 gives the "page" label followed by 1.
		return String.format("%s %d", Messages.getXDomCustomString("page"), pageNumber + 1);
	}

	@Override
	public boolean addPropertiesToParent() {
		// Returning true makes builders merge this adapter's properties into the parent instead of
		// nesting them under it.
		return true;
	}

	@Override
	public IPropertyDescriptor getCustomPropertyDescriptor(String id) {
		return null;
	}

	@Override
	public boolean hasCustomPropertyDescriptor() {
		return false;	
	}
	
	/**
	 * Example: a FRONT side with TUMBLE_DUPLEX gives "FrontTumble". Any side other than FRONT,
	 * including null, gives "Back". The result is null when there is no page number or no resolved
	 * page.
	 */
	public String getTypeIconSuffix(PageNumberResolver pageNumberResolver) {
		if (mPageNumber != null) {
			Optional<Page> page = pageNumberResolver.getPage(mPageNumber);

			if (page.isPresent()) {
				AFPSummary.AFPSummaryPage summary = page.get().mSummaryPage;
				if (summary.mDuplexControl != null &&
						summary.mDuplexControl != MediumModificationControl.DuplexControl.SIMPLEX) {
					String baseSuffix = "Back";

					if (summary.mSheetSide == AFPSheetSide.FRONT)
						baseSuffix = "Front";

					if (summary.mDuplexControl == MediumModificationControl.DuplexControl.TUMBLE_DUPLEX)
						baseSuffix = baseSuffix + "Tumble";

					return baseSuffix;
				} else {
					return "Simplex";
				}
			}
		}
		return null;
	}

}
