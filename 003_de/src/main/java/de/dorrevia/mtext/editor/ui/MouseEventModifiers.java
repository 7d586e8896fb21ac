/*
 * Translates an AWT mouse event into a compact bit set of this class's own flags and offers static
 * tests on such a set. getMouseEventModifiers builds the value once from the event, and the isX
 * methods then read it. Button tests compare the whole button field, while key and popup tests
 * check single bits.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class MouseEventModifiers {
	public static final int NO_BUTTON = 0;
	public static final int LEFT_BUTTON = 1;
	public static final int MIDDLE_BUTTON = 2;
	public static final int RIGHT_BUTTON = 4;
	/**
	 * Button bits sum to 7 and key bits to 120; each flag is a distinct power of two, so these
	 * sums equal bitwise ORs.
	 */
	public static final int BUTTON_MASK = LEFT_BUTTON + MIDDLE_BUTTON
			+ RIGHT_BUTTON;
	public static final int KEY_SHIFT = 8;
	public static final int KEY_ALT = 16;
	public static final int KEY_CTRL = 32;
	public static final int KEY_ALT_GRAPH = 64;
	public static final int KEY_MASK = KEY_SHIFT + KEY_CTRL + KEY_ALT
			+ KEY_ALT_GRAPH;
	public static final int POPUP_TRIGGER = 128;
	
	private static final int MOUSE_BUTTONS_MASK =
		  java.awt.event.InputEvent.BUTTON1_DOWN_MASK
		+ java.awt.event.InputEvent.BUTTON2_DOWN_MASK
		+ java.awt.event.InputEvent.BUTTON3_DOWN_MASK;

	private MouseEventModifiers() {
	}
	
	/**
	 * True only when left is the sole button bit: left with Shift (9) passes, but left plus right
	 * (5) fails.
	 */
	public static boolean isLeftButton(int modifiers) {
		if ((modifiers & BUTTON_MASK) == LEFT_BUTTON) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isMiddleButton(int modifiers) {
		if ((modifiers & BUTTON_MASK) == MIDDLE_BUTTON) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isRightButton(int modifiers) {
		if ((modifiers & BUTTON_MASK) == RIGHT_BUTTON) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Key tests ignore every other bit, so Shift with Ctrl (40) passes both isShift and isCtrl.
	 */
	public static boolean isShift(int modifiers) {
		if ((modifiers & KEY_SHIFT) == KEY_SHIFT) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isCtrl(int modifiers) {
		if ((modifiers & KEY_CTRL) == KEY_CTRL) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isAlt(int modifiers) {
		if ((modifiers & KEY_ALT) == KEY_ALT) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isAltGraph(int modifiers) {
		if ((modifiers & KEY_ALT_GRAPH) == KEY_ALT_GRAPH) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isPopupTrigger(int modifiers) {
		if ((modifiers & POPUP_TRIGGER) == POPUP_TRIGGER) {
			return true;
		} else {
			return false;
		}
	}
	
	static int getMouseEventModifiers(MouseEvent e) {
		int result = NO_BUTTON;
		
		// The masked extended modifiers match a case only when exactly one of the three buttons is
		// down; with two or more down, no case matches and no button bit is set.
		switch (e.getModifiersEx() & MOUSE_BUTTONS_MASK) {
		case 0:
			// No extended button flag set: fall back to the old-style modifiers
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) {
				// in this case the BUTTON1_MASK value is set and is interpreted as LEFT_BUTTON 
				result += LEFT_BUTTON;
			} else if (e.getButton() == MouseEvent.BUTTON2) {
				// The legacy BUTTON1 flag is checked before getButton, and BUTTON2 before BUTTON3.
				result += MIDDLE_BUTTON;
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				result += RIGHT_BUTTON;
			}
			break;
		case java.awt.event.InputEvent.BUTTON1_DOWN_MASK:
			result += LEFT_BUTTON;
			break;
		case java.awt.event.InputEvent.BUTTON2_DOWN_MASK:
			result += MIDDLE_BUTTON;
			break;
		case java.awt.event.InputEvent.BUTTON3_DOWN_MASK:
			result += RIGHT_BUTTON;
			break;
		}
		// Keys and the popup trigger are added whatever the button outcome, so a value can hold
		// keys with no button bit.
		if (e.isAltDown()) {
			result += KEY_ALT;
		}
		if (e.isControlDown()) {
			result += KEY_CTRL;
		}
		if (e.isShiftDown()) {
			result += KEY_SHIFT;
		}
		if (e.isAltGraphDown()) {
			result += KEY_ALT_GRAPH;
		}
		if (e.isPopupTrigger()) {
			result += POPUP_TRIGGER;
		}
		return result;
	}
}
