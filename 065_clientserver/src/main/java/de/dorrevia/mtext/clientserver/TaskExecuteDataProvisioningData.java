/*
 * Requests a data provisioning run identified by a name, with query parameters, an optional base
 * folder, and a mapping name with its own parameters. After the inherited fields, the stream holds
 * the name, the mapping name, both maps, and then the base folder as a path string.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.resource.FolderName;

import java.util.Map;

public class TaskExecuteDataProvisioningData extends MTextTaskData
{
    private Map<String, String> mQueryParams;
    private String mName;
    private FolderName mBase;
    private String mMappingName;
    private Map<String, String> mMappingParams;

    /**
     * Leaves every field null until readFromStreamParser fills them.
     */
    public TaskExecuteDataProvisioningData()
    {
        super(EXID_EXECUTEDATAPROVISIONING);
    }

    /**
     * The parameter order differs from the stream order. The maps are stored as the references
     * given.
     */
    public TaskExecuteDataProvisioningData(String name, Map<String, String> params, FolderName base, String mappingName, Map<String, String> mappingParams){
        super(EXID_EXECUTEDATAPROVISIONING);
        mQueryParams = params;
        mBase = base;
        mMappingName = mappingName;
        mName = name;
        mMappingParams = mappingParams;

    }


    @Override
    public int getStreamParseableId() {
        return 2060;
    }

    public String getMappingName() {
        return mMappingName;
    }

    public String getName() {
        return mName;
    }

    public Map<String, String> getQueryParams() {
        return mQueryParams;
    }

    public Map<String, String> getMappingParams() {
        return mMappingParams;
    }

    public FolderName getBase() {
        return mBase;
    }

    @Override
    public void writeToStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.writeToStreamParser( parser );
        parser.writeStringData(mName);
        parser.writeStringData(mMappingName);
        parser.writeHashMapData(mQueryParams, 2, 2);
        parser.writeHashMapData(mMappingParams, 2, 2);
        // A null base is written as null and read back as null. Otherwise toMTextString(false)
        // produces the path that FolderName.fromPath parses on read.
        parser.writeStringData( mBase==null ? null : mBase.toMTextString( false ) );
    }

    @Override
    public void readFromStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.readFromStreamParser( parser );
        mName = parser.readStringData();
        mMappingName = parser.readStringData();
        // The maps are read in the order they were written: query parameters first, then mapping
        // parameters.
        mQueryParams = parser.readHashMapData();
        mMappingParams = parser.readHashMapData();
        String base = parser.readStringData();
        mBase = base==null? null : FolderName.fromPath( base );
    }
}
