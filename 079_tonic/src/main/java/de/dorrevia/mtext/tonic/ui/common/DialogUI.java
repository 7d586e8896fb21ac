/*
 * Describes a dialog as a container of Action children, identified by a code fixed at
 * construction. Flags and texts live in the inherited property store under the public keys defined
 * here. The boolean getters supply defaults when a key was never set. ErrorDialogParameter
 * packages a message with stack-trace lines for error dialogs. Code in the same package can attach
 * an ActionManager.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class describes the UI of a dialog used by the editor.
 * 
 * @param <C>
 *            the enum type used for identifying the dialog.
 */
public class DialogUI<C extends Enum> extends UIElementContainer<Action> {

	private final C mCode;
	/**
	 * Set only through the package-private setActionManager and null until then.
	 */
	private ActionManager mActionManager;

	public DialogUI(C code) {
		mCode = code;
	}

	public DialogUI(List children, boolean optional, String name, Enum code, boolean modal,
			boolean resizable, boolean closable) {
		super(children, optional, name);
		// Unchecked cast: the code is stored as given, and a type mismatch with C shows up only
		// where getCode's result is used as C.
		mCode = (C) code;
		setModal(modal);
		setResizable(resizable);
		setClosable(closable);
	}

	@Attribute(name = "code")
	public Enum getDialogCode() {
		return mCode;
	}

	public C getCode() {
		return mCode;
	}

	@Override
	public List<Action> getChildren() {
		return _getChildren();
	}

	public boolean isModal() {
		Boolean modal = getProperty(MODAL);
		// An unset MODAL key counts as modal. RESIZABLE defaults to false and CLOSABLE to true.
		return modal == null ? true : modal.booleanValue();
	}

	public void setModal(boolean modal) {
		setProperty(MODAL, modal);
	}

	public boolean isResizable() {
		Boolean resizable = getProperty(RESIZABLE);
		return resizable == null ? false : resizable.booleanValue();
	}

	public void setResizable(boolean resizable) {
		setProperty(RESIZABLE, resizable);
	}

	public boolean isClosable() {
		Boolean closable = getProperty(CLOSABLE);
		return closable == null ? true : closable.booleanValue();
	}

	public void setClosable(boolean closable) {
		setProperty(CLOSABLE, closable);
	}

	public static final UIElement.Property<String> MESSAGE = new UIElement.Property<String>(
			"MESSAGE");
	public static final UIElement.Property<String> ICON = new UIElement.Property<String>("ICON");

	public static final UIElement.Property<Object> PARAMETER = new UIElement.Property<Object>(
			"PARAMETER");

	public static final UIElement.Property<Boolean> MODAL = new UIElement.Property<Boolean>("MODAL");
	public static final UIElement.Property<Boolean> RESIZABLE = new UIElement.Property<Boolean>(
			"RESIZABLE");
	public static final UIElement.Property<Boolean> CLOSABLE = new UIElement.Property<Boolean>(
			"CLOSABLE");

	public static final UIElement.Property<String> STATUS = new UIElement.Property<String>("STATUS");

	public Action getAction(Enum code) {
		Iterator<Action> iterator = iterator();
		while (iterator.hasNext()) {
			Action action = iterator.next();
			// Compares codes by identity and returns the first child with the code, or null if
			// none matches.
			if (action.getCode() == code)
				return action;
		}
		return null;
	}

	public static class ErrorDialogParameter {

		private final String mMessage;
		private final String[] mStackTrace;

		public ErrorDialogParameter(String message) {
			this(message, (Throwable) null);
		}

		public ErrorDialogParameter(Throwable e) {
			// Takes the throwable's own message, which may be null; toString then returns an empty
			// string.
			this(e.getMessage(), e);
		}

		public ErrorDialogParameter(String message, Throwable e) {
			mMessage = message;
			if (e != null) {
				ArrayList<String> stackTrace = new ArrayList<String>();
				buildStackTrace(e, false, stackTrace);
				mStackTrace = stackTrace.toArray(new String[stackTrace.size()]);
			} else
				mStackTrace = null;
		}

		public ErrorDialogParameter(String message, Iterable<String> details) {
			mMessage = message;
			// The details are copied into a new array. A null iterable leaves the stack trace
			// null, while an empty one gives an empty array.
			if (details != null) {
				ArrayList<String> stackTrace = new ArrayList<String>();
				for (String s : details)
					stackTrace.add(s);
				mStackTrace = stackTrace.toArray(new String[stackTrace.size()]);
			} else
				mStackTrace = null;
		}

		public String getMessage() {
			return mMessage;
		}

		public String[] getStackTrace() {
			return mStackTrace;
		}

		@Override
		public String toString() {
			return mMessage == null ? "" : mMessage;
		}

		/**
		 * Adds a header line for each throwable, made of "class " and its toString, prefixed with
		 * "Caused by: " for causes. After the header comes one tab-indented "at" line per frame,
		 * and the method then recurses down the cause chain. For example, an exception with two
		 * frames whose cause has one frame yields 1+2+1+1 = 5 lines.
		 */
		private void buildStackTrace(Throwable t, boolean isCause, ArrayList<String> lines) {
			if (t != null) {
				StringBuilder builder = new StringBuilder();
				if (isCause) {
					builder.append("Caused by: ");
				}
				builder.append("class ");
				builder.append(t.toString());
				lines.add(builder.toString());
				StackTraceElement[] elements = t.getStackTrace();
				for (StackTraceElement se : elements) {
					// The same builder is cleared and reused for every frame line.
					builder.setLength(0);
					builder.append("\tat ");
					builder.append(se.toString());
					lines.add(builder.toString());
				}

				Throwable cause = t.getCause();
				if (cause != null) {
					buildStackTrace(cause, true, lines);
				}
			}
		}
	}

	void setActionManager(ActionManager actionManager) {
		mActionManager = actionManager;
	}

	/**
	 * Gets the ActionManager associated to this dialog or null.
	 * 
	 * @return the action manager to handle dialog actions
	 */
	public ActionManager getActionManager() {
		return mActionManager;
	}
}
