/*
 * Writes each IOCA callback as one indented text line to the Writer inherited from
 * AbstractDumpHandler, so the dump follows the exact order in which a parser drives the handler.
 * Every method writes mIndent first and ends its line with a newline. The class keeps no state
 * between calls and never changes mIndent, so begin/end pairs for segments, image content, tiles
 * and transparency masks show their nesting only through their order, not through deeper
 * indentation. Raw byte fields go through HexDataUtil.bytesToHex with one shared limit, and
 * structured values print through their own toString. Any IOException from the Writer reaches the
 * caller unchanged.
 */
package de.dorrevia.mtext.afpbox.tools.dump;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.ioca.IOCAAlgorithmType;
import de.dorrevia.mtext.afpbox.ioca.IOCAApplicabilityArea;
import de.dorrevia.mtext.afpbox.ioca.IOCABitOrder;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetCategory;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetIdentifier;
import de.dorrevia.mtext.afpbox.ioca.IOCAHandler;
import de.dorrevia.mtext.afpbox.ioca.IOCAImageSubsamplingField;
import de.dorrevia.mtext.afpbox.ioca.IOCAObjectType;
import de.dorrevia.mtext.afpbox.ioca.IOCARecordingAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCATileTOCEntry;
import de.dorrevia.mtext.afpbox.layout.UnitBase;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/**
 * This implementation of {@link IOCAHandler} simply generates a human-readable dump of all IOCA data it handles.
 */
public final class DumpIOCAHandler extends AbstractDumpHandler implements IOCAHandler
{
    /**
     * Second argument to HexDataUtil.bytesToHex in each of the three methods that print raw bytes
     * (algorithm code, image data and band image data), so changing it changes all three dumps at
     * once.
     */
    private final static int MAX_DUMP_SIZE = 32;

    /**
     * The writer and indent go straight to AbstractDumpHandler, and every method here reads them
     * back as mWriter and mIndent.
     */
    public DumpIOCAHandler(Writer writer, String indent)
    {
        super(writer, indent);
    }

    @Override
    public void beginSegment(byte[] name) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("Begin segment");

        // A null name gives a bare 'Begin segment' line; otherwise the bytes are decoded with
        // AFPCharsets.IBM_500 instead of the platform default charset before they are quoted.
        if(name != null)
        {
            String nameAsString = new String(name, AFPCharsets.IBM_500);
            mWriter.write(String.format(": name = '%s'", nameAsString));
        }

