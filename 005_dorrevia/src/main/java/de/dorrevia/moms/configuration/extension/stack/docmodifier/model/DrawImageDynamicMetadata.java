/*
 * Extends image-drawing metadata so the image URL can be chosen at run time: it is either the
 * stored constant or is read from a named OMS parameter, which is stored per document, or from a
 * runtime parameter. The two list methods tell a caller which parameter name to fetch for the
 * chosen mode. getResovledDrawImageMetadata then asks an ImageUrlProvider for the value and
 * returns plain metadata that carries that URL.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.image.DrawImageMetadata;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class DrawImageDynamicMetadata extends DrawImageMetadata implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public enum UrlTransferMode {
		CONSTANT,
		OMS, //OMS must be saved as Document-based parameter.
		RUNTIME;
	};
	private String urlTransferMode;
	private UrlTransferMode enumUrlTransferMode;
	private String urlParameterName;
	
	public static interface ImageUrlProvider {
		String getURLFromRuntimeParameter(String urlParameterName) throws Exception;		
		String getURLFromMomsParameter(String urlParameterName) throws Exception;
	}

	public DrawImageDynamicMetadata() {		
	}
	
	public DrawImageDynamicMetadata(String url, int width, int height, boolean maintainRatio, boolean moveOrigin) {
		super(url, width, height, maintainRatio, moveOrigin);
	}
	
	/**
	 * Base fields are passed in through the getters of the other object, then both transfer-mode
	 * fields and the parameter name are taken over.
	 */
	public DrawImageDynamicMetadata(DrawImageDynamicMetadata other) {
		super(other.getUrl(), other.getWidth(), other.getHeight(), other.getMaintainRatio(), other.getMoveOrigin());
		this.enumUrlTransferMode = other.enumUrlTransferMode;
		this.urlTransferMode = other.urlTransferMode;
		this.urlParameterName = other.urlParameterName;
	}

	public String getUrlTransferMode() {
		return urlTransferMode;
	}

	public void setUrlTransferMode(String urlTransferMode) {
		this.urlTransferMode = urlTransferMode;
	}

	public UrlTransferMode getEnumUrlTransferMode() {
		return enumUrlTransferMode;
	}

	public void setEnumUrlTransferMode(UrlTransferMode enumUrlTransferMode) {
		this.enumUrlTransferMode = enumUrlTransferMode;
	}

	public String getUrlParameterName() {
		return urlParameterName;
	}

	public void setUrlParameterName(String urlParameterName) {
		this.urlParameterName = urlParameterName;
	}

	@Override
	public String toString() {
		return "urlTransferMode: " + urlTransferMode + ", " + "urlParameterName: " + urlParameterName + ", " + super.toString();
	}

	/**
	 * Returns a one-element list only in OMS mode with a parameter name set, and null, not an
	 * empty list, otherwise.
	 */
	public List<String> getDocumentParametersToSelect() {
		if (enumUrlTransferMode == UrlTransferMode.OMS && urlParameterName != null) {
			return Arrays.asList(urlParameterName);
		} else {
			return null;
		}		
	}

	public List<String> getParameterNamesOfRequestedParameters(final int eventType) {
		// A list comes back only for event 2, the event DocumentAndGroupPagePositionConfiguration
		// lists in getEventsToCall, in RUNTIME mode with a name set; any other event or mode gives
		// null.
		if ((eventType == 2) && (enumUrlTransferMode == UrlTransferMode.RUNTIME) && urlParameterName != null) {
			return Arrays.asList(urlParameterName);
		} else {
			return null;
		}		
	}
	
	public DrawImageMetadata getResovledDrawImageMetadata(final ImageUrlProvider imageUrlProvider) throws Exception {
		String url = null;
		// The mode must be set, because switching on a null enum throws NullPointerException.
		// CONSTANT and any unmatched value use the stored URL, and the provider is asked only for
		// OMS and RUNTIME.
		switch(getEnumUrlTransferMode()) {
		case OMS:
			url = imageUrlProvider.getURLFromMomsParameter(urlParameterName);
			break;
		case RUNTIME:
			url = imageUrlProvider.getURLFromRuntimeParameter(urlParameterName);
			break;
		case CONSTANT:
		default:
			url = getUrl();
		}
		DrawImageMetadata drawImageMetadata = new DrawImageMetadata(this);
		drawImageMetadata.setUrl(url);
		return drawImageMetadata;
	}
}
