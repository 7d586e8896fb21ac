package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.AbstractOptionList;
import de.dorrevia.mtext.util.options.OptionsListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.RootPaneContainer;

/**
 * Manages the JavaHelp help system in the MText Editor.
 */
class HelpSystem implements IHelpSystemProvider {
	/**
	 * Presentation passed to HelpBroker.enableHelpKey, so F1 help opens in a JavaHelp secondary
	 * window.
	 */
	private static final String JAVAX_HELP_SECONDARY_WINDOW = "javax.help.SecondaryWindow";

	private static final String HELP_SYSTEM_FILENAME_EXT = ".hs";
	private static final String HELP_SYSTEM_FILENAME = "MTextCSEditorHelp";

	/**
	 * Created on first successful getHB call and then shared by every HelpSystem instance.
	 */
	private static HelpBroker mHB = null;

	/**
	 * Help set names whose lookup failed, so later calls return null at once instead of searching
	 * again.
	 */
	private static final HashSet<String> NOT_FOUND = new HashSet<String>();
	
	/**
	 * Returns null if the help set cannot be found or loaded. Only ordinary exceptions are cached
	 * in NOT_FOUND; after an ExceptionInInitializerError the next call tries again.
	 */
	private static HelpSet findHelpSet(String helpHS) {
		if(NOT_FOUND.contains(helpHS)) {
			return null;
		}
		
		// Resolved through the Editor class loader, so the .hs file must be reachable from that
		// loader.
		ClassLoader cl = Editor.class.getClassLoader();
		URL hsURL = null;
		try {
			hsURL = HelpSet.findHelpSet(cl, helpHS);
			return new HelpSet(cl, hsURL);
		} catch(Exception e) {
			NOT_FOUND.add(helpHS);
			Debug.message("Help Set " + helpHS + " not found.", 2);
			return null;
		} catch (ExceptionInInitializerError ex) {
			Debug.reportException("Help set initialization error.", ex.getException());
			return null;
		}
	}

	/**
	 * Builds the broker once and restores the saved window geometry. Returns null while no help
	 * set is available; the options listener is added only together with the new broker.
	 */
	private static HelpBroker getHB() {
		if (mHB == null) {
			String helpHS = HELP_SYSTEM_FILENAME + HELP_SYSTEM_FILENAME_EXT;
			HelpSet hs = findHelpSet(helpHS);
			if (hs == null) {
				return null;
			}

			SwingLocalizator loc = SwingLocalizator.getLocalizator(UIComponentResource.class.getName());

			hs.setTitle(loc.getString("HELP_WINDOW_TITLE"));
			mHB = hs.createHelpBroker();

			// set saved help window parameters
			UI ui = UI.getInstance();
			UIOptions uiOptions = ui.internalGetUIOptions();
			Dimension wndSize = new Dimension(uiOptions.getHelpWindowWidth(), uiOptions.getHelpWindowHeight());
			Point wndPos = new Point(uiOptions.getHelpWindowLeft(), uiOptions.getHelpWindowTop());
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// Saved values are discarded if either size is under 100 pixels or the position lies
			// beyond the current screen size.
			if(wndSize.width < 100 
				|| wndSize.height < 100
				|| wndPos.x > d.width
				|| wndPos.y > d.height) {
				// set default parameters for window
				double w = d.getWidth() / 1.9;
				double h = d.getHeight() / 1.1;
				wndSize = new Dimension(new Dimension((int)w, (int)h));
				// Right-aligned, 10 pixels from the top: on a 1920x1080 screen this gives 1010x981
				// at (910, 10).
				wndPos = new Point(d.width - (int)w, 10);
			}
			mHB.setSize(wndSize);
			mHB.setLocation(wndPos);
			// Copies the broker's current size and position into the options each time they are
			// stored, so the next start restores them.
			uiOptions.addOptionsListener(new OptionsListener() {
				public void afterLoad(AbstractOptionList sender) {
				}

				public void beforeStore(AbstractOptionList sender) {
					UIOptions options = (UIOptions)sender;

					Dimension size = mHB.getSize();
					options.setHelpWindowWidth(size.width);
					options.setHelpWindowHeight(size.height);

					Point pos = mHB.getLocation();
					options.setHelpWindowLeft(pos.x);
					options.setHelpWindowTop(pos.y);
				}
			});
		}

		return mHB;
	}

	/**
	 * Attach the default help system to a component, so that it can be
	 * activated by pressing F1.
	 * 
	 * @param comp
	 *            the comp to attach the help system to
	 * @param id
	 *            the ID of the help topic, which should be shown if F1 is
	 *            pressed in the comp.
	 */
	public void enableHelpKey(Object comp, String id) {
		if(comp instanceof Component) {
			enableHelpKey((Component)comp, id);
		}
	}

	/**
	 * Attach the default help system to a component, so that it can be
	 * activated by pressing F1.
	 * 
	 * @param comp
	 *            the comp to attach the help system to
	 * @param id
	 *            the ID of the help topic, which should be shown if F1 is
	 *            pressed in the comp.
	 */
	public void enableHelpKey(Component comp, String id) {
		if(comp == null) {
			// nothing to attach the help to
			return;
		}
		if (id == null || id.length() == 0) {
			return;
		}

		try {
			HelpBroker hb = getHB();
			if (hb == null) {
				return;
			}

			HelpSet hs = hb.getHelpSet();
			// An unknown ID falls back to the main editor topic, so F1 still opens some help.
			if(!hs.getCombinedMap().isValidID(id,hs)) {
				Debug.message("Invalid help ID. " + id + ". Help for a component could not be activated.", 3);
				id = HelpConstants.EDITOR_WINDOW_MAIN;
				// still invalid, then return
				if(!hs.getCombinedMap().isValidID(id,hs)) {
					return;
				}
			}
	
			hb.enableHelpKey(comp, id, hs, JAVAX_HELP_SECONDARY_WINDOW, null);
		} catch (Exception e) {
			// Exceptions are only logged and do not reach the caller.
			Debug.message(e.getMessage(), 3);
		}
	}

	/**
	 * Shows the default help viewer.
	 * 
	 * @param helpId
	 *            the ID of the help topic to display
	 */
	public void showHelp(String helpId) {
		HelpBroker hb = getHB();
		if (hb == null) {
			return;
		}

		// The viewer opens even for a null or unknown helpId; the current topic is then left
		// unchanged.
		hb.setDisplayed(true);

		if (helpId != null) {
			HelpSet hs = hb.getHelpSet();
			if (hs.getCombinedMap().isValidID(helpId, hs)) {
				hb.setCurrentID(helpId);
			}
		}
	}

	public void enableHelpKey(Locale locale, IControl control, String helpKey) {
		// The native control must be an AWT Component; any other type fails this cast with
		// ClassCastException.
		Component nativeHelpObject = (Component)control.getNativeControl();
		
		// For windows the help key goes on the root pane, so F1 works across the window's content.
		if(nativeHelpObject instanceof RootPaneContainer) {
			nativeHelpObject = ((RootPaneContainer)nativeHelpObject).getRootPane();
		}
		
		enableHelpKey(nativeHelpObject, helpKey);
	}
}
