/*
 * Shows a parsed begin code page field as two properties, its name and its replace-first-GID-name
 * charset value. The constructor parses the leaf node through an accessor built by
 * StructuredFieldAccessorFactory, and createProperties reads the stored BeginCodePage.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.BeginCodePage;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginCodePageAdapter extends AbstractParsedSFAdapter<BeginCodePage>
{
	public BeginCodePageAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * The parse runs in a static helper because it must finish before super receives its result.
	 * I/O failures propagate as IOException.
	 */
	private static BeginCodePage getParser(AFPLeafNode leafNode) throws IOException
	{
		return new BeginCodePage(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// Keys take the form of the BeginCodePage class name plus the field name, for example
		// ...foca.sf.BeginCodePage.mName.
		addProperty(new LeafProperty(BeginCodePage.class.getName()+".mName",new ObjectFormatter(mParsedSF.mName)));
		addProperty(new LeafProperty(BeginCodePage.class.getName()+".mReplaceFirstGIDNameCharset",new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
	}
}
