package de.dorrevia.mtext.tonic.data.provisioning;

import java.util.Objects;

/**
 * A computed parameter of a data provisioning: the name from its {@link DataProvisioningParamDef}
 * and the string value its expression gave. Two parameters are equal when name and value match,
 * which lets a data provisioning see whether its parameters changed.
 */
public class DataProvisioningParam
{
	private final String mName;
	private final String mValue;

	public DataProvisioningParam(String name, String value)
	{
		mName = name;
		mValue = value;
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mName, mValue);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DataProvisioningParam other = (DataProvisioningParam) obj;
		return Objects.equals(mName, other.mName) && Objects.equals(mValue, other.mValue);
	}
}
