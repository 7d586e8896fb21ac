/*
 * Builds Lucene documents that each record one variable definition: its project name, definition
 * file path, lower-cased variable name and description. The two convenience overloads derive these
 * strings from a workspace file or from a dictionary variable, and both feed the four-string
 * overload, so every document carries the same four fields.
 */
package de.dorrevia.mtext.workbench.datadictionary.variableindex;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.eclipse.core.resources.IFile;

public class VariableRecordDocument {

    /**
     * Field keys of the stored documents. Any code that reads these documents back has to use the
     * same strings.
     */
    public static final String FIELD_PROJECT = "prj";
    public static final String FIELD_DEFINITION_FILE = "def";
    public static final String FIELD_VARIABLE_NAME = "name";
    public static final String FIELD_VARIABLE_DESCRIPTION = "dsc";

    public static Document getDocument(String project, String defFile, String variableName, String variableDescription) {
        Document doc = new Document();
        doc.add(new Field(FIELD_PROJECT, project, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field(FIELD_DEFINITION_FILE, defFile, Field.Store.YES, Field.Index.UN_TOKENIZED));
        // The name is lower-cased and indexed untokenized, so only an exact lower-case term
        // matches it; for example "CustomerName" is stored as "customername".
        doc.add(new Field(FIELD_VARIABLE_NAME, variableName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
        // The description is stored for display but not indexed, so it cannot be searched on.
        doc.add(new Field(FIELD_VARIABLE_DESCRIPTION, variableDescription, Field.Store.YES, Field.Index.NO));

        return doc;
    }

    public static Document getDocument(IFile defFile, VariableName variableName, String variableDescription) {
        // The project comes from the file's owning project name, and the definition path is the
        // file's full workspace path in OS separator form.
        return getDocument(defFile.getProject().getName(), defFile.getFullPath().toOSString(), variableName.getName(), variableDescription);
    }

    public static Document getDocument(DictionaryVariableBase variable) {
        return getDocument(variable.getDefinitionFile(), variable.getName(), variable.getDescription());
    }
}
