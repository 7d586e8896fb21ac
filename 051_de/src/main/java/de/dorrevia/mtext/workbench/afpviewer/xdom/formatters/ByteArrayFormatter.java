package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

/** 
 * Formatter for binary arrays.
 * Values are formatted as upper case hex.
 */
public class ByteArrayFormatter extends ValueFormatter {

    private byte[] mByteArray;

    public ByteArrayFormatter(byte[] byteArray) {
        // A null array shows as "-". The hex text is upper-cased here, whatever case the helper
        // returns.
        super(byteArray == null ? "-" : HexDataUtil.bytesToHex(byteArray, 20).toUpperCase());
        mByteArray = byteArray;
    }

    public byte[] getByteArray() {
        return mByteArray;
    }
}
