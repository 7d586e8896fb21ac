/*
 * Popup menu that tidies itself each time it opens. Submenus with no visible items are hidden,
 * then any separator that follows another visible separator, and finally a separator at either
 * end. Instances of SwingNamedSeparator count as separators here. When the menu closes, every
 * separator is made visible again, so the next opening starts from the full set.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

public class SwingPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 5701713793956657802L;

	public SwingPopupMenu() {
		super();
	}

	public SwingPopupMenu(String label) {
		super(label);
	}

	@Override
	protected void firePopupMenuWillBecomeInvisible() {
		super.firePopupMenuWillBecomeInvisible();

		Component[] comp = getComponents();
		for (int i = 0; i < comp.length; i++) {
			if (comp[i] instanceof Separator) {
				if (!comp[i].isVisible()) {
					comp[i].setVisible(true);
				}
			}

		}
	}

	/**
	 * Counts visible direct children only; entries nested deeper are not checked.
	 */
	private int getVisibleComponentsCount(JPopupMenu popupMenu) {
		Component[] components = popupMenu.getComponents();
		int visibleCount = 0;
		for (int i = 0; i < components.length; i++) {
			Component component = components[i];
			if (component.isVisible()) {
				visibleCount++;
			}
		}
		return visibleCount;
	}

	@Override
	protected void firePopupMenuWillBecomeVisible() {
		super.firePopupMenuWillBecomeVisible();

		Component[] comp = getComponents();
		for (int i = 0; i < comp.length; i++) {
			Component component = comp[i];
			// SwingMenu entries are checked again on every opening, so a submenu reappears once
			// its popup has a visible item again.
			if (component instanceof SwingMenu) {
				JPopupMenu popup = ((SwingMenu) component).getPopupMenu();
				if (getVisibleComponentsCount(popup) > 0) {
					component.setVisible(true);
				} else {
					component.setVisible(false);
				}
			}
		}

		// Hide separators if two separators are following each other
		ArrayList toRemoveList = new ArrayList(comp.length);
		// Hidden items are skipped and do not reset activeSep, so separators divided only by
		// hidden items also collapse. Example: Sep, A, Sep, hidden B, Sep, C, Sep hides the fifth
		// entry here and the first and last entries below, leaving A, Sep, C.
		boolean activeSep = false;
		for (int i = 0; i < comp.length; i++) {
			if (comp[i].isVisible()) {
				if (comp[i] instanceof Separator) {
					if (activeSep) {
						toRemoveList.add(comp[i]);
					}

					activeSep = true;
				} else {
					activeSep = false;
				}
			}
		}

		for (int i = 0; i < toRemoveList.size(); i++) {
			((Component) toRemoveList.get(i)).setVisible(false);
		}

		// Hide separators at the beginning and the end
		toRemoveList.clear();
		comp = getComponents();
		if (comp.length > 0) {
			int first = 0;
			// first stops at the last index at most, so comp[first] stays a valid index even when
			// every item is hidden.
			while (first < comp.length - 1 && !comp[first].isVisible()) {
				first++;
			}
			int last = comp.length - 1;
			while (last > first && !comp[last].isVisible()) {
				last--;
			}
			if (comp[first] instanceof Separator) {
				toRemoveList.add(comp[first]);
			}
			// The index check keeps a single separator from being added twice.
			if (last > first && comp[last] instanceof Separator) {
				toRemoveList.add(comp[last]);
			}
		}

		for (int i = 0; i < toRemoveList.size(); i++) {
			((Component) toRemoveList.get(i)).setVisible(false);
		}
	}

}
