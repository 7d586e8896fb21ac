/*
 * Builds one Lucene document for a source file that records the file's workspace path and each
 * distinct document it refers to. The constructor adds the stored, untokenized "path" field. Each
 * addReference or addNonExistentReference call then adds a "reference" field with the converted
 * full name and a "relativeReference" field with a slash-prefixed relative name, skipping names
 * already recorded. getIndexDocument returns the live document, so fields added later still appear
 * in it.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;

import java.util.HashSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.eclipse.core.resources.IFile;

public class ReferenceIndexer
{
    private final Document mIndexDocument;

    /**
     * Names already indexed; adding an equal name a second time adds no fields.
     */
    private final HashSet<DocumentName> mReferences = new HashSet<>();

    public ReferenceIndexer(IFile source)
    {
        mIndexDocument = new Document();
        mIndexDocument.add(new Field("path",
                SourceIndexer.wrapFieldValue(source.getFullPath().toString()),
                Field.Store.YES, Field.Index.UN_TOKENIZED));
    }

    /**
     * Converts a name to its index form. For example, a full name that starts with two
     * backslashes, such as \\host\dir\f, loses one leading backslash to give \host\dir\f, then
     * becomes /host/dir/f before it is wrapped.
     */
    private String convertPath(DocumentName resource)
    {
        String result = resource.getFullName(true);
        if (result.startsWith("\\\\"))
            result = result.substring(1);
        result = result.replace('\\', '/');
        return SourceIndexer.wrapFieldValue(result);
    }

    public void addReference(ResourceType resourceType, DocumentName resource)
    {
        if (resource != null)
        {
            if (mReferences.add(resource))
            {
                String absolutePath = convertPath(resource);
                mIndexDocument.add(new Field("reference",
                        SourceIndexer.wrapFieldValue(absolutePath), Field.Store.YES,
                        Field.Index.UN_TOKENIZED));
                // The relative form is rebuilt from the folder's project-relative path and the
                // plain name, then prefixed with a slash.
                String relativePath = "/" + convertPath(
                        new DocumentName(resource.getFolderName().getProjectRelativePath(), resource.getName()));
                mIndexDocument.add(new Field("relativeReference",
                        relativePath, Field.Store.YES,
                        Field.Index.UN_TOKENIZED));
            }
        }
    }

    /**
     * @return the indexDocument
     */
    public Document getIndexDocument()
    {
        return mIndexDocument;
    }

    public void addNonExistentReference(DocumentName documentName)
    {
        // The $NE$ prefix sets these entries apart from existing references in the reference
        // field. Unlike addReference, a name whose folder is not a project subfolder keeps its
        // full name in the relative field.
        if (mReferences.add(documentName))
        {
            String absolutePath = "$NE$" + convertPath(documentName);
            mIndexDocument.add(new Field("reference", SourceIndexer.wrapFieldValue(absolutePath),
                    Field.Store.YES, Field.Index.UN_TOKENIZED));
            if (documentName.getFolderName().isProjectSubfolder())
                documentName = new DocumentName(documentName.getFolderName().getProjectRelativePath(),
                        documentName.getName());
            String relativePath = "/" + convertPath(documentName);
            mIndexDocument.add(new Field("relativeReference",
                    relativePath, Field.Store.YES,
                    Field.Index.UN_TOKENIZED));
        }
    }
}
