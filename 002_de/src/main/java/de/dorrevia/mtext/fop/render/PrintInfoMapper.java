/*
 * Resolves a logical paper source or output tray name to a selector, preferring the answer of the
 * printer info provider on the document handler and falling back to a plain name-to-selector map.
 * The Kind chosen at construction decides which provider method is asked.
 */
package de.dorrevia.mtext.fop.render;

import de.dorrevia.mtext.format.ext.PrinterInfoProvider;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.ProxiedDocumentHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.fop.render.intermediate.IFDocumentHandler;

public class PrintInfoMapper {

	protected enum Kind {
		PAPER_SOURCE, OUTPUT_TRAY
	};

	private final IFDocumentHandler mDocumentHandler;
	/**
	 * The HashMap accepts a null key, which holds the configured default.
	 */
	private final Map<String, String> mapper = new HashMap<String, String>();
	private final Kind mKind;

	PrintInfoMapper(IFDocumentHandler handler, Kind kind) {
		mDocumentHandler = handler;
		mKind = kind;
	}

	public void put(String logicalName, String selector) {
		mapper.put(logicalName, selector);
	}

	/**
	 * Returns the map's live key set, which includes null when a default was configured.
	 */
	public Set<String> getDeclaredLogicalNames() {
		return mapper.keySet();
	}

	/**
	 * The provider is asked only when the handler is a CommonDocumentHandler, or a
	 * ProxiedDocumentHandler whose parent is one, and both provider and selected printer are set;
	 * a null answer from it falls back to the map.
	 */
	protected String getTray(String logicalName) {
		CommonDocumentHandler commonHandler = null;
		if (mDocumentHandler instanceof CommonDocumentHandler) {
			commonHandler = (CommonDocumentHandler) mDocumentHandler;
		} else if (mDocumentHandler instanceof ProxiedDocumentHandler) {
			commonHandler = ((ProxiedDocumentHandler) mDocumentHandler).getParent();
		}

		String result = null;

		if (commonHandler != null) {
			PrinterInfoProvider printerInfoProvider = commonHandler.getPrinterInfoProvider();
			String selectedPrinter = commonHandler.getSelectedPrinter();

			if ((printerInfoProvider != null) && (selectedPrinter != null)) {
				switch (mKind) {
					case PAPER_SOURCE:
						result = printerInfoProvider.mapPaperSource(selectedPrinter, commonHandler.getMimeType(), logicalName);
						break;
					case OUTPUT_TRAY:
						result = printerInfoProvider.mapOutputTray(selectedPrinter, commonHandler.getMimeType(), logicalName);
						break;
				}
			}
		}

		if (result == null) result = mapper.get(logicalName);

		return result;
	}
}
