/*
 * Describes a DOM-based mapping resource that also carries compiled XSLT Templates, its parameter
 * names, the data model it produces and a flag for always adding a JSON root element, each with a
 * setter.
 */
package de.dorrevia.mtext.resource;

import java.util.Iterator;

import javax.xml.transform.Templates;

public interface IMappingResource extends IDOMResource {
    Templates getTemplates();

    void setTemplates(final Templates templates);

    Iterator<String> getParameterNames();

    void setParameterNames(final Iterator<String> paramNames);

    String getProducesDataModel();

    void setProducesDataModel(final String producesDataModel);

	boolean isAlwaysAddJsonRootElement();

	void setAlwaysAddJsonRootElement(final boolean val);
}
