/*
 * Switches the encryption-parameters element off when another editor turns on a PDF/A or PDF/X
 * mode. On every change it reads both mode values from the dynamic data provider. If the element
 * exists while either mode holds something other than empty or its "disabled" text, it resets the
 * node and reports the change from "true" to "false".
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ElementExistsNodeEditor;

import java.beans.PropertyChangeEvent;

import org.w3c.dom.Node;

public class PDFRendererEncryptionParamsNodeEditor
    extends ElementExistsNodeEditor
{
    private static final String PDF_A_MODE_NODE_NAME = "pdf-a-mode";
    private static final String PDF_X_MODE_NODE_NAME = "pdf-x-mode";
    private static final String PDF_A_MODE_DISABLED_VALUE = "PDF/A disabled";
    private static final String PDF_X_MODE_DISABLED_VALUE = "PDF/X disabled";

    protected void onChangeAnotherEditorValue(INodeEditorSettings pNodeEditorSettings, PropertyChangeEvent pEvent)
    {
        String pdfAmode = getDynamicDataProvider().getNodeEditorValue(PDF_A_MODE_NODE_NAME);
        String pdfXmode = getDynamicDataProvider().getNodeEditorValue(PDF_X_MODE_NODE_NAME);

        INodeValueProvider valueProvider = getValueProvider();
        Node node = valueProvider.getNode();
        boolean nodeExists = node != null;
        
        // Encryption is allowed only when both modes are empty or disabled; for example, "PDF/A
        // disabled" with an empty PDF/X mode allows it, while "PDF/X-4:2008" forbids it.
        boolean pdfEncryptionAvailable =
           (StringUtilities.isEmpty(pdfAmode) || PDF_A_MODE_DISABLED_VALUE.equals(pdfAmode)) &&
            (StringUtilities.isEmpty(pdfXmode) || PDF_X_MODE_DISABLED_VALUE.equals(pdfXmode));

        if (nodeExists && !pdfEncryptionAvailable) 
        {
              // switch off encryption
              valueProvider.resetNode();
              afterChangeValue("true", "false");
        }
    }

}
