package de.dorrevia.tools.xml.config.moms.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * This editor is like the simple {@link ComboNodeEditor} but for the first element among its siblings it only offers the
 * {@code AND} and {@code AND NOT} operators.
 * 
 */
public class LogicalOperatorNodeEditor extends de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor {

	public LogicalOperatorNodeEditor() {
		// nothing to do
	}

	/**
	 * Adjusts the displayed values accordingly as described above and, if not-first, delegates to {@link ComboNodeEditor#_resolveEntryNamesAndValues()}.
	 */
	@Override
	protected List<NameValuePair> _resolveEntryNamesAndValues() {
		// True when no element precedes this node. A null result counts as not first.
		Boolean isFirst = getDynamicDataProvider().resolveXPathBoolean("count(./preceding-sibling::*)=0", true); //$NON-NLS-1$
		mFirst = Boolean.TRUE.equals(isFirst);

		if (mFirst) {
			List<NameValuePair> pairs = new ArrayList<>();
			// The first element gets only these two entries, pairing "" with AND and "NOT" with
			// AND NOT.
			pairs.add(new NameValuePair("", "AND")); //$NON-NLS-1$ //$NON-NLS-2$
			pairs.add(new NameValuePair("NOT", "AND NOT")); //$NON-NLS-1$ //$NON-NLS-2$
			return pairs;
		}

		return super._resolveEntryNamesAndValues();
	}

	/**
	 * Adjusts the labels accordingly as described above and if not-first, delegates to {@link ComboNodeEditor#getLabelTextForValue(String)}.
	 */
	@Override
	protected String getLabelTextForValue(String value) {
		// mFirst is only set in _resolveEntryNamesAndValues, so that must run before this. Any
		// value containing NOT maps to "NOT", e.g. "OR NOT", and everything else maps to "". value
		// must not be null.
		if(mFirst) {
			boolean notSet = value.contains("NOT"); //$NON-NLS-1$
			if(notSet) {
				return "NOT"; //$NON-NLS-1$
			}
			
			return ""; //$NON-NLS-1$
		}
		
		return super.getLabelTextForValue(value);
	}

	
	private boolean mFirst;

}
