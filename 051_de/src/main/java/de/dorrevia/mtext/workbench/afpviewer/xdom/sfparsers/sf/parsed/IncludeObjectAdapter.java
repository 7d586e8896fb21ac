package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.IncludeObjectLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

/**
 * The IncludeObjectAdapter is used to decode a Include Object SF.
 */
public class IncludeObjectAdapter extends AbstractParsedSFAdapter<IncludeObject> {
	/**
	 * Create a new IncludeObjectAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public IncludeObjectAdapter(AFPLeafNode leafNode) throws IOException {
		// getParser is static because it runs as the super() argument, before this adapter exists.
		// If parsing throws IOException, no adapter is created.
		super(IncludeObjectAdapter.getParser(leafNode));
	}

	/**
	 * Return the parser instance corresponding to the leaf node
	 *
	 * @param leafNode the leaf node to extract the parser for
	 *
	 * @return the parser corresponding to the leaf node
	 *
	 * @throws IOException if the parser could not be created
	 */
	private static IncludeObject getParser(AFPLeafNode leafNode) throws IOException {
		// A new accessor factory is made on every call. The IncludeObject parser reads only the
		// accessor built from this leaf node.
		return new IncludeObject(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the include object SF.
	 */
	@Override
	public void createProperties() {
		// Every key is the parser's fully qualified class name plus the field name, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject.mObjectName". Renaming or moving
		// IncludeObject changes all eight keys.
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mObjectName",
				                     new ObjectFormatter(mParsedSF.mObjectName)                      ));
		// mObjectType alone goes through EnumFormatter; every other field here uses
		// ObjectFormatter.
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mObjectType",
				                     new EnumFormatter(mParsedSF.mObjectType)                        ));
		// The offsets and rotations are added as separate X and Y properties, each pair with
		// matching key suffixes.
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mObjectAreaOffsetX",
				                     new ObjectFormatter(mParsedSF.mObjectAreaOffsetX)               ));
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mObjectAreaOffsetY",
				                     new ObjectFormatter(mParsedSF.mObjectAreaOffsetY)               ));
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mObjectAreaRotationX",
				                     new ObjectFormatter(mParsedSF.mObjectAreaRotationX)             ));
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mObjectAreaRotationY",
				                     new ObjectFormatter(mParsedSF.mObjectAreaRotationY)             ));
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mContentOffsetX",
				                     new ObjectFormatter(mParsedSF.mContentOffsetX)                  ));
		addProperty(new LeafProperty(IncludeObject.class.getName() + ".mContentOffsetY",
				                     new ObjectFormatter(mParsedSF.mContentOffsetY)                  ));
	}

	/**
	 * Return the label for this Include Object SF
	 *
	 * @return the label
	 */
	@Override
	public StyledString getLabel(LabelBuilder builder, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// A new IncludeObjectLabelFactory is built on each call. It gets the parsed field plus the
		// node and resolver passed in, so the label depends on them as well as on the parsed data.
		return new IncludeObjectLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
	}
}
