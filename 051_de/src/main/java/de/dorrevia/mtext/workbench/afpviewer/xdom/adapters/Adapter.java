package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;
import de.dorrevia.mtext.workbench.afpviewer.xdom.propertysource.RootPropertySource;

import java.io.IOException;

import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

public abstract class Adapter implements IPropertySourceProvider {

	/**
	 * This method returns an {@link AFPLeafNode} from the specified afpNode parameter.
	 * If the argument is not an AFPLeafNode, then it tries to retrieve it.
	 * 
	 * @param afpNode
	 *          the {@link AFPNode} from which to retrieve the {@link AFPLeafNode} from
	 * @return
	 *         The {@link AFPLeafNode} or <code>null</code> if it wasn't found
	 * @see AFPObjectNode#getBegin()
	 */
	public static AFPLeafNode getLeafNode(AFPNode afpNode) {
		// A null argument matches neither instanceof test and yields null.
		if (afpNode instanceof AFPLeafNode) {
			return (AFPLeafNode) afpNode;
		} else if (afpNode instanceof AFPObjectNode) {
			AFPObjectNode afpObjectNode = (AFPObjectNode)afpNode;
			// An object node with no begin node yields null, as does any other node type.
			AFPLeafNode begin = afpObjectNode.getBegin();
			if (begin != null)
				return begin;
		}
		return null;
	}



	/**
	 * caller only names the class the error is logged under. A failed read is logged and returns
	 * null.
	 */
	public static ParsedTripletInfo getParsedTripletInfo(AFPNode afpNode, @SuppressWarnings("rawtypes") Class caller) {
		try {
			AFPLeafNode leafNode = getLeafNode(afpNode);
			if (leafNode == null)
				return null;
			return SFTripletUtil.readAndParse(leafNode.accessor());
		} catch (IOException ex) {
			AFPViewerPlugin.logError(caller, ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Returns a {@link RootPropertySource} for a {@link Property}, otherwise <code>null</code>.
	 */
	public IPropertySource getPropertySource(Object object) {
		// Objects that are not a Property get no property source.
		if (!(object instanceof Property)) {
			return null;
		}
		return new RootPropertySource((Property) object);
	}
	
	/**
	 * Formats the item count to a common string representation.
	 * <P>
	 * The format is: <code>%count item(s)</code>.
	 * @param count the item count
	 * @return the formatted string.
	 */
	public static String formatSize(int count) {
		// Only a count of exactly 1 uses the singular key, so 0 and negative counts are plural.
		return String.format("%d %s", count, Messages.getXDomCustomString(count == 1 ? "item.singular" : "item.plural"));
	}

}
