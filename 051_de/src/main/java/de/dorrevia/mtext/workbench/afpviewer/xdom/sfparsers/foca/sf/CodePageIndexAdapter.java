/*
 * Shows the repeating groups of a parsed code page index as one nested property. Parsing needs two
 * objects built from the same leaf node: a structured field accessor and an object from
 * CodePageControlFactory.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.CodePageControlFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class CodePageIndexAdapter extends AbstractParsedSFAdapter<CodePageIndex>
{
	public CodePageIndexAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * Both factory builds run before the CodePageIndex constructor, and an IOException from either
	 * one stops construction.
	 */
	private static CodePageIndex getParser(AFPLeafNode leafNode) throws IOException
	{
		return new CodePageIndex(new StructuredFieldAccessorFactory().build(leafNode),
			new CodePageControlFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// The groups are not flattened into leaf properties. The whole list is wrapped in a single
		// SFRepeatingGroupAdapter.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));
	}
}
