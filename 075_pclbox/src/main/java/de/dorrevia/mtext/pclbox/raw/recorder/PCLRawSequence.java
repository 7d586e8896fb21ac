package de.dorrevia.mtext.pclbox.raw.recorder;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;

import java.io.IOException;
import java.util.List;

/**
 * Class that represents a PCL raw sequence.
 */
public class PCLRawSequence {

	public List<PCLRawItem> mItems;

	public PCLRawSequence(List<PCLRawItem> items) {
		mItems = items;
	}

	/**
	 * Applies all items in this sequence to the passed output handler.
	 *
	 * @param handler The handler to which all recorded instructions are applied
	 */
	public void play(PCLRawHandler handler) throws IOException {
		// A new context per play keeps recorded states separate between plays, so a sequence can
		// be played more than once.
		PCLRawItem.PCLRawItemContext context = new PCLRawItem.PCLRawItemContext();
		for (PCLRawItem item : mItems) {
			item.run(handler, context);
		}
	}

}
