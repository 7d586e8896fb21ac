/*
 * Describes a data mapping: a DOM document of the fixed type DATA_MAPPING, which inherits
 * per-thread copies from DOMResource. It also has slots that callers fill after construction:
 * compiled Templates, parameter names, the data model it produces and the JSON root-element flag.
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

public class MappingResource extends DOMResource implements IMappingResource {
    private Templates mTemplates;
    /**
     * Stays true until setAlwaysAddJsonRootElement changes it.
     */
    private boolean mAlwaysAddJsonRootElement = true;
    private List<String> mParamNames;
    private String mProducesDataModel;

    public MappingResource(DocumentName name, long documentId, long version, Date validSince, Document document, String contentHash) {
        super(ResourceType.DATA_MAPPING, name, documentId, version, validSince, document, contentHash);
    }

    @Override
    public Templates getTemplates() {
        return this.mTemplates;
    }

    @Override
    public void setTemplates(Templates templates) {
        this.mTemplates = templates;
    }

    @Override
    public Iterator<String> getParameterNames() {
        // Returns null rather than an empty iterator until setParameterNames has run, so callers
        // can tell "never set" apart from "no parameters".
        return mParamNames == null ? null : mParamNames.iterator();
    }

    @Override
    public void setParameterNames(Iterator<String> paramNames) {
        // The list is reused and cleared, then refilled by draining the iterator. An empty
        // iterator leaves an empty list, and duplicates are kept in their order.
        if (mParamNames == null) {
            mParamNames = new ArrayList<>();
        } else {
            mParamNames.clear();
        }
        while (paramNames.hasNext()) {
            String paramName = paramNames.next();
            mParamNames.add(paramName);
        }
    }

    @Override
    public String getProducesDataModel() {
        return this.mProducesDataModel;
    }

    @Override
    public void setProducesDataModel(String dataModel) {
        this.mProducesDataModel = dataModel;
    }

    @Override
    public boolean isAlwaysAddJsonRootElement() {
        return this.mAlwaysAddJsonRootElement;
    }

    @Override
    public void setAlwaysAddJsonRootElement(boolean value) {
        this.mAlwaysAddJsonRootElement = value;
    }
}
