/*
 * Builds a placeholder result for an object container when the paint context asks for mock
 * rendering. compile runs the container's structured fields through a collecting handler and
 * hashes the collected data. It then returns a mock compiled container that carries the
 * container's object area descriptor and position, plus a caption and text lines naming the object
 * type, its registered OID and the digest in hex.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.ChecksumUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.container.mock.AFPCompiledContainerMock;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * Creates a mock representation for an object container within the AFP document.
 *
 */
public class AFPContainerCompilerMock
        implements AFPContainerCompiler
{

    /**
     * objectID is ignored, so every container is accepted whenever flag bit 8 is set.
     */
    @Override
    public boolean accepts(byte[] objectID, AFPPaintContext paintContext) {
        // flag 8 requests mock rendering of object containers
        if ((paintContext.mFlags & 8) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int getPriority() {
        return Integer.MIN_VALUE; // = least priority in processing
    }

    @Override
    public AFPCompiledContainer compile(byte[] objectID, AFPObjectNode container, AFPPaintContext paintContext)
            throws IOException
    {
        final var collectHandler = new CollectObjectContainerSFHandler();
        // Processing must finish before the handler's fields and collected data are read below.
        AFPBoxDOMLayer.newProcessor(container).processAll(collectHandler);

        final MessageDigest sha1Digest = ChecksumUtil.getSHADigest();
        // Chunks are fed in their stored order, so the digest covers the container data as one
        // continuous byte sequence.
        for (final byte[] chunk : collectHandler.mContainerData.getChunks()) {
            sha1Digest.update(chunk);
        }
        final byte[] sha1Bytes        = sha1Digest.digest();

        final String  mockCaption     = "Unsupported object container: "
                                      + collectHandler.mObjectClassificationTriplet.mObjectTypeName;
        final String[] mockContent    = new String[] {
            "AFP rendering error",
            "===================",
            "",
            "Unsupported object container",
            "    " + collectHandler.mObjectClassificationTriplet.mObjectTypeName,
            "    OID: " + HexDataUtil.bytesToHexContinuous(collectHandler.mObjectClassificationTriplet.mRegisteredObjectID, 16),
            "",
            "SHA-1: " + HexDataUtil.bytesToHexContinuous(sha1Bytes, 20),
        };
        // The placeholder takes the placement from the container's own area descriptor and
        // position.
        return new AFPCompiledContainerMock(
            collectHandler.mObjectAreaDescriptor,
            collectHandler.mObjectAreaPosition,
            mockCaption,
            mockContent
        );
    }

}
