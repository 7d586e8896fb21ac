package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

import java.util.List;

public class Toolbar extends UIElementContainer<Action> {
	private boolean mHasRightAlignSeparator;

	private PropertyChangeListener mPropertyChangeListener;

	public Toolbar(UIElementContainer parent) {
		this(parent, null);
	}

	public Toolbar(UIElementContainer parent, String title) {
		super(parent);
		setProperty(TITLE, title);
	}

	public Toolbar(List<Action> actions,
			Boolean optional,
			String name) {
		super(actions, optional, name);
	}

	@Override
	public String getLocalizationKey() {
		return getName();
	}

	/**
	 * Created once on first use and shared by every registered action. Only VISIBLE changes cause
	 * a recompute.
	 */
	private PropertyChangeListener getPropertyChangeListener() {
		if (mPropertyChangeListener == null) {
			mPropertyChangeListener = new PropertyChangeListener() {
				@Override
				public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue) {
					if (UIElement.VISIBLE.equals(property)) {
						recomputeSeparatorVisibility();
					}
				}
			};
		}
		return mPropertyChangeListener;
	}

	/**
	 * Rechnet die Sichtbarkeit der rechtsbuendigen Trenner neu aus, in Abhaengigkeit davon, ob dahinter
	 * noch Aktionen sichtbar sind oder nicht.
	 */
	private void recomputeSeparatorVisibility() {
		// Each right-aligned separator is visible only if a visible non-separator action follows
		// it before the next such separator. For example, with A, sep1, B (hidden), sep2, C, sep1
		// becomes hidden and sep2 visible.
		Action lastSep = null;
		boolean visible = false;
		for (Action a : this) {
			if (isRightAlignedSeparator(a)) {
				if (lastSep != null) {
					lastSep.setProperty(UIElement.VISIBLE, visible);
				}
				lastSep = a;
				visible = false;
			} else if (a.isVisible()) {
				visible = true;
			}
		}
		if (lastSep != null) {
			lastSep.setProperty(UIElement.VISIBLE, visible);
		}
	}

	@Override
	public void add(Action item) {
		super.add(item);
		// Items added before the first right-aligned separator get no listener, and neither does
		// that separator. Only items added after it are watched and trigger a recompute.
		if (mHasRightAlignSeparator) {
			// Listener nur bei Bedarf registrieren!
			item.addPropertyChangeListener(getPropertyChangeListener());
			recomputeSeparatorVisibility();
		}
		if (isRightAlignedSeparator(item)) {
			// The flag is set after the check above, so it takes effect from the next item added.
			mHasRightAlignSeparator = true;
		}
	}

	/**
	 * Prueft ob diese Aktion der Trenner ist, der die darauf folgenden Aktionen der Toolbar nach Rechts verschiebt.
	 * 
	 * @param action
	 *               Aktion
	 */
	protected boolean isRightAlignedSeparator(Action action) {
		// Both must hold: the SEPARATOR role and a PARAMETER equal to Align.RIGHT.
		if (AbstractAction.Role.SEPARATOR.equals(action.getRole())
				&& Align.RIGHT.equals(action.getProperty(Action.PARAMETER))) {
			return true;
		}
		return false;
	}

	public boolean providesCustomLayout() {
		for (Action a : this) {
			AbstractAction.Role role = a.getRole();
			if (role == AbstractAction.Role.BORDER_EDITOR || role == AbstractAction.Role.TABLE_HEADER_MENU) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gibt an, ob der Toolbar mindestens einen Button enthaelt.
	 *
	 * @return Enthaelt Button
	 */
	public boolean hasButtonItem() {
		for (Action action : this) {
			AbstractAction.Role role = action.getRole();
			if (role == AbstractAction.Role.BUTTON || role == AbstractAction.Role.TOGGLE
					|| role == AbstractAction.Role.DROPDOWN_BUTTON) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indiziert eine Sprach-Toolbar
	 *
	 * @return isLanguageToolbar
	 */
	public boolean isLanguageToolbar() {
		for (Action action : this) {
			if (action.getActionCode().equals(ActionCode.CHANGE_LANGUAGE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gibt an, ob die Toolbar rechtsbuendig orientiert sein soll.
	 *
	 * @return isRightAlignedToolbar
	 */
	public boolean isRightAlignedToolbar() {
		// Always false here; subclasses can override it.
		return false;
	}

	@Override
	public List<Action> getChildren() {
		return _getChildren();
	}
}
