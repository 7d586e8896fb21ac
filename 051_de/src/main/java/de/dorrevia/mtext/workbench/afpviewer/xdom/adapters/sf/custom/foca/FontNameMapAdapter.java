/*
 * Builds the viewer's property tree for a font name map structured field. The constructor parses
 * the map before anything else: getParser takes the parent of the given leaf and collects every
 * sibling leaf with the map's structured field ID. It flattens their structured fields into one
 * list and parses them together with font control data built from the leaf. createProperties then
 * adds a hex dump, both format enums and, when names were parsed, a nested list of GID/name rows.
 * An AFPException while adding properties is logged, and whatever was added before it stays.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.foca;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldUtil;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.FontControlFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafPropertyUntouched;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public final class FontNameMapAdapter extends AbstractParsedSFAdapter<FontNameMap> {
	/**
	 * Placeholder row text used when one of the two parallel arrays is shorter than the other.
	 */
	private static final String UNKNOWN_VALUE = "???";

	/**
	 * Kept so createProperties can reach this node's structured fields for the hex dump. It is
	 * assigned after super because getParser is static and runs before instance fields exist.
	 */
	private AFPLeafNode mAFPLeafNode;
	
	public FontNameMapAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
		this.mAFPLeafNode = leafNode;
	}

	/**
	 * The parse covers all matching siblings under the same parent, not only the given node, so a
	 * map spread over several leaves is parsed as one.
	 */
	private static FontNameMap getParser(AFPLeafNode leafNode) throws IOException {
		// 13872009 is the structured field ID of the font name map
		List<AFPLeafNode> fontNameMapNodes = ContextFactory.NodeFinder.getAllLeafNodesWithID(leafNode.getParent(), 13872009);
		// flatMap keeps node order first, then each node's field order, so the parser sees the
		// fields in that sequence.
		List<StructuredField> structuredFields = fontNameMapNodes.stream().flatMap(node -> node.getStructuredFields().stream()).collect(Collectors.toList());
		return new FontNameMap(structuredFields, new FontControlFactory().build(leafNode));
	}
	
	@Override
	public void createProperties() {
		try {
			// The hex dump shows only the joined data of the leaf returned by getLeafNode for the
			// stored node, while the parsed values come from all sibling fields.
			byte[] data = StructuredFieldUtil.joinData(getLeafNode(mAFPLeafNode).getStructuredFields());
			mBuilder.add(new HexDumpLeafProperty("sfContent.data", new ByteArrayFormatter(data)));

			mBuilder.add(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontNameMap.mCharacterIDFormat", new EnumFormatter(mParsedSF.mCharacterIDFormat)));
			mBuilder.add(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontNameMap.mTechnologyFormat", new EnumFormatter(mParsedSF.mTechnologyFormat)));

			// The character-name list is added only when names were parsed; getNumItems below
			// relies on this to read mCharacterNames.length without its own null check.
			if (mParsedSF.mCharacterNames != null) {
				mBuilder.add(new FontNameMapCharacterNamesAdapter());
			}
		} catch (AFPException e) {
			AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
		}
	}

	/**
	 * A non-static inner class, so it reads the outer adapter's mParsedSF directly instead of
	 * holding its own copy.
	 */
	private class FontNameMapCharacterNamesAdapter extends AdapterWithProperties {
		@Override
		public void createProperties() {
			// Rows pair GIDs and names by index up to the longer array, and the shorter side is
			// padded with "???". Example: three GIDs and two names give a third row of (third GID,
			// "???").
			int maxCharacterCount = getNumItems();
			for (int i = 0; i < maxCharacterCount; i++) {
				String gid = i < mParsedSF.mCharacterGIDs.length ? mParsedSF.mCharacterGIDs[i] : UNKNOWN_VALUE;
				String name = i < mParsedSF.mCharacterNames.length ? mParsedSF.mCharacterNames[i] : UNKNOWN_VALUE;
				mBuilder.add(new LeafPropertyUntouched(gid, name));
			}
		}

		@Override
		public boolean addPropertiesToParent() {
			return false;
		}

		@Override
		public String getPropertyName() {
			return Messages.getXDomCustomString("character.names");
		}

		@Override
		public String getPropertyValue() {
			// The summary value is the row count, so it matches the number of rows
			// createProperties builds.
			return formatSize(getNumItems());
		}

		/**
		 * Returns 0 when no GID array was parsed; otherwise it returns the larger of the two
		 * lengths.
		 */
		private int getNumItems() {
			if (mParsedSF.mCharacterGIDs == null) {
				return 0;
			}
			return Math.max(mParsedSF.mCharacterGIDs.length, mParsedSF.mCharacterNames.length);
		}
	}
}
