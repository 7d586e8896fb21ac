/*
 * Rebuilds the PDF/X mode list whenever a sibling node changes, using the "zugferd" and "version"
 * values found under the same parent. Without ZUGFeRD it offers X-3 and X-4 unless the version is
 * 2.0, and always X-6. With ZUGFeRD it offers only X-4, and an X-3 or X-6 selection moves to X-4.
 * "Disabled" is always listed first. When the version itself changes and a mode is selected, the
 * mode follows the new version.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.DisableComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;

import java.beans.PropertyChangeEvent;

public class PDFXModeComboNodeEditor
    extends DisableComboNodeEditor
{
    private NameValuePair mDisabled;
    private NameValuePair mPdfX_3;
    private NameValuePair mPdfX_4;
    private NameValuePair mPdfX_6;

    @Override
    protected void onChangeAnotherEditorValue(INodeEditorSettings pNodeEditorSettings, PropertyChangeEvent pEvent)
    {
        Object source = pEvent.getSource();
        // Events from any other kind of source are ignored completely, including the super call
        // and the refresh.
        if (source instanceof NodeValueProvider) 
        {
            NodeValueProvider sourceNode = (NodeValueProvider) source;
            String zugferd = findChildValue(sourceNode.getParent().getChildren(), "zugferd");

            // The list is rebuilt from scratch each time, so the entries always appear in the
            // order disabled, X-3, X-4, X-6, whichever of them apply.
            removeAll();

            addEntry(mDisabled);

            String pdfVersion = findChildValue(sourceNode.getParent().getChildren(), "version");
            // The displayed text is compared with entry names, not with entry values.
            String currentValue = mCombo.getText();
            // A missing zugferd child counts the same as "false".
            boolean zugferdDisabled = "false".equals(zugferd) || zugferd == null;
            boolean pdf20 = "2.0".equals(pdfVersion);
            if (zugferdDisabled)
            {
                if (!pdf20)
                {
                    addEntry(mPdfX_3);
                }
            }
            else if (currentValue != null && (currentValue.equals(mPdfX_3.getName()) || currentValue.equals(mPdfX_6.getName())))
            {
                setValue(mPdfX_4.getValue());
            }
            
            if (zugferdDisabled == false || pdf20 == false)
            {
                addEntry(mPdfX_4);
            }

            if (zugferdDisabled)
            {
                addEntry(mPdfX_6);
            }

            // Only a version change with ZUGFeRD off and a real mode shown re-selects the mode:
            // 2.0 gives X-6, 1.6 or 1.7 gives X-4, and any other version, such as 1.4, gives X-3.
            // A null version leaves the selection as it is.
            if (zugferdDisabled && "version".equals(sourceNode.getNodeName()))
            {
                if (currentValue != null && !currentValue.equals(mDisabled.getName()))
                {
                    if (pdfVersion != null)
                    {
                        switch (pdfVersion)
                        {
                          case "2.0" :
                              setValue(mPdfX_6.getValue());
                              break;
    
                          case "1.6" :
                              setValue(mPdfX_4.getValue());
                              break;
    
                          case "1.7" :
                              setValue(mPdfX_4.getValue());
                              break;

                          default :
                              setValue(mPdfX_3.getValue());
                        }
                    }
                }
            }

            super.onChangeAnotherEditorValue(pNodeEditorSettings, pEvent);

            refreshControlEntries();
        }
    }

    @Override
    protected void loadEntryNamesAndValues()
    {
        super.loadEntryNamesAndValues();

        mDisabled = getEntry("PDF/X disabled");
        mPdfX_3 = getEntry("PDF/X-3:2003");
        mPdfX_4 = getEntry("PDF/X-4:2008");
        mPdfX_6 = getEntry("PDF/X-6:2020");
    }
}
