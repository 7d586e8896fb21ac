/*
 * Holds one data provisioning: its name, the parameter expressions sent to it, the mapping script
 * and the expressions for the mapping parameters; DataProvisioning evaluates both expression lists
 * against the target node.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataProvisioningDef
{
	private final String mName;
	private final List<DataProvisioningParamDef> mParameters;
	private final String mDataMapping;
	private final List<DataProvisioningParamDef> mDataMappingParameters;

	public DataProvisioningDef(String name, Iterable<DataProvisioningParamDef> parameters, String dataMapping, Iterable<DataProvisioningParamDef> dataMappingParameters)
	{
		super();
		mName = name;
		// A null parameter source becomes an empty list; any other is copied, so later changes to
		// the source do not show here.
		if ( parameters == null )
			mParameters = Collections.EMPTY_LIST;
		else
		{
			mParameters = new ArrayList<>();
			for (DataProvisioningParamDef paramDef: parameters)
				mParameters.add(paramDef);
		}
		if ( dataMappingParameters == null )
			mDataMappingParameters = Collections.EMPTY_LIST;
		else
		{
			mDataMappingParameters = new ArrayList<>();
			for (DataProvisioningParamDef paramDef: dataMappingParameters)
				mDataMappingParameters.add(paramDef);
		}
		mDataMapping = dataMapping;
	}

	public String getName()
	{
		return mName;
	}

	public Iterable<DataProvisioningParamDef> getParameters()
	{
		return mParameters;
	}

	public String getDataMapping()
	{
		return mDataMapping;
	}

	public Iterable<DataProvisioningParamDef> getDataMappingParameters()
	{
		return mDataMappingParameters;
	}
}
