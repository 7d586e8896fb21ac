/*
 * Builds one Lucene document per indexed source file, listing the models that file depends on.
 * prepare must run first: it records the source, starts the document with its path field, empties
 * the duplicate set and, for some resource types, adds two default models. References and uses
 * commands are then added as they are found. finish hands the source and the finished document to
 * the source indexer.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class ModelDependenciesHandler extends AbstractModelDependenciesHandler implements SourceParserHandler
{
    private IFile mSource;
    private Document mModelDocument;
    private SourceIndexer mSourceIndexer;
    // Models, die bereits hinzugefügt wurden, für Mehrfacheinträge
    private Set<String> mInsertedModels;

    public ModelDependenciesHandler(SourceIndexer sourceIndexer)
    {
        mSourceIndexer = sourceIndexer;
    }

    @Override
    public void finish() throws CoreException, IOException
    {
        mSourceIndexer.addToCompare(mSource, mModelDocument);
    }

    @Override
    public void addModelReference(int lineNumber, int lineOffset, int lineLength, ResourceType resourceType,
        String modelName, String originalLine, ArrayList<String> fragments)
    {
        // An empty name adds nothing; any other name is first resolved against the source's
        // project and the given fragments.
        if (modelName.length() > 0)
        {
            String modelSource;
            try
            {
            	String[] fragmentArray = fragmentListToArray(fragments);
            	modelSource = WorkspaceResourceUtils.resolveResourceReference(mSource.getProject(), fragmentArray, modelName, resourceType, true, false);
            }
            catch (IllegalArgumentException e)
            {
            	// A name that cannot be resolved is logged as a warning, and the method returns
            	// without adding fields.
            	CommonPlugin.logWarning(
                        getClass(),
                        "Invalid model reference encountered: " + originalLine + "(" + modelName + ") in " + mSource
                        + " at line " + lineNumber);
            	return;
            }

            // The set holds resolved names before wrapping, so two spellings that resolve to the
            // same resource add only one pair of fields.
            if (mInsertedModels.add(modelSource))
            {
                modelSource = SourceIndexer.wrapFieldValue(modelSource);
                mModelDocument.add(new Field("reference", modelSource, Field.Store.YES, Field.Index.UN_TOKENIZED));

                // ohne Projektnamen
                String relativePath;
                // With the $NE$ prefix, the text after the prefix gets a leading slash. Otherwise
                // everything before the first slash found from index 1 is dropped:
                // /proj/models/a.mtxm gives /models/a.mtxm.
                if (modelSource.startsWith("$NE$"))
                {
                    // Nicht existierende Refs
                    relativePath = "/" + modelSource.substring("$NE$".length());
                }
                else
                {
                    int idx = modelSource.indexOf('/', 1);
                    relativePath = modelSource.substring(idx);
                }

                mModelDocument.add(new Field("relativeReference", relativePath, Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
        }
    }

    @Override
    protected void addUses(int lineNumber, int lineOffset, int lineLength, String modelResourceName, String modelPath,
        VariableName provider, UsesInstance kind, String originalLine)
    {
        // The model of a uses command is also indexed as a reference, subject to the same
        // duplicate check; \\project\file is read as //project/file.
        addModelReference(lineNumber, lineOffset, lineLength, ResourceType.DATA_MODEL, modelResourceName.replace('\\', '/'), originalLine);
        // A missing model path becomes empty, so the four ?-separated parts keep their places.
        if (modelPath == null)
        {
            modelPath = "";
        }
        String uses = modelResourceName + "?" + modelPath + "?" + provider.toMTextString() + "?" + kind.name();
        mModelDocument.add(new Field("usesCommand", uses, Field.Store.YES, Field.Index.UN_TOKENIZED));
    }

    @Override
	public void prepare(IFile source) throws CoreException
	{
    	super.prepare(source);
        mSource = source;
        mModelDocument = new Document();
        mModelDocument.add(new Field("path", SourceIndexer.wrapFieldValue(mSource.getFullPath().toString()), Field.Store.YES, Field.Index.UN_TOKENIZED));
        mInsertedModels = new HashSet<String>();
        WorkbenchResourceType type = WorkbenchResourceType.getResourceType(source);
		if (referencesDefaultModels(type))
		{
			addModelReference(0, 0, 0, ResourceType.MODEL, "#DOCUMENT_DEFAULTS.mtxm", "");
			addModelReference(0, 0, 0, ResourceType.MODEL, "#SGNEND.mtxm", "");
		}
	}

}
