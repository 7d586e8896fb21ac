package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;

import java.io.IOException;

/**
 * Builds up an AFP DOM {@link AFPObjectNode object node tree} or subtree from a data stream.
 */
public class BuildDOMSFHandler extends ObjectSFHandler {

	public static final int FLAG_DO_NOT_ADD_ROOT_LAYER = 0;
	public static final int FLAG_ADD_ROOT_LAYER = 1;

	protected AFPObjectNode mNode;

	/**
	 * Construct a DOM SF handler object.
	 * 
	 * @param node The node where the processed structured fields shall be added
	 * @param flags Use bitwise flags from FLAG_... to set the appropriate flags
	 */
	public BuildDOMSFHandler(AFPObjectNode node, int flags) {
		mNode = node;
		// Only the FLAG_ADD_ROOT_LAYER bit is checked. When it is set, the inherited flag marks
		// the initial begin as already entered.
		mInitialBeginAlreadyEntered = (flags & FLAG_ADD_ROOT_LAYER) != 0;
	}

	@Override
	protected void onInitialBegin(int typeID, AFPProcessor processor) throws IOException {
		// All segments of the begin are kept together in one leaf.
		AFPLeafNode beginNode = new AFPLeafNode(processor.getTripletContext(), processor.getSegmentedDataAsList());
		mNode.setBegin(beginNode);
	}

	@Override
	protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
		AFPObjectNode child = new AFPObjectNode(processor.getTripletContext());
		// The child is attached before its content is read, and the nested handler fills it
		// recursively.
		mNode.addLast(child);
		processor.processObject(new BuildDOMSFHandler(child, FLAG_DO_NOT_ADD_ROOT_LAYER));
	}

	@Override
	protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
		// Segmented data becomes a single leaf holding all of its fields.
		AFPLeafNode node = new AFPLeafNode(processor.getTripletContext(), processor.getSegmentedDataAsList());
		mNode.addLast(node);
	}

}
