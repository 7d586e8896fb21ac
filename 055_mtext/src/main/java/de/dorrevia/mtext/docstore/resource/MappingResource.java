/*
 * Data-mapping resource whose DOM content is handled by DOMResource, with extra settings applied
 * after construction: Templates, parameter names, the name of a produced data model and a JSON
 * root-element flag. Templates, parameter names and data model stay null until their setters run,
 * while the JSON flag starts as true.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Templates;

import org.w3c.dom.Document;

public class MappingResource extends DOMResource implements IMappingResource
{
    private Templates mTemplates;
    private boolean mAlwaysAddJsonRootElement = true;
    private List<String> mParamNames;
    private String mProducesDataModel;

    public MappingResource(
            DocumentName documentName,
            long documentId,
            long versionId,
            Date validSince,
            Document document,
            String contentHash )
    {
        // The resource type is always DATA_MAPPING, whatever the caller passes.
        super( ResourceType.DATA_MAPPING, documentName, documentId, versionId, validSince, document, contentHash );
    }

    @Override
    public Templates getTemplates()
    {
        return mTemplates;
    }

    public void setTemplates( Templates templates )
    {
        mTemplates = templates;
    }

    @Override
    public Iterator<String> getParameterNames()
    {
        // Null means the names were never set. After setParameterNames is called with an empty
        // iterator, this returns an empty iterator instead.
        return mParamNames == null ? null : mParamNames.iterator();
    }

    public void setParameterNames( Iterator<String> paramNames )
    {
        // The list is created once and cleared on later calls, so each call replaces the earlier
        // names. The given iterator is drained completely.
        if ( mParamNames == null )
        {
            mParamNames = new ArrayList<>();
        }
        else
        {
            mParamNames.clear();
        }
        while ( paramNames.hasNext() )
        {
            String paramName = paramNames.next();
            mParamNames.add( paramName );
        }
    }

    @Override
    public String getProducesDataModel()
    {
        return mProducesDataModel;
    }

    public void setProducesDataModel( String dataModel )
    {
        mProducesDataModel = dataModel;
    }

    @Override
    public boolean isAlwaysAddJsonRootElement()
    {
        return mAlwaysAddJsonRootElement;
    }

    public void setAlwaysAddJsonRootElement( boolean value )
    {
        mAlwaysAddJsonRootElement = value;
    }
}
