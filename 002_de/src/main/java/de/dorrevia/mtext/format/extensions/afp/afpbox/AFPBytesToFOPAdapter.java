/*
 * Wraps a ready-made AFP byte array as a FOP structured object whose writeToStream emits the bytes
 * unchanged, so pre-encoded AFP can be placed in FOP's output.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.fop.afp.modca.AbstractStructuredObject;

/**
 Used to adapt AFP byte arrays to FOP's AbstractStructuredObject.
 */
public class AFPBytesToFOPAdapter extends AbstractStructuredObject
    {
    private final byte[] mBytes;

    public
    AFPBytesToFOPAdapter(byte[] pBytes)
        {
        mBytes = pBytes;
        }

    @Override
    public
    void writeToStream(OutputStream pOut)
            throws IOException
        {
        // Writes the whole array with no added framing; the constructor keeps the caller's array,
        // so changes made to it before writing appear in the output.
        pOut.write(mBytes);
        }

    @Override
    public
    String toString()
        {
        return "AFP bytes: " + HexDataUtil.bytesToHex(mBytes, 32);
        }
    }
