/*
 * Holds a named constant with its raw text and a derived value, which subclasses build in
 * createConstantValue. That method runs on construction and on each name change but not on
 * raw-value changes. A null or blank name makes the constant count as null.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public abstract class AbstractConstant implements Nullable {

	private String mRawValue;

	protected String mName;
	protected Constants.SupportsConstants mConstantValue;

	public AbstractConstant(String name, String rawValue) {
		mName = name;
		mRawValue = rawValue;
		createConstantValue();
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
		createConstantValue();
	}

	public String getRawValue() {
		return mRawValue;
	}

	public void setRawValue(String rawValue) {
		this.mRawValue = rawValue;
	}

	public Constants.SupportsConstants getConstantValue() {
		return mConstantValue;
	}

	@Override
	public boolean isNull() {
		return mName == null || Utils.isBlankString(mName);
	}

	protected abstract void createConstantValue();

}
