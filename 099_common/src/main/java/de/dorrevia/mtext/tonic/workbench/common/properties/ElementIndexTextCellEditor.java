/*
 * Text cell editor for an element index list that offers index proposals through auto completion
 * and rejects text not matching the index pattern with an error message.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist.IndexSpecifierProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Cell editor for the element index attribute.
 */
public class ElementIndexTextCellEditor extends TextCellEditor
{

    public ElementIndexTextCellEditor(Composite parent)
    {
        super(parent);
        init();
    }

    private void init()
    {
        // Attaches auto completion with proposals from the index specifier factory to the editor's
        // text control.
        new AutoCompleteTextHelper(text.getParent(), text, null, true, false, 0, false,
                new IndexSpecifierProposalProviderFactory());

        setValidator(createValidator());
    }

    /**
     * Create a validator for the index pattern.
     */
    private ICellEditorValidator createValidator()
    {
        return new ICellEditorValidator()
        {
            public String isValid(Object value)
            {
                if (value instanceof String)
                {
                    // Accepts comma-separated entries that are each digits, odd, even or empty,
                    // with spaces allowed only after a comma: "1, 3, odd", "odd,even", "1," and ""
                    // pass, while "1 ,3" fails because of the space before the comma.
                    Pattern p = Pattern.compile("((\\d*|(odd)?|(even)?)\\, *)*((\\d*|(odd)?|(even)?))?");
                    Matcher m = p.matcher((String) value);
                    if (m.matches())
                    {
                        return null;
                    }
                }
                // Non-string values and non-matching text both get the invalid-pattern message.
                return Messages.getString("StyleView.INVALID_INDEX_PATTERN");
            }
        };
    }

}