        // The newline is written on its own so the named and the unnamed forms both end the line.
        mWriter.write("\n");
    }

    @Override
    public void endSegment() throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("End segment\n");
    }

    @Override
    public void beginTile() throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("Begin tile\n");
    }

    @Override
    public void endTile() throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("End tile\n");
    }

    @Override
    public void beginTransparencyMask() throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("Begin transparency mask\n");
    }

    @Override
    public void endTransparencyMask() throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("End transparency mask\n");
    }

    @Override
    public void beginImageContent(IOCAObjectType objectType) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("Begin image content: %s\n", objectType));
    }

    @Override
    public void endImageContent() throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("End image content\n");
    }

    @Override
    public void imageSize(UnitBase unitBase, int resolutionX, int resolutionY, Integer width, Integer height) throws IOException
    {
        mWriter.write(mIndent);
        // The arguments are ordered so each resolution reads as a fraction of the unit base:
        // resolutionX 240 prints 'resolutionX = 1/240 * ' followed by unitBase's toString. width
        // and height are Integer and print 'null' when null is passed.
        mWriter.write(String.format("Image size: resolutionX = 1/%s * %s, resolutionY = 1/%s * %s, width=%s, height=%s\n", resolutionX,
                unitBase, resolutionY, unitBase, width, height));
    }

    @Override
    public void imageEncoding(IOCACompressionAlgorithm compressionAlgorithm, IOCARecordingAlgorithm recording, IOCABitOrder bitOrder)
            throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("Image encoding: compression = %s, recording = %s", compressionAlgorithm, recording));

        // bitOrder is optional, and when it is null the whole ', bitOrder = ...' part is left out;
        // a null compression or recording still prints as 'null'.
        if(bitOrder != null)
        {
            mWriter.write(String.format(", bitOrder = %s", bitOrder));
        }

        mWriter.write("\n");
    }

    @Override
    public void ideSize(int numberOfBits) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("IDE size: numberOfBits = %s\n", numberOfBits));
    }

    @Override
    public void imageLUTID(int lutID) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("Image LUT-ID: %s\n", lutID));
    }

    @Override
    public void bandImage(int numBands, byte[] bitCountsForBands) throws IOException
    {
        mWriter.write(mIndent);
        // Arrays.toString prints bytes as signed decimals, so a stored 0xFF shows as -1, and a
        // null array prints 'null'.
        mWriter.write(String.format("Band image: numBands = %s, bitCountsForBands = %s\n", numBands, Arrays.toString(bitCountsForBands)));
    }

    @Override
    public void ideStructure(int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) throws IOException
    {
        mWriter.write(mIndent);
        // %02x pads to at least two lowercase hex digits but never truncates: flags 0x1A prints
        // X'1a', 0x100 prints X'100', and a negative int prints its eight-digit two's-complement
        // form.
        mWriter.write(String.format("IDE structure: flags = X'%02x', colorSpace = %s, bitsInComponents = %s\n", flags, colorSpace,
                Arrays.toString(bitsInComponents)));
    }

    @Override
    public void externalAlgorithmSpecification(IOCAAlgorithmType algorithmType, byte[] code) throws IOException
    {
        mWriter.write(mIndent);
        // The code bytes are shown in hex inside square brackets, rendered with the shared
        // MAX_DUMP_SIZE limit.
        mWriter
                .write(String.format("External algorithm specification: algorithmType = %s, code = [%s]\n", algorithmType, HexDataUtil
                        .bytesToHex(code, MAX_DUMP_SIZE)));
    }

    @Override
    public void tilePosition(int offsetX, int offsetY) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("Tile position: offsetX = %s, offsetY = %s\n", offsetX, offsetY));
    }

    @Override
    public void tileSize(int width, int height, Integer relativeResolution) throws IOException
    {
        mWriter.write(mIndent);
        // relativeResolution is an Integer and prints 'null' when no value is passed, while width
        // and height are always numbers.
        mWriter.write(String.format("Tile size: width = %s, height = %s, relativeResolution = %s\n", width, height, relativeResolution));
    }

    @Override
    public void tileSetColor(AFPProcessColor color) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("Tile set color: %s\n", color));
    }

    @Override
    public void setBilevelImageColor(IOCAApplicabilityArea area, AFPColor color) throws IOException
    {
        mWriter.write(mIndent);
        // Both area and color print through their toString, and either one prints 'null' if null.
        mWriter.write(String.format("Set bilevel image color: area = %s, color = %s\n", area, color));
    }

    @Override
    public void setExtendedBilevelImageColor(AFPProcessColor color) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("Set extended bilevel image color: %s\n", color));
    }

    @Override
    public void functionSetIdentification(IOCAFunctionSetCategory category, IOCAFunctionSetIdentifier identifier) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("Function set identification: category = %s, identifier = %s\n", category, identifier));
    }

    @Override
    public void imageData(byte[] data) throws IOException
    {
        mWriter.write(mIndent);
        // Image data gets the same bracketed hex rendering and MAX_DUMP_SIZE limit as the other
        // raw-byte fields.
        mWriter.write(String.format("Image data: [%s]\n", HexDataUtil.bytesToHex(data, MAX_DUMP_SIZE)));
    }

    @Override
    public void bandImageData(int bandNumber, byte[] data) throws IOException
    {
        mWriter.write(mIndent);
        // bandNumber is printed before the hex so each data block can be matched to its band.
        mWriter.write(String.format("Band image data: bandNumber = %s, data = [%s]\n", bandNumber, HexDataUtil.bytesToHex(data, MAX_DUMP_SIZE)));
    }

    @Override
    public void includeTile(int tileResourceLocalID) throws IOException
    {
        mWriter.write(mIndent);
        // The local ID prints in decimal, whereas the PTOCA dump shows its local IDs in hex.
        mWriter.write(String.format("Include tile: %s\n", tileResourceLocalID));
    }

    @Override
    public void tileTOC(List<IOCATileTOCEntry> tocEntries) throws IOException
    {
        mWriter.write(mIndent);
        // List.toString renders each IOCATileTOCEntry through its own toString, as in '[e1, e2]'.
        // An empty list prints '[]' and a null list prints 'null'.
        mWriter.write(String.format("Tile TOC: %s\n", tocEntries));
    }

    @Override
    public void imageSubsampling(List<IOCAImageSubsamplingField> fields) throws IOException
    {
        mWriter.write(mIndent);
        // Subsampling fields are rendered the same way as the tile TOC: bracketed, comma-separated
        // element toString values, with '[]' for empty and 'null' for null.
        mWriter.write(String.format("Image subsampling: %s\n", fields));
    }
}
