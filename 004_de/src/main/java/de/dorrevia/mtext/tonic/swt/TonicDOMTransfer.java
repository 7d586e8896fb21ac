/*
 * Moves Tonic DOM data between the application and SWT clipboard or drag-and-drop as bytes under
 * one registered native format. javaToNative checks the object with checkDOM, then writes the root
 * type and the serialized DOM as two length-prefixed UTF-8 blocks. nativeToJava reads both blocks
 * back in the same order into a new TonicDOMData.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * A transfer for Tonic DOM data exchanged via clipboard copy/paste and drag and drop, registered under its own
 * format name.
 *
 */
public class TonicDOMTransfer extends ByteArrayTransfer {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static TonicDOMTransfer instance;

    private TonicDOMTransfer() {
    }

    public static TonicDOMTransfer getInstance() {
        if (instance == null) {
            instance = new TonicDOMTransfer();
        }
        return instance;
    }

    private static final String DOM_FORMAT = "TONIC_DOM";
    /**
     * Registered once at class load; getTypeIds and getTypeNames pair this ID and name at index 0.
     */
    private final static int DOM_FORMAT_ID = registerType(DOM_FORMAT);

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        // DND.error throws, so invalid data or an unsupported format never reaches the encoding
        // below.
        if (!checkDOM(object) || !isSupportedType(transferData)) {
            DND.error(DND.ERROR_INVALID_DATA);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writeOut = new DataOutputStream(out);
            TonicDOMData data = (TonicDOMData) object;
            // Each block is a 4-byte big-endian length followed by that many UTF-8 bytes; a 3-byte
            // root type is written as 00 00 00 03 and then its 3 bytes.
            byte[] buffer = data.mRootType.getBytes(StandardCharsets.UTF_8);
            writeOut.writeInt(buffer.length);
            writeOut.write(buffer);
            buffer = data.mSerializedDom.getBytes(StandardCharsets.UTF_8);
            writeOut.writeInt(buffer.length);
            writeOut.write(buffer);
            buffer = out.toByteArray();
            writeOut.close();
            super.javaToNative(buffer, transferData);
        } catch (IOException e) {
            // On an IOException only a warning is logged and super.javaToNative is not reached.
            StaticLoggerFactory.getLogger(this.getClass()).warn(e.getMessage(), e);
        }
    }

    @Override
    protected Object nativeToJava(TransferData transferData) {
        if (!isSupportedType(transferData)) {
            return null;
        }
        byte[] buffer = (byte[]) super.nativeToJava(transferData);
        if (buffer == null) {
            return null;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            DataInputStream readIn = new DataInputStream(in);
            TonicDOMData data = new TonicDOMData();
            // A buffer too short to hold a length prefix raises an IOException, which yields null.
            int size = readIn.readInt();
            byte[] bytes = new byte[size];
            readIn.read(bytes);
            data.mRootType = new String(bytes, StandardCharsets.UTF_8);
            size = readIn.readInt();
            bytes = new byte[size];
            readIn.read(bytes);
            data.mSerializedDom = new String(bytes, StandardCharsets.UTF_8);
            readIn.close();
            return data;
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    protected int[] getTypeIds() {
        return new int[]{DOM_FORMAT_ID};
    }

    @Override
    protected String[] getTypeNames() {
        return new String[]{DOM_FORMAT};
    }

    /**
     * Used both before export and by validate; an empty serialized DOM or an empty root type is
     * rejected.
     */
    boolean checkDOM(Object object) {
        if (object == null || !(object instanceof TonicDOMData)
                || ((TonicDOMData) object).mSerializedDom == null
                || ((TonicDOMData) object).mSerializedDom.length() == 0
                || ((TonicDOMData) object).mRootType.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean validate(Object object) {
        return checkDOM(object);
    }

}
