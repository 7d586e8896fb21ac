/*
 * Image-drawing configuration that adds image metadata, separate portrait and landscape locations,
 * and an addNonExistingPage flag to DocumentAndGroupPagePositionConfiguration. inherit first lets
 * the superclass inherit, then fills each null field from a parent of the same type. The metadata
 * may receive only its URL from the parent. Metadata is always stored as DrawImageDynamicMetadata:
 * getDrawImageMetadata exposes that same object under its supertype, and setDrawImageMetadata
 * wraps plain metadata, so both accessor pairs share one field.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.image.DrawImageMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageExtensionConfiguration extends DocumentAndGroupPagePositionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Public constant holding a classpath-style resource path of an XML mapping file.
	 */
	public static final String CASTOR_MAPPING = "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";

	/**
	 * Starts as an empty list with no setter. The getter hands out this list itself, so callers
	 * add entries to it directly. inherit does not copy it from the parent.
	 */
	private List<String> documentParametersToSelect = new ArrayList<String>();

	private DrawImageDynamicMetadata drawImageDynamicMetadata;

	private DynamicPageOperationLocation drawImageDynamicLocationPortrait;

	private DynamicPageOperationLocation drawImageDynamicLocationLandscape;

	/**
	 * Boxed so that null means unset, which lets inherit tell an absent value from an explicit
	 * false.
	 */
	private Boolean addNonExistingPage;

	@Override
	public void inherit(DocumentAndGroupPagePositionConfiguration parentConfiguration) {

		// The parent must be an ImageExtensionConfiguration or null, otherwise the cast throws
		// ClassCastException. A null parent still reaches super.inherit before this method
		// returns.
		ImageExtensionConfiguration parent = (ImageExtensionConfiguration) parentConfiguration;
		super.inherit(parent);
		if (parent == null) {
			return;
		}

		// The parent's object is shared by reference, so later changes through either
		// configuration are seen by both.
		if (this.drawImageDynamicMetadata == null) {
			this.drawImageDynamicMetadata = parent.drawImageDynamicMetadata;
		} else if (this.drawImageDynamicMetadata.getUrl() == null && parent.drawImageDynamicMetadata != null) {
			this.drawImageDynamicMetadata.setUrl(parent.drawImageDynamicMetadata.getUrl());
		}
		if (this.drawImageDynamicLocationPortrait == null) {
			this.drawImageDynamicLocationPortrait = parent.drawImageDynamicLocationPortrait;
		}
		if (this.drawImageDynamicLocationLandscape == null) {
			this.drawImageDynamicLocationLandscape = parent.drawImageDynamicLocationLandscape;
		}
		if (this.addNonExistingPage == null) {
			this.addNonExistingPage = parent.addNonExistingPage;
		}
	}

	@Override
	public String toString() {
		return super.toString()
				+ ", ImageExtensionConfiguration: addNonExistingPage: "
				+ this.addNonExistingPage
				+ ", drawImageDynamicMetadata: "
				+ this.drawImageDynamicMetadata
				+ ", drawImageDynamicLocationPortrait: "
				+ this.drawImageDynamicLocationPortrait
				+ ", drawImageDynamicLocationLandscape: "
				+ this.drawImageDynamicLocationLandscape;
	}

	/**
	 * Returns the 'drawImageDynamicMetadata' as a superclass instance of
	 * 'DrawImageMetadata'.
	 * 
	 * @return the complete drawImageDynamicMetadata information as 'MetaData' superclass
	 */
	public DrawImageMetadata getDrawImageMetadata() {
		return this.drawImageDynamicMetadata;
	}

	/**
	 * Stores the given metadata; a plain 'DrawImageMetadata' is wrapped into a
	 * 'DrawImageDynamicMetadata' with constant URL transfer mode.
	 */
	public void setDrawImageMetadata(DrawImageMetadata drawImageMetadata) {
		if (drawImageMetadata == null) {
			this.drawImageDynamicMetadata = null;
		} else if (drawImageMetadata instanceof DrawImageDynamicMetadata) {
			this.drawImageDynamicMetadata = (DrawImageDynamicMetadata) drawImageMetadata;
		} else {
			// Copies url, width, height, maintainRatio and moveOrigin into a new dynamic object.
			// The CONSTANT mode set next marks the URL as a fixed value.
			this.drawImageDynamicMetadata = new DrawImageDynamicMetadata(drawImageMetadata.getUrl(),
					drawImageMetadata.getWidth(), drawImageMetadata.getHeight(), drawImageMetadata.getMaintainRatio(),
					drawImageMetadata.getMoveOrigin());
			this.drawImageDynamicMetadata.setEnumUrlTransferMode(DrawImageDynamicMetadata.UrlTransferMode.CONSTANT);
		}
	}

	/**
	 * block of information for rendering including the 'urlTransferMode' (constant, parameter)
	 */
	public DrawImageDynamicMetadata getDrawImageDynamicMetadata() {
		return this.drawImageDynamicMetadata;
	}

	public void setDrawImageDynamicMetadata(DrawImageDynamicMetadata drawImageDynamicMetadata) {
		this.drawImageDynamicMetadata = drawImageDynamicMetadata;
	}

	public DynamicPageOperationLocation getDrawImageDynamicLocationPortrait() {
		return this.drawImageDynamicLocationPortrait;
	}

	public void setDrawImageDynamicLocationPortrait(DynamicPageOperationLocation drawImageDynamicLocationPortrait) {
		this.drawImageDynamicLocationPortrait = drawImageDynamicLocationPortrait;
	}

	public DynamicPageOperationLocation getDrawImageDynamicLocationLandscape() {
		return this.drawImageDynamicLocationLandscape;
	}

	public void setDrawImageDynamicLocationLandscape(DynamicPageOperationLocation drawImageDynamicLocationLandscape) {
		this.drawImageDynamicLocationLandscape = drawImageDynamicLocationLandscape;
	}

	public Boolean getAddNonExistingPage() {
		return this.addNonExistingPage;
	}

	public void setAddNonExistingPage(Boolean addNonExistingPage) {
		this.addNonExistingPage = addNonExistingPage;
	}

	/**
	 * Returns the live list, so changes by the caller alter this configuration.
	 */
	public List<String> getDocumentParametersToSelect() {
		return documentParametersToSelect;
	}
}
