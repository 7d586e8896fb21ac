/*
 * Keeps the encryption-type combo in step with the PDF version chosen in another editor. Each
 * version event adds or removes the RC4 and AES entries, and if the current selection is no longer
 * offered, it moves to one that still is. The five entries are looked up by name in
 * loadEntryNamesAndValues and kept in fields, so an entry removed for one version can be added
 * back for a later one.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.beans.PropertyChangeEvent;

public class PDFEncryptionTypeComboNodeEditor
    extends ComboNodeEditor
{
    /**
     * These stay null until loadEntryNamesAndValues runs, and the version handler dereferences all
     * of them, so that method must run before any version event arrives.
     */
    private NameValuePair mRC4_40;
    private NameValuePair mRC4_64;
    private NameValuePair mRC4_128;
    private NameValuePair mAES_128;
    private NameValuePair mAES_256;

    @Override
    public void onChangeAnotherEditorValue(INodeEditorSettings pNodeEditorSettings, PropertyChangeEvent pEvent)
    {
        super.onChangeAnotherEditorValue(pNodeEditorSettings, pEvent);

        // The new value is compared with version strings; a value that matches none of them
        // changes no entries.
        Object version = pEvent.getNewValue();
        // The selection is read before any entry changes, so the fallbacks below test what the
        // user had chosen.
        String currentValue = getValue();

        if ("1.4".equals(version) || "1.5".equals(version))
        {
            addRCEncryptions();
            removeEntry(mAES_128.getValue());
            removeEntry(mAES_256.getValue());
            // PDF 1.4 and 1.5 offer no AES, so an AES selection falls back to RC4_128; for
            // example, AES_256 chosen and then version 1.5 gives RC4_128.
            if (currentValue.equals(mAES_128.getValue()) || currentValue.equals(mAES_256.getValue()))
            {
                setValue(mRC4_128.getValue());
            }
        }
        else if ("1.6".equals(version))
        {
            addRCEncryptions();
            // PDF 1.6 adds AES_128 but not AES_256, so only an AES_256 selection falls back.
            addNewEntry(mAES_128);
            removeEntry(mAES_256.getValue());
            if (currentValue.equals(mAES_256.getValue()))
            {
                setValue(mRC4_128.getValue());
            }
        }
        else if ("1.7".equals(version))
        {
            // PDF 1.7 offers all five types and keeps any selection.
            addRCEncryptions();
            addNewEntry(mAES_128);
            addNewEntry(mAES_256);
        }
        else if ("2.0".equals(version))
        {
            // PDF 2.0 keeps AES_256 as its only type, and a selected RC4 or AES_128 type falls
            // back to it. Any version not listed leaves the entries unchanged but still refreshes.
            removeRCEncryptions();
            removeEntry(mAES_128.getValue());
            addNewEntry(mAES_256);
            if (currentValue.equals(mAES_128.getValue()) || currentValue.equals(mRC4_40.getValue())
                || currentValue.equals(mRC4_64.getValue()) || currentValue.equals(mRC4_128.getValue()))
            {
                setValue(mAES_256.getValue());
            }
        }
        refreshControlEntries();
    }

    /**
     * Checking containsValue keeps repeated events from duplicating entries; going from 1.6 to 1.7
     * adds only AES_256.
     */
    private void addNewEntry(NameValuePair pEntry)
    {
        if (!containsValue(pEntry.getValue()))
        {
            addEntry(pEntry);
        }
    }

    private void addRCEncryptions()
    {
        addNewEntry(mRC4_40);
        addNewEntry(mRC4_64);
        addNewEntry(mRC4_128);
    }

    private void removeRCEncryptions()
    {
        removeEntry(mRC4_40.getValue());
        removeEntry(mRC4_64.getValue());
        removeEntry(mRC4_128.getValue());
    }


    @Override
    protected void loadEntryNamesAndValues() 
    {
        super.loadEntryNamesAndValues();

        mRC4_40 = getEntry("RC4_40");
        mRC4_64 = getEntry("RC4_64");
        mRC4_128 = getEntry("RC4_128");
        mAES_128 = getEntry("AES_128");
        mAES_256 = getEntry("AES_256");
    }
}
