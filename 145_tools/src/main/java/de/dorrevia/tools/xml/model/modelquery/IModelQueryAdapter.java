/*
 * Node adapter interface through which a DOM node exposes its schema query.
 */
package de.dorrevia.tools.xml.model.modelquery;

import org.eclipse.wst.sse.core.internal.provisional.INodeAdapter;

public interface IModelQueryAdapter extends INodeAdapter
{
	IXMLSchemaQuery getModelQuery();
}
