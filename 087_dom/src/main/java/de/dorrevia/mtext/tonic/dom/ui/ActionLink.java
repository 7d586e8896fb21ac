/*
 * Guide link that carries an action script, a run-on-close strategy, a toolbar label and an
 * input-area group ID on top of AbstractLink. Each editable property has a setter method that does
 * not write the field itself. Instead it returns an Operation built by
 * setGuideContributionProperty from the old value, the new value and a static PropertySetter, and
 * that PropertySetter is what assigns the private field. create rebuilds the link from its current
 * values with a new child list.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

public class ActionLink extends AbstractLink {
    private Script mScript;
    private ExecutionStrategy mRunOnClose;
    private String mShowInToolbarAs;
    private final String mInputAreaGroupID;
    /**
     * Property key reported by SCRIPT_SETTER; it differs from the serialized attribute name
     * SCRIPT_PROPERTY_NAME used on getScriptObject.
     */
    public static final String SCRIPT_PROPERTY = "ActionLink.Script";

    public ActionLink(String id, Localizable title, String parentId,
                      List<GuideContribution> items, Localizable hint, String inputAreaGroupID,
                      Script scriptObject, Script visibleIfScript, ExecutionStrategy runOnClose,
                      ExecutionStrategy runOnOpen, String showInToolbarAs, Boolean mandatory) {
        super(id, title, parentId, items, hint, visibleIfScript, runOnOpen, mandatory);
        mScript = scriptObject;
        mRunOnClose = runOnClose;
        mShowInToolbarAs = showInToolbarAs;
        mInputAreaGroupID = inputAreaGroupID;
    }

    /**
     * Convenience form taking script text: both script and visibleIf pass through
     * Script.fromString before reaching the main constructor.
     */
    public ActionLink(String id, Localizable title, String parentId,
                      List<GuideContribution> items, Localizable hint, String inputAreaGroupID, String script,
                      String visibleIf, ExecutionStrategy runOnClose, ExecutionStrategy runOnOpen,
                      String showInToolbarAs, Boolean mandatory) {
        this(id, title, parentId, items, hint, inputAreaGroupID, Script
                        .fromString(script), Script.fromString(visibleIf), runOnClose,
                runOnOpen, showInToolbarAs, mandatory);
    }

    @Attribute
    public ExecutionStrategy getRunOnClose() {
        return mRunOnClose;
    }

    @Attribute
    public String getShowInToolbarAs() {
        return mShowInToolbarAs;
    }

    /**
     * Script text, or null when no script object is held.
     */
    public String getScript() {
        return mScript == null ? null : mScript.getScript();
    }

    @Attribute(name = SCRIPT_PROPERTY_NAME)
    public Script getScriptObject() {
        return mScript;
    }

    /**
     * Fixed at construction; no setter operation exists for it.
     */
    public String getInputAreaGroupID() {
        return mInputAreaGroupID;
    }

    /**
     * Old and new values are both script text, and SCRIPT_SETTER rebuilds the Script from the new
     * text with Script.fromString.
     */
    public Operation setScript(Part part, String script) {
        return setGuideContributionProperty(part, getScript(), script,
                SCRIPT_SETTER);
    }

    /**
     * Hands the current mRunOnClose and the new strategy to the operation;
     * DEFAULTCLOSEOPERATION_SETTER is what writes mRunOnClose.
     */
    public Operation setRunOnClose(Part part, ExecutionStrategy runOnClose) {
        return setGuideContributionProperty(part, mRunOnClose, runOnClose,
                DEFAULTCLOSEOPERATION_SETTER);
    }

    public Operation setShowInToolbarAs(Part part, String showInToolbarAs) {
        return setGuideContributionProperty(part, mShowInToolbarAs,
                showInToolbarAs, SHOW_IN_TOOLBAR_AS_SETTER);
    }

    /**
     * These anonymous setters can assign the private fields because they are nested in ActionLink;
     * getPropertyName gives the key that identifies which property changed.
     */
    private static final AbstractElement.PropertySetter SCRIPT_SETTER = new AbstractElement.PropertySetter<ActionLink, String>() {
        @Override
        public void setProperty(ActionLink element, String script) {
            element.mScript = Script.fromString(script);
        }

        @Override
        public String getPropertyName() {
            return SCRIPT_PROPERTY;
        }
    };
    public static final String DEFAULTCLOSEOPERATION_PROPERTY = "ActionLink.RunOnClose";
    private static final AbstractElement.PropertySetter DEFAULTCLOSEOPERATION_SETTER = new AbstractElement.PropertySetter<ActionLink, ExecutionStrategy>() {
        @Override
        public void setProperty(ActionLink element, ExecutionStrategy defaultCloseOperation) {
            element.mRunOnClose = defaultCloseOperation;
        }

        @Override
        public String getPropertyName() {
            return DEFAULTCLOSEOPERATION_PROPERTY;
        }
    };
    public static final String SHOW_IN_TOOLBAR_AS_PROPERTY = "ActionLink.ShowInToolbarAs";
    private static final AbstractElement.PropertySetter SHOW_IN_TOOLBAR_AS_SETTER = new AbstractElement.PropertySetter<ActionLink, String>() {
        @Override
        public void setProperty(ActionLink element, String showInToolbarAs) {
            element.mShowInToolbarAs = showInToolbarAs;
        }

        @Override
        public String getPropertyName() {
            return SHOW_IN_TOOLBAR_AS_PROPERTY;
        }
    };

    /**
     * Copies every constructor argument from this link and swaps in the given items. It passes the
     * Script objects themselves rather than reparsing their text.
     */
    @Override
    public GuideContribution create(List<GuideContribution> items) {
        return new ActionLink(getId(), getTitle(), getParentId(),
                items, getHint(), getInputAreaGroupID(), getScriptObject(),
                getVisibleIfScript(), getRunOnClose(), getRunOnOpen(),
                getShowInToolbarAs(), isMandatory());
    }

}
