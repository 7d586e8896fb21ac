/*
 * Offers an editable combo of installed dictionary languages, filled by LanguageItemsProvider, and
 * reads back either the chosen entry's Language or one parsed from typed text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.swt.controls.IconTextCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class LanguageComboboxCellEditor extends IconComboboxCellEditor<IconTextCombo>
{
    public LanguageComboboxCellEditor(Composite parent)
    {
        super(parent, LanguageItemsProvider.prepareItems());
    }

    @Override
    protected boolean isEditable()
    {
        return true;
    }

    @Override
    protected Object doGetValue()
    {
        Language language = null;
        int selectionIndex = mCombo.getSelectionIndex();
        // Index -1 means no row is selected, for example because the user typed the text, so the
        // text itself is parsed.
        if (selectionIndex == -1)
        {
            language = Language.fromString(mCombo.getText());
        }
        else
        {
            language = (Language) mCombo.getData(selectionIndex);
        }
        return language;
    }

    @Override
    protected void doSetValue(Object value)
    {
        // Null and non-Language values are ignored, leaving the previous text in place.
        if (value != null && value instanceof Language)
        {
            mCombo.setText(value.toString());
        }
    }

    @Override
    protected IconTextCombo createCombobox(Composite parent)
    {
        // Entries display locale names, but doSetValue writes Language.toString, so lookup by text
        // has to compare against each row's Language data rather than its label.
        return new IconTextCombo(parent, getStyle(), true, true)
        {
            @Override
            public int indexOf(String string)
            {
                checkWidget();
                if (string == null)
                {
                    SWT.error(SWT.ERROR_NULL_ARGUMENT);
                }
                int cnt = mPopupTable.getItemCount();

                for (int i = 0; i < cnt; i++)
                {
                    TableItem item = mPopupTable.getItem(i);
                    // Every row's data is assumed to be a Language, as LanguageItemsProvider
                    // supplies.
                    Language itemLanguage = (Language) item.getData();
                    if (itemLanguage.toString().equals(string))
                    {
                        return i;
                    }
                }

                return -1;
            }
        };
    }
}
