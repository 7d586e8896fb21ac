/*
 * Shows a structured field without decoded content as one hex dump of its raw bytes, joined from
 * all structured fields of the leaf node. The parsed object only carries the type ID. An AFP error
 * while reading the data is logged, and no hex row is added.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldUtil;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;

public class UnknownParsedSFAdapter extends AbstractParsedSFAdapter<UnknownParsedSF>
{
	private final AFPLeafNode mAFPLeafNode;

	public UnknownParsedSFAdapter(AFPLeafNode afpLeafNode)
	{
		// A null leaf node gives type ID 0 instead of failing during construction.
		super(new UnknownParsedSF(afpLeafNode == null ? 0 : afpLeafNode.getTypeID()));
		mAFPLeafNode = afpLeafNode;
	}

	@Override
	public void createProperties()
	{
		try
		{
			// The data parts of all the node's structured fields are joined into one array so the
			// dump shows a single continuous payload.
			byte[] data = StructuredFieldUtil.joinData(getLeafNode(mAFPLeafNode).getStructuredFields());
			mBuilder.add(new HexDumpLeafProperty("sfContent.data", new ByteArrayFormatter(data)));
		}
		catch (AFPException e)
		{
			AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
		}
	}

}
