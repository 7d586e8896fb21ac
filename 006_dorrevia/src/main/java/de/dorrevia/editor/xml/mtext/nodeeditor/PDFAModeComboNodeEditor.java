/*
 * Restricts the PDF/A mode combo according to sibling values. With version "2.0", only disabled
 * and PDF/A-4 are offered. With zugferd "true", only the 3a, 3b and 3u levels are offered.
 * Otherwise all ten entries are offered. loadEntryNamesAndValues caches the entries by display
 * name. onChangeAnotherEditorValue rebuilds the list from those cached entries when a
 * NodeValueProvider fires a change, so the entries must be loaded before any such event.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.DisableComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;

import java.beans.PropertyChangeEvent;

/**
 * Combo box for the PDF/A mode. The offered entries depend on the PDF version
 * and the ZUGFeRD setting of the sibling nodes.
 */
public class PDFAModeComboNodeEditor extends DisableComboNodeEditor {
	private NameValuePair mDisabled;
	private NameValuePair mPdfA_1A;
	private NameValuePair mPdfA_1B;
	private NameValuePair mPdfA_2A;
	private NameValuePair mPdfA_2B;
	private NameValuePair mPdfA_2U;
	private NameValuePair mPdfA_3A;
	private NameValuePair mPdfA_3B;
	private NameValuePair mPdfA_3U;
	private NameValuePair mPdfA_4;
	
	
	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event) {
		Object source = event.getSource();
		if (source instanceof NodeValueProvider) {
			NodeValueProvider sourceNode = (NodeValueProvider) source;			
			// Both sibling values are read from the parent of the node that fired the event.
			String pdfVersion = findChildValue(sourceNode.getParent().getChildren(), "version");
			removeAll();
			if ("2.0".equals(pdfVersion)) {
				addEntry(mDisabled);
				addEntry(mPdfA_4);
				// If the shown text is not one of the offered names, the value falls back to
				// disabled. For example, "PDF/A-2b" becomes disabled after the version switches to
				// "2.0".
				String currentValue = mCombo.getText();
				if (!currentValue.equals(mDisabled.getName()) &&
						!currentValue.equals(mPdfA_4.getName())) {
					setValue(mDisabled.getValue());
				}
			} else {
				String zugferd = findChildValue(sourceNode.getParent().getChildren(), "zugferd");
				if ("true".equals(zugferd)) {
					addEntry(mPdfA_3A);
					addEntry(mPdfA_3B);
					addEntry(mPdfA_3U);					
					String currentValue = mCombo.getText();
					if (!currentValue.equals(mPdfA_3A.getName()) &&
							!currentValue.equals(mPdfA_3B.getName()) &&
							!currentValue.equals(mPdfA_3U.getName())) {
						// An unmatched selection falls back to PDF/A-3a. The full list in the
						// branch below needs no reset because every entry stays valid.
						setValue(mPdfA_3A.getValue());
					}
				} else {
					addEntry(mDisabled);
					addEntry(mPdfA_1A);
					addEntry(mPdfA_1B);
					addEntry(mPdfA_2A);
					addEntry(mPdfA_2B);
					addEntry(mPdfA_2U);
					addEntry(mPdfA_3A);
					addEntry(mPdfA_3B);
					addEntry(mPdfA_3U);
					addEntry(mPdfA_4);
				}
			}
			// super runs only after the entry list is rebuilt, and refreshControlEntries then
			// redraws the combo.
			super.onChangeAnotherEditorValue(nodeEditorSettings, event);					
			refreshControlEntries();
		}
	}
	

	@Override
	protected void loadEntryNamesAndValues() {
		super.loadEntryNamesAndValues();
		// The entries are looked up by exact display name, so the loaded entries must carry these
		// names.
		mDisabled = getEntry("PDF/A disabled");
		mPdfA_1A = getEntry("PDF/A-1a");
		mPdfA_1B = getEntry("PDF/A-1b");
		mPdfA_2A = getEntry("PDF/A-2a");
		mPdfA_2B = getEntry("PDF/A-2b");
		mPdfA_2U = getEntry("PDF/A-2u");
		mPdfA_3A = getEntry("PDF/A-3a");
		mPdfA_3B = getEntry("PDF/A-3b");
		mPdfA_3U = getEntry("PDF/A-3u");
		mPdfA_4 = getEntry("PDF/A-4");
	}
	
}
