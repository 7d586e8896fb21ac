/*
 * Turns a begin font structured field into viewer properties. The leaf node is parsed into a
 * BeginFont during construction, and createProperties later lists its name and
 * replace-first-GID-name charset, both formatted with ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.BeginFont;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginFontAdapter extends AbstractParsedSFAdapter<BeginFont>
{
	public BeginFontAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * This method is static because it is evaluated as the argument to super, before the instance
	 * exists. Read or parse errors surface as IOException.
	 */
	private static BeginFont getParser(AFPLeafNode leafNode) throws IOException
	{
		return new BeginFont(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// Each key is the BeginFont class name followed by the field name, for example
		// ...foca.sf.BeginFont.mName.
		addProperty(new LeafProperty(BeginFont.class.getName()+".mName",new ObjectFormatter(mParsedSF.mName)));
		addProperty(new LeafProperty(BeginFont.class.getName()+".mReplaceFirstGIDNameCharset",new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
	}
}
