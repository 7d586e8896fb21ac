/*
 * Lets SWT paste operations read clipboard content in the jedi XML format and turn it into
 * converted data, while copying into that format is refused. A single shared instance is created
 * lazily and handed out to callers. On paste, the raw bytes are parsed with JediXmlReader into a
 * ClipboardObject tree. A JediClipboardDataHandler walks that tree and then builds the returned
 * result.
 */
package de.dorrevia.mtext.tonic.workbench.migration.clipboard;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.ClipboardObject;
import de.dorrevia.mtext.editor.model.JediXmlReader;
import de.dorrevia.mtext.tonic.workbench.migration.convert.clipboard.JediClipboardDataHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer reading jedi editor clipboard content and converting it.<br>
 * <br>
 * Only <b>PASTE</b> is supported.
 */
public class JediDOMTransfer extends ByteArrayTransfer
{
    /**
     * Registered once when the class loads; this id is the only one getTypeIds reports to SWT.
     */
    private static final int JEDI_DOM_FORMAT_ID = registerType("JAVA_DATAFLAVOR:application/jedi-xml; class=java.io.InputStream");
    private static JediDOMTransfer instance;
    
    private JediDOMTransfer()
    {
        // Private
    }
    
    public static JediDOMTransfer getInstance()
    {
        // Created on the first request; every later call returns the same object.
        if (instance == null)
        {
            instance = new JediDOMTransfer();
        }
        return instance;
    }
    
    @Override
    protected void javaToNative(Object object, TransferData transferData)
    {
        // Any attempt to put data on the clipboard through this transfer raises an SWT
        // invalid-data error.
        DND.error(DND.ERROR_INVALID_DATA);
    }
    
    @Override
    protected Object nativeToJava(TransferData transferData)
    {
        // An unsupported format and an empty native buffer both give null, so the paste yields no
        // data.
        if (isSupportedType(transferData))
        {
            byte[] buffer = (byte[]) super.nativeToJava(transferData);
            if (buffer == null)
            {
                return null;
            }
            // The stream is closed whether parsing succeeds or throws.
            try (ByteArrayInputStream in = new ByteArrayInputStream(buffer))
            {
                JediXmlReader rdr = new JediXmlReader();
                ClipboardObject clpObject = rdr.readObjectFromStream(in);
                
                // The handler uses the Barcode4J barcode engine, and buildResult is called only
                // after handleObjectTree has processed the whole tree.
                JediClipboardDataHandler handler = new JediClipboardDataHandler(BarcodeEngine.BARCODE4J);
                handler.handleObjectTree(clpObject);
                
                return handler.buildResult();
            }
            catch (IOException ioException)
            {
                // Unreadable clipboard content yields no data
            }
        }
        return null;
    }
    
    @Override
    protected int[] getTypeIds()
    {
        return new int[] { JEDI_DOM_FORMAT_ID };
    }
    
    @Override
    protected String[] getTypeNames()
    {
        return new String[] { "application/jedi-xml" };
    }
    
    @Override
    protected boolean validate(Object object)
    {
        // Every object passes validation; writing is still refused by javaToNative.
        return true;
    }
}
