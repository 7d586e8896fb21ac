/*
 * Parses a begin coded font field from a leaf node and presents its name and its
 * replace-first-GID-name charset as properties. The constructor stores the parsed BeginCodedFont
 * in the base adapter, and createProperties formats both fields with ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.BeginCodedFont;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginCodedFontAdapter extends AbstractParsedSFAdapter<BeginCodedFont>
{
	public BeginCodedFontAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * The helper is static so it can run inside the super(...) call, which must come first in the
	 * constructor. Any IOException during accessor building or parsing stops construction.
	 */
	private static BeginCodedFont getParser(AFPLeafNode leafNode) throws IOException
	{
		return new BeginCodedFont(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// The keys combine the BeginCodedFont class name with the field name, so they stay
		// distinct from the identical field names in BeginFont and BeginCodePage.
		addProperty(new LeafProperty(BeginCodedFont.class.getName()+".mName",new ObjectFormatter(mParsedSF.mName)));
		addProperty(new LeafProperty(BeginCodedFont.class.getName()+".mReplaceFirstGIDNameCharset",new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
	}
}
