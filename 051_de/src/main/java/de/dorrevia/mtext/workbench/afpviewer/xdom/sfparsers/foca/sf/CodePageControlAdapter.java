/*
 * Presents a parsed code page control field as viewer properties and supplies its own tree label.
 * The constructor parses the leaf node into a CodePageControl held by the base adapter.
 * createProperties lists the default character GID, use flags, space code point, code page flags,
 * default Unicode value and repeating group length. getLabel passes the same parsed object to
 * CodePageControlLabelFactory.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.CodePageControlLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

public class CodePageControlAdapter extends AbstractParsedSFAdapter<CodePageControl>
{
	public CodePageControlAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * The parse is done in a static helper because super must receive the parsed field before any
	 * instance code runs. An IOException from the accessor or the parser aborts construction.
	 */
	private static CodePageControl getParser(AFPLeafNode leafNode) throws IOException
	{
		return new CodePageControl(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// The default GID and the default Unicode scalar value use ObjectFormatter, while the flag
		// and code point fields use PrimitiveTypeFormatter.
		addProperty(new LeafProperty(CodePageControl.class.getName()+".mDefaultGraphicCharacterGID",
			new ObjectFormatter(mParsedSF.mDefaultGraphicCharacterGID)));
		addProperty(new LeafProperty(CodePageControl.class.getName()+".mDefaultCharacterUseFlags",
			new PrimitiveTypeFormatter(mParsedSF.mDefaultCharacterUseFlags)));
		// The repeating group length is formatted as an enum rather than as a number, so it
		// appears under its enumerated name.
		addProperty(new LeafProperty(CodePageControl.class.getName()+".mCPIRepeatingGroupLength",
				new EnumFormatter(mParsedSF.mCPIRepeatingGroupLength)));
		addProperty(new LeafProperty(CodePageControl.class.getName()+".mSpaceCharacterCodePoint",
			new PrimitiveTypeFormatter(mParsedSF.mSpaceCharacterCodePoint)));
		addProperty(new LeafProperty(CodePageControl.class.getName()+".mCodePageUseFlags",
			new PrimitiveTypeFormatter(mParsedSF.mCodePageUseFlags)));
		addProperty(new LeafProperty(CodePageControl.class.getName()+".mDefaultUnicodeScalarValue",
			new ObjectFormatter(mParsedSF.mDefaultUnicodeScalarValue)));
	}

	/**
	 * This overrides the inherited label. It builds the label from the parsed field together with
	 * the node and page resolver it is given, so it relies on the constructor having already
	 * parsed mParsedSF.
	 */
	@Override
	public StyledString getLabel(LabelBuilder labelBuilder, AFPNode afpNode, PageNumberResolver pageNumberResolver)
	{
		return new CodePageControlLabelFactory().build(labelBuilder,mParsedSF,afpNode,pageNumberResolver);
	}
}
