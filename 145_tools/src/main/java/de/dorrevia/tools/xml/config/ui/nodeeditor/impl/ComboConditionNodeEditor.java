package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.condition.ConditionNodeFunction;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Combo editor showing condition functions. Values and
 * labels of combo entries will match to the constants defined in
 * {@link ConditionNodeFunction}
 */
public class ComboConditionNodeEditor extends ComboNodeEditor {
    
    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor#_resolveEntryNamesAndValues()
     */
    @Override
    protected List<NameValuePair> _resolveEntryNamesAndValues() {
        // There is one entry per ConditionNodeFunction constant, in declaration order. The id
        // serves as both label and value, so stored values always equal the displayed text.
        ConditionNodeFunction[] values = ConditionNodeFunction.values();
        List<NameValuePair> retVal = new ArrayList<>(values.length);
        ConditionNodeFunction conditionFunction;
        String id;
        for (int i = 0; i < values.length; i++) {
            conditionFunction = values[i];
            id = conditionFunction.getId();
            retVal.add(new NameValuePair(id, id));
        }
        return retVal;
    }

    /**
     * a value is valid only if it is one of the entries,
     * i.e. one of the condition function ids.
     * 
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ChoiceValueNodeEditor#containsValue(java.lang.String)
     */
    @Override
    protected boolean isValid(String newValue) {
        // Only the listed ids are valid. Null is invalid because containsValue returns false for
        // it.
        boolean containsValue = containsValue(newValue);
        return containsValue;
    }
    
    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getValidTooltipTextForInvalidValue(java.lang.String)
     */
    @Override
    protected String getValidTooltipTextForInvalidValue(String newValue) {
        // An empty string, not null, is returned when the value is valid.
        String result = "";
        boolean containsValue = containsValue(newValue);
        if (!containsValue) {
            result = XMLEditorMessages.COMBO_NODE_EDITOR_VALUE_LIMIT_TO_LIST;
        }
        return result;
    }
    
    /**
     * overwritten to support the requirement for
     * refreshing the node GUI after a change of the
     * condition function has taken place
     */
    @Override
    protected void afterChangeValue(String oldValue, String newValue) {
        super.afterChangeValue(oldValue, newValue);
        
        INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
        // The tree is refreshed from the parent, so the edited node is rebuilt along with its
        // siblings. The edited node is selected again after the refresh. The node must therefore
        // have a parent.
        Node node = getValueProvider().getNode();
        Node refreshNode = node.getParentNode();
        dynamicDataProvider.refreshTree(refreshNode);
        dynamicDataProvider.selectTreeNode(node);
        
    }
    
}
