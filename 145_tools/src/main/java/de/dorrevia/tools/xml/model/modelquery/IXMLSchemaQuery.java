/*
 * Declares the lookups that map nodes, given either as live DOM nodes or as content-model CMNode
 * declarations, to node info, declarations, labels, icons and tooltips, and that list what an
 * element may contain. It also hands out images by name, the caption and the reader collections
 * for creation templates, toolbar and popup menu entries and filter scopes. Implementations have a
 * disposed state that callers can check through isDisposed.
 */
package de.dorrevia.tools.xml.model.modelquery;

import de.dorrevia.tools.util.ElementValuesReaderCollection;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPageSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.config.ui.util.CreationTemplateElementReader;
import de.dorrevia.tools.xml.config.ui.util.FilterScopeReader;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.INodeInfo;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This interface is used to access XML Schema information from a DOM model.
 */
public interface IXMLSchemaQuery
{
	/**
	 * Flag value 1, kept distinct from AVAILABLE_ELEMENTS (2).
	 */
	public static final int AVAILABLE_ATTRIBUTES = 1;

	public static final int AVAILABLE_ELEMENTS = 2;

	boolean isDisposed();

	INodeInfo getNodeInfo( Node aNode );

	INodeGuiInfo getNodeGuiInfo( Node aNode );

	INodeGuiInfo getNodeGuiInfo( CMNode aCMNode );

	INodeDeclaration getNodeDeclaration( CMNode aCMNode );

	INodeDeclaration getNodeDeclaration( Node aNode );

	Image getNodeIcon( Node aNode );

	ImageDescriptor getNodeIconDescriptor( CMNode aCMNode );

	String getNodeLabel( Node aNode );

	String getNodeLabel( CMNode aCMNode );

	String getNodeStaticLabel( Node aNode );

	String getNodeToolTipText( Node aNode );

	ModelQuery getModelQuery();

	/**
	 * Works on the element's content-model side, so the result is CMNode declarations rather than
	 * DOM nodes.
	 */
	CMNode[] getSubTreeCMNodes( Element aElement );

	INodeEditorPageSettings getAvailableContentsForElement( Element aElement );

	/**
	 * Updates the nodes held by the given declaration-keyed value providers against the element,
	 * and so returns nothing.
	 */
	void updateNodeValueProviderNodes( Element aElement, Map<INodeDeclaration, NodeValueProvider> aNodeValueProviders );

	String getCaption();

	Image getImage( String aImageName );

	ImageDescriptor getImageDescriptor( String aImageName );

	ElementValuesReaderCollection<CreationTemplateElementReader> getCreationTemplateElementReaders();

	List<CreationTemplateElementReader> getCreationToolbarElementReaders();

	List<CreationTemplateElementReader> getCreationPopupMenuElementReaders();

	List<FilterScopeReader> getFilterScopeReaders();

	/**
	 * Once called, isDisposed is the state callers can check.
	 */
	void dispose();
}
