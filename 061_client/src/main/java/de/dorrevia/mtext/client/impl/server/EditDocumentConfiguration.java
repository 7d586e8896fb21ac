/*
 * Extends the document-window settings with editor settings: model search tree root and selection
 * paths, two variable90 strings, three optional Boolean flags and a separate preview procedure.
 * The preview procedure name and parameters fall back to the main procedure whenever no preview
 * name is stored. The stream methods append these fields after the superclass data in one fixed
 * order, which reading must follow exactly. String arrays use their own count-prefixed format, in
 * which a null array is written with a count of 0.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.clientserver.IEditDocumentConfiguration;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

/**
 * Services or macros can pass some configuration data when e. g. opening an editor of a document.
 *
 */
public class EditDocumentConfiguration extends DocumentWindowConfiguration
implements IEditDocumentConfiguration, StreamParseable
{
    /**
     * Returns null when no root path is stored.
     */
    public String[] getModelSearchTreeRoot()
    {
        return getStringArrayValue("modelSearchTreeRoot", null);
    }

    public void setModelSearchTreeRoot(String[] value)
    {
        put("modelSearchTreeRoot", value);
    }

    public String[] getModelSearchTreeSelection()
    {
        return getStringArrayValue("modelSearchTreeSelection", null);
    }

    public void setModelSearchTreeSelection(String[] value)
    {
        put("modelSearchTreeSelection", value);
    }

    public void setVariable90Print(String value)
    {
        put("variable90Print", value);
    }

    public String getVariable90Print()
    {
        return getStringValue("variable90Print", null);
    }

    public void setVariable90Explain(String value)
    {
        put("variable90Explain", value);
    }

    public String getVariable90Explain()
    {
        return getStringValue("variable90Explain", null);
    }

    /**
     * Returns the object form from ConfigurationUtils, which the stream methods use; the
     * boolean-returning is… methods instead give false when the key is absent.
     */
    public Boolean getConfirmSaveChanges()
    {
        return ConfigurationUtils.getBooleanValueObject(this, "confirmSaveChanges");
    }

    public void setConfirmSaveChanges(Boolean value)
    {
        put("confirmSaveChanges", value);
    }

    public void setSaveDocumentDirectly(Boolean value)
    {
        put("saveDocumentDirectly", value);
    }

    public boolean isSaveDocumentDirectly()
    {
        return this.getBooleanValue("saveDocumentDirectly", false);
    }

    public Boolean getSaveDocumentDirectly()
    {
        return ConfigurationUtils.getBooleanValueObject(this, "saveDocumentDirectly");
    }

    public void setWaitForEditorClosing(Boolean value)
    {
        put("waitForEditorClosing", value);
    }

    public boolean isWaitForEditorClosing()
    {
        return this.getBooleanValue("waitForEditorClosing", false);
    }

    public Boolean getWaitForEditorClosing()
    {
        return ConfigurationUtils.getBooleanValueObject(this, "waitForEditorClosing");
    }

    /**
     * An empty or absent preview name falls back to the main name, so with preview "" and main
     * "Proc1" the result is "Proc1".
     */
    public String getPreviewExecuteProcedureName()
    {
        String result = getStringValue("previewExecuteProcedureName", "");
        return (result.length() > 0 ? result : getExecuteProcedureName());
    }
    
    public void setPreviewExecuteProcedureName(String value)
    {
        put("previewExecuteProcedureName", value);
    }
    
    /**
     * The choice depends on the preview name, not on whether preview parameters exist. With a
     * preview name set but no preview parameters, the result is null rather than the main
     * parameters.
     */
    public Object[] getPreviewExecuteProcedureParameters()
    {
        boolean previewProcSet = getStringValue("previewExecuteProcedureName", "").length() > 0; 
        return (previewProcSet ? getArrayValue("previewExecuteProcedureParameters", null) : getExecuteProcedureParameters());
    }
    
    public void setPreviewExecuteProcedureParameters(Object[] value)
    {
        put("previewExecuteProcedureParameters", value);
    }
    
    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        // Reads in the same order writeToStreamParser writes, after the superclass fields.
        super.readFromStreamParser(parser);
        
        setModelSearchTreeRoot(readStringArray(parser));
        setModelSearchTreeSelection(readStringArray(parser));
        setVariable90Explain(parser.readStringData());
        setVariable90Print(parser.readStringData());
        setConfirmSaveChanges((Boolean) parser.readObjectData());
        setSaveDocumentDirectly((Boolean) parser.readObjectData());
        setPreviewExecuteProcedureName(parser.readStringData());
        setWaitForEditorClosing((Boolean) parser.readObjectData());
        setPreviewExecuteProcedureParameters(readArray(parser));
    }

    /**
     * Uses readInt with no null marker, so a count of 0 gives an empty array. Since
     * writeStringArray writes 0 for null, a null array reads back as an empty one.
     */
    private String[] readStringArray(StreamParser parser) throws StreamParserException
    {
        int count = parser.readInt();
        
        String[] treeRoot = new String[count];
        for (int i = 0; i < count; i++)
        {
            treeRoot[i] = parser.readStringData();
        }
        return treeRoot;
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        
        writeStringArray(parser, getModelSearchTreeRoot());
        writeStringArray(parser, getModelSearchTreeSelection());
        parser.writeStringData(getVariable90Explain());
        parser.writeStringData(getVariable90Print());
        parser.writeObjectData(getConfirmSaveChanges());
        parser.writeObjectData(getSaveDocumentDirectly());
        // Writes the effective name after fallback, so when no preview name was set the reader
        // stores the main name as the preview name. The parameters written next come from the same
        // fallback, which keeps the pair consistent after reading.
        parser.writeStringData(getPreviewExecuteProcedureName());
        parser.writeObjectData(getWaitForEditorClosing());
        writeArray(parser, getPreviewExecuteProcedureParameters());
    }
    
    /**
     * Writes the count and then each string; null is written as count 0 and cannot be told apart
     * from an empty array when read.
     */
    private void writeStringArray(StreamParser parser, String[] treeRoot) throws StreamParserException
    {
        if (treeRoot != null)
        {
            int count = treeRoot.length;
            
            parser.writeInt(count);
            
            for (int i = 0; i < count; i++)
            {
                parser.writeStringData(treeRoot[i]);
            }
        }
        else
        {
            parser.writeInt(0);
        }
    }
}
