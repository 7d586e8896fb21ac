/*
 * Shows the page side as a combo box with a blank label followed by one localized label per
 * PageSide constant in declaration order. The converters shift by one so that index 0 stays the
 * unset entry.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Property descriptor for the page side.
 *
 */
public class PageSidePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    private final HashMap<String, PageSide> mLabels;

    public PageSidePropertyDescriptor(Object id, String displayName) {
        super(id, displayName, createLabels());
        mLabels = new HashMap<String, PageSide>();
        PageSide[] sides = PageSide.values();
        for (int i = 0; i < sides.length; i++) {
            mLabels.put(formatPageSize(sides[i]), sides[i]);
        }
    }

    private static String[] createLabels() {
        PageSide[] sides = PageSide.values();
        ArrayList<String> names = new ArrayList<String>();
        names.add("");
        for (int i = 0; i < sides.length; i++) {
            names.add(formatPageSize(sides[i]));
        }
        return names.toArray(new String[names.size()]);
    }

    private static String formatPageSize(PageSide size) {
        // Message keys come from the side's getName(), so each side needs a matching entry.
        return Messages.getString("PageSidePropertyDescriptor." + size.getName());
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value == null) {
            return 0;
        } else {
            // The round trip relies on each ident equalling the constant's position in values();
            // for example, ident 1 gives index 2, and editorToProperty reads that back as
            // values()[1].
            return ((PageSide) value).getIdent() + 1;
        }
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        // Index 0 is the blank entry and clears the property; any other index selects values()[idx
        // - 1], so index 1 picks the first constant.
        int idx = (Integer) value;
        if (idx == 0) {
            return null;
        } else {
            return PageSide.values()[idx - 1];
        }
    }

}
