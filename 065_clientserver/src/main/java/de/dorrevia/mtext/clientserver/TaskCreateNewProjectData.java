/*
 * Task data for creating a project, carrying the project name and a flag for activating an
 * existing project, with exec id 116. Both values are streamed after the inherited MTextTaskData
 * fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskCreateNewProjectData
	extends MTextTaskData
{
    private String mProjectName;
    private boolean mActivateExisting;

    /**
     * Declares the name and the flag as this class's Java-serialized fields; a new field needs an
     * entry here to be serialized by default.
     */
    private static final ObjectStreamField[] serialPersistentFields =
    {
        new ObjectStreamField("mProjectName", String.class),
        new ObjectStreamField("mActivateExisting", boolean.class)
    };

    public TaskCreateNewProjectData() 
    { 
        super(116); 
    }

    public String getProjectName() 
    { 
        return mProjectName; 
    }

    public void setProjectName(String aProjectName) 
    { 
        this.mProjectName = aProjectName; 
    }

    public boolean isActivateExisting() 
    { 
        return mActivateExisting; 
    }

    public void setActivateExisting(boolean aActivateExisting) 
    { 
        this.mActivateExisting = aActivateExisting; 
    }

    public int getStreamParseableId() { return 2065; }
    /**
     * Reads the parent's data first, then the name string and the boolean, the same order
     * writeToStreamParser uses; both sides must change together.
     */
    public void readFromStreamParser(StreamParser aParser) 
        throws StreamParserException 
    {
        super.readFromStreamParser(aParser);
        this.mProjectName = aParser.readStringData();
        this.mActivateExisting = aParser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser aParser) 
        throws StreamParserException 
    {
        super.writeToStreamParser(aParser);
        aParser.writeStringData(mProjectName);
        aParser.writeBooleanData(mActivateExisting);
    }
}
