/*
 * Pastes the clipboard's CopyPasteEntry list into one target parent. Each entry's object is
 * cloned, added, offset from where that entry was last pasted, and its bounds are corrected before
 * a change event fires. The entry keeps the new position, so repeated pastes step across the page.
 * After pasting, the editor selects the new objects; undo removes those same objects from their
 * parents.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.editor.CopyPasteEntry;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.utils.BoundsCalculator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.Clipboard;

public class PasteCommand extends Command
{
	/**
	 * Clipboard contents taken at execute; redo reuses this list instead of reading the clipboard
	 * again.
	 */
	private List list;
	/**
	 * Objects created by the latest redo; undo walks this list, and redo clears it first.
	 */
	private List<AbstractDesignerObject> mPastedObjects = new ArrayList<AbstractDesignerObject>();
	AbstractDesignerObject mTargetParent;

	public PasteCommand(AbstractDesignerObject targetParent) {
		super(Messages.getString("PasteCommand.Title"));
		this.mTargetParent = targetParent;
	}

	public void execute() {
		// Expects the clipboard to hold a List of CopyPasteEntry; any other content fails on the
		// casts in redo.
		list = (List) Clipboard.getDefault().getContents();
		redo();
	}


	public void redo() {
		
		this.mPastedObjects.clear();
		Iterator<CopyPasteEntry> it = this.list.iterator();
		while(it.hasNext()) {
			CopyPasteEntry entry = (CopyPasteEntry)it.next();
			// Cloning each time means every paste, including a redo, adds new objects instead of
			// sharing the copied one.
			AbstractDesignerObject model = (AbstractDesignerObject)entry.getNewObject().clone();

			if(this.isPastable(model)) {
				this.mTargetParent.add(model);
				this.mPastedObjects.add(model);
	            // Offsets 10 units right and down from the entry's last paste position, e.g. (40,
	            // 25) becomes (50, 35), and the next paste of that entry goes to (60, 45).
	            Point position = new Point(entry.getLastPastePosition().x + 10, entry.getLastPastePosition().y + 10);

				Rectangle newBounds = new Rectangle(position, new Dimension(model.getBounds().width, model.getBounds().height));
				// The parent was set by add above, so correctBounds can check the bounds against
				// the target parent.
				model.setBounds(BoundsCalculator.correctBounds(model,
						model.getParent(), newBounds), true, true, true);
				entry.setLastPastePosition(position);

				model.fireModelEvent(new PropertyChangeEvent(model));
			} 
		}

		// Selects every object pasted by this run, or an empty list if none were pasted.
		this.mTargetParent.getHandler().getEditor().selectDesignerObjects(this.mPastedObjects);
	}

	public boolean canUndo() {
		return !list.isEmpty();
	}

	public void undo() {
		Iterator<AbstractDesignerObject> it = this.mPastedObjects.iterator();
		while(it.hasNext()) {
			AbstractDesignerObject item = it.next();
			if(this.isPastable(item)) {
			    item.getParent().remove(item);
			}
		}
	}

	/**
	 * Accepts any AbstractDesignerObject and rejects null or any other type.
	 */
	public boolean isPastable(Object node) {
	    if (node instanceof AbstractDesignerObject) {
	    	return true;
	    }
	    return false;
	}
}
