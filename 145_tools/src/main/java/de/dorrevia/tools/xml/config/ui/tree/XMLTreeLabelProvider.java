/*
 * Produces the text, icon, font and styled text for the XML tree, each method first unwrapping a
 * DOM node from a raw node or a TreeViewerItem. Labels come from the node's GUI info, images from
 * a configuration extension or the schema query, and the bold font from the filtered tree's active
 * filter. Reference items get the same text in dark gray. Listener calls are ignored, so the
 * provider itself never tells the viewer that labels changed.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.dialogs.PatternFilterEx;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtension;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * LabelProvider of XMLTreeViewer.
 */
public class XMLTreeLabelProvider implements ILabelProvider, IFontProvider,
		DelegatingStyledCellLabelProvider.IStyledLabelProvider {
	/**
	 * The empty image.
	 */
	protected static final Image EMPTY_IMAGE = XMLConfigUIPlugin.getImage("icons/empty_16x16.gif"); //$NON-NLS-1$

	/**
	 * Decides bold fonts through its filter; when null, getFont returns null.
	 */
	private XMLFilteredTree mFilteredTree;

	/**
	 * @param filteredTree the tree whose filter text decides about bold labels
	 */
	public XMLTreeLabelProvider(XMLFilteredTree filteredTree) {
		super();
		mFilteredTree = filteredTree;
	}

	/**
	 * @see ILabelProvider#getText(Object)
	 */
	public String getText(Object object) {
		// Nodes of other types, and objects that are neither nodes nor items, get an empty label.
		String result = ""; //$NON-NLS-1$
		Node node;
		if(object instanceof Node) node = (Node) object;
		else if(object instanceof TreeViewerItem) node = ((TreeViewerItem) object).getNode();
		else return result;
		
		final short nodeType = node.getNodeType();
		switch(nodeType) {
			case Node.ATTRIBUTE_NODE :
			case Node.ELEMENT_NODE :
				result = getNodeLabel(node);
				// getNodeLabel returns "" rather than null when GUI info is missing, so the node
				// name is used only when the GUI info yields a null label.
				if(result == null) result = node.getNodeName();
				break;

			default :
				break;
		}
		if(result == null) result = ""; //$NON-NLS-1$
		return result;
	}

	/**
	 * @see ILabelProvider#getImage(Object)
	 */
	public Image getImage(Object object) {
		// Non-elements, missing nodes and elements without any icon all get the empty image.
		Image result = EMPTY_IMAGE;
		Node node;
		if(object instanceof Node) node = (Node) object;
		else if(object instanceof TreeViewerItem) node = ((TreeViewerItem) object).getNode();
		else return result;
		if(node == null) return result;

		final short nodeType = node.getNodeType();
		switch(nodeType) {
			case Node.ELEMENT_NODE :
				Image image = null;
				final Element element = (Element) node;
				final XMLConfigurationExtension xmlConfigurationExtension = XMLEditorUtils.findXMLConfigurationExtension(element);
				// An extension icon takes precedence over the schema's node icon.
				if (xmlConfigurationExtension != null) image = xmlConfigurationExtension.getIcon();
				if (image == null) {
					final IXMLSchemaQuery modelQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
					image = modelQuery.getNodeIcon(node);
				}
				if(image != null) result = image;
				break;

			default :
				break;
		}
		return result;
	}

	/**
	 * @see IFontProvider#getFont(Object)
	 */
	public Font getFont(Object element) {
		Font font = getBoldFont(element, mFilteredTree);
		return font;
	}

	/**
	 * @see IBaseLabelProvider#addListener(ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
		return;
	}

	/**
	 * @see IBaseLabelProvider#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see IBaseLabelProvider#removeListener(ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
		return;
	}

	/**
	 * @see IBaseLabelProvider#isLabelProperty(Object, String)
	 */
	public boolean isLabelProperty(Object object, String property) {
		// False means no property change calls for refreshing a label.
		return false;
	}

	private String getNodeLabel(final Node aNode) {
		INodeGuiInfo guiInfo = XMLSchemaQueryUtil.getGUIInfo(aNode);
		if (guiInfo == null) return ""; //$NON-NLS-1$
		String result = null;
		// A default GUI info is asked for its default label first, with the owner element's name
		// for an attribute and null for an element; an empty result falls back to getLabel.
		if (guiInfo.isDefault()) {
			String owner = null;
			if(aNode instanceof Attr attr) {
		    final Element ownerElement = attr.getOwnerElement();
				owner = ownerElement.getNodeName();
			}
			result = guiInfo.getDefaultLabel(owner);
		}
		if (StringUtilities.isEmpty(result)) result = guiInfo.getLabel(aNode);
		return result;
	} // getNodeLabel
	
	/**
	 * @param element
	 * @param filteredTree
	 * @return the bold dialog font if element matches the active filter, null otherwise
	 */
	public static Font getBoldFont(Object element, XMLFilteredTree filteredTree) {
		if(filteredTree != null) {
			final String filterText = filteredTree.getFilterString();
			final PatternFilterEx filter = filteredTree.getPatternFilter();
			// Without filter text nothing is bold.
			if(filterText == null) return null;

			final String initialText = filteredTree.getInitialText();
			// Bold applies only while real filter text is entered, meaning neither empty nor the
			// initial hint text, and the element itself matches the pattern as a leaf.
			if(!("".equals(filterText)) && !initialText.equals(filterText)) { //$NON-NLS-1$
				if(filter.isLeafMatch(filteredTree.getViewer(),element) == true) {
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
				}
			}
		}
		return null;
	}

	@Override
	public StyledString getStyledText(Object element) {
		// Reference items use the system dark gray foreground; all other items get unstyled text.
		if(element instanceof RefNodeTreeViewerItem == true) {
			StyledString styledString = new StyledString(getText(element),new StyledString.Styler() {
				
				@Override
				public void applyStyles(TextStyle textStyle) {
					textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
				}
			});
			
			return styledString;
		}

		return new StyledString(getText(element));
	}	
} // class XMLTreeLabelProvider
