package de.dorrevia.mtext.tonic.format.action;

import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

import java.util.Stack;

/**
 * Helper class which is capable of changing the current language of a formatter via a delayed action.
 */
public class SetLanguageAction implements DelayedAction {

	private final ScriptableLanguage mLanguage;
	private final boolean mSet;

	/**
	 * @param language the language to set or reset.
	 * @param set if the language is to be set or reset.
	 */
	public SetLanguageAction(ScriptableLanguage language, boolean set) {
		mLanguage = language;
		mSet = set;
	}

	@Override
	public void run(TonicFormatter targetFormatter, BreakContainerOptions breakContainerOptions, Stack<DelayedAction> actionStack)
			throws DOMVisitorException {
		// A null language makes the action a no-op in both modes.
		if (mLanguage!=null) {
			// A set action pushes the language and a reset action pops it. Each set action
			// therefore needs a matching reset action to keep the language stack balanced.
			if (mSet) {
				mLanguage.pushLanguage();
			}
			else {
				mLanguage.popLanguage();
			}
		}
	}

    @Override
    public Element getTargetElement() {
        // using null here as we have no real container only a ScriptableLanguage object
        return null;
    }
}
