/*
 * Holds one provisioning definition: its name, its parameter definitions, a data mapping and the
 * parameter definitions for that mapping. Both parameter lists are copied into new lists at
 * construction, and a null input becomes an empty list, so their getters never return null. The
 * data mapping is stored as given and may be null.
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
    
    public DataProvisioningDef(String name, Iterable<DataProvisioningParamDef> parameters,
            String dataMapping, Iterable<DataProvisioningParamDef> dataMappingParameters)
    {
        mName = name;
        if (parameters != null)
        {
            mParameters = new ArrayList<DataProvisioningParamDef>();
            for (DataProvisioningParamDef p : parameters)
            {
                mParameters.add(p);
            }
        }
        else
        {
            // The shared empty list is immutable, and iterating it yields nothing, so
            // DataProvisioning.computeParameters gets an empty result.
            mParameters = Collections.<DataProvisioningParamDef> emptyList();
        }
        
        if (dataMappingParameters != null)
        {
            mDataMappingParameters = new ArrayList<DataProvisioningParamDef>();
            for (DataProvisioningParamDef p : dataMappingParameters)
            {
                mDataMappingParameters.add(p);
            }
        }
        else
        {
            mDataMappingParameters = Collections.<DataProvisioningParamDef> emptyList();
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
