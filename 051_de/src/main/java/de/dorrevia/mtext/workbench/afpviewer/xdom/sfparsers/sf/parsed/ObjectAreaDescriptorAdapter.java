/*
 * Parses an object area descriptor from a leaf node and passes it to the superclass, but adds no
 * properties of its own.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class ObjectAreaDescriptorAdapter extends AbstractParsedSFAdapter<ObjectAreaDescriptor>
{
	public ObjectAreaDescriptorAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	private static ObjectAreaDescriptor getParser(AFPLeafNode leafNode) throws IOException
	{
		return new ObjectAreaDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Empty body, so no property of this field is shown, although parsing in the constructor still
	 * runs and can still fail with an IOException.
	 */
	@Override
	public void createProperties()
	{
	}
}
