/*
 * Base leaf of the property tree: it holds an id and a ValueFormatter, has no children and by
 * default uses the standard descriptor. The name is the id looked up through Messages and the
 * value is the formatter's output; subclasses override these hooks.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.property;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;

import java.util.Collections;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class LeafProperty implements Property {
	protected final String mID;

	private final ValueFormatter mValueFormatter;

	public LeafProperty(String id, ValueFormatter valueFormatter) {
		mID = id;
		mValueFormatter = valueFormatter;
	}

	/**
	 * Wraps the plain string in an ObjectFormatter, so both constructors end with a formatter.
	 */
	public LeafProperty(String id, String value) {
		mID = id;
		mValueFormatter = new ObjectFormatter(value);
	}

	@Override
	public List<? extends Property> getProperties() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public String getPropertyName() {
		return Messages.getXDomString(mID);
	}

	@Override
	public String getPropertyValue() {
		return mValueFormatter.getFormattedValue();
	}

	@Override
	public boolean hasProperties() {
		return false;
	}

	@Override
	public String toString() {
		// Asks the formatter directly, not getPropertyValue, so a subclass that overrides the
		// value still prints the formatter's text here.
		return String.format("%s[%s=%s]", getClass().getSimpleName(), mID, mValueFormatter.getFormattedValue());
	}

	@Override
	public boolean addPropertiesToParent() {
		return false;
	}

	@Override
	public void createProperties() {
	}

	@Override
	public boolean hasCustomPropertyDescriptor() {
		return false;
	}

	@Override
	public IPropertyDescriptor getCustomPropertyDescriptor(String category) {
		return null;
	}

}
