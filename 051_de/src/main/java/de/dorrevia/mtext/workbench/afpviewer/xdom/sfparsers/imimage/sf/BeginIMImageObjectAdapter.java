/*
 * Turns a begin IM image structured field into two named leaf properties. The constructor parses
 * the leaf node through a newly built accessor. createProperties reads mName and
 * mReplaceFirstGIDNameCharset from the inherited mParsedSF and formats both with ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.imimage.sf.BeginIMImageObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginIMImageObjectAdapter extends AbstractParsedSFAdapter<BeginIMImageObject> {

	public BeginIMImageObjectAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
	}

	private static BeginIMImageObject getParser(AFPLeafNode leafNode) throws IOException {
		return new BeginIMImageObject(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties() {
		// Each key is the parser's fully qualified class name plus a hand-written suffix, e.g.
		// de.dorrevia.mtext.afpbox.imimage.sf.BeginIMImageObject.mName, so renaming the field does
		// not update this string.
		addProperty(new LeafProperty(BeginIMImageObject.class.getName() + ".mName",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mName)));
		addProperty(new LeafProperty(BeginIMImageObject.class.getName() + ".mReplaceFirstGIDNameCharset",
				new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
	}	
}
