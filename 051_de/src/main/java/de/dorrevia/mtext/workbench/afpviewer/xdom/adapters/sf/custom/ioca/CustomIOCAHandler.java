/*
 * Records every callback of an IOCA parse as an entry, so the viewer can list an image's commands
 * in the order the parser reports them. Each handler method passes one IOCACommand, an optional
 * byte payload and zero or more named IOCAParameters to the inherited add. Raw byte arrays travel
 * as the payload, and scalar or enum values become labelled parameters. The adapters in this
 * package create a fresh handler per parse, feed it through an IOCAParser, and read the collected
 * entries back with getData.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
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
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryIOCAHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.IOCAParameters;

import java.io.IOException;
import java.util.List;

/**
 * The handler declares no fields of its own, so any state gathered during a parse lives in
 * EntryIOCAHandler and is reached only through getData.
 */
public class CustomIOCAHandler extends EntryIOCAHandler<IOCACommand> implements IOCAHandler
{
    @Override
    public void beginSegment(final byte[] segmentName) throws IOException
    {
        // The segment name bytes are kept as the entry's payload rather than as a labelled
        // parameter.
        add(IOCACommand.BEGIN_SEGMENT, segmentName);
    }

    @Override
    public void endSegment() throws IOException
    {
        // End markers carry neither payload nor parameters. They stay in the flat list only so a
        // reader can pair each end with its begin by order.
        add(IOCACommand.END_SEGMENT, null);
    }

    @Override
    public void beginTile() throws IOException
    {
        add(IOCACommand.BEGIN_TILE, null);
    }

    @Override
    public void endTile() throws IOException
    {
        add(IOCACommand.END_TILE, null);
    }

    @Override
    public void beginTransparencyMask() throws IOException
    {
        add(IOCACommand.BEGIN_TRANSPARENCY_MASK, null);
    }

    @Override
    public void endTransparencyMask() throws IOException
    {
        add(IOCACommand.END_TRANSPARENCY_MASK, null);
    }

    @Override
    public void beginImageContent(final IOCAObjectType objectType) throws IOException
    {
        add(IOCACommand.BEGIN_IMAGE_CONTENT, null,
            new IOCAParameters("Object Type", objectType));
    }

    @Override
    public void endImageContent() throws IOException
    {
        add(IOCACommand.END_IMAGE_CONTENT, null);
    }

    @Override
    public void imageSize(final UnitBase unitBase, final int resolutionX, final int resolutionY, final Integer sizeX, final Integer sizeY) throws IOException
    {
        // Width and Height are boxed Integers and are passed on as received, so a null size still
        // produces a parameter.
        add(IOCACommand.IMAGE_SIZE, null,
            new IOCAParameters("Unit Base", unitBase),
            new IOCAParameters("Resolution X", resolutionX),
            new IOCAParameters("Resolution Y", resolutionY),
            new IOCAParameters("Width", sizeX),
            new IOCAParameters("Height", sizeY));
    }

    @Override
    public void imageEncoding(final IOCACompressionAlgorithm compression, final IOCARecordingAlgorithm recording,
                              final IOCABitOrder bitOrder)
        throws IOException
    {
        // An entry is recorded only when bitOrder is non-null. A call with a null bit order adds
        // nothing, not even its compression and recording values.
        if (bitOrder != null)
        {
            add(IOCACommand.IMAGE_ENCODING, null,
                new IOCAParameters("Compression", compression),
                new IOCAParameters("Recording", recording),
                new IOCAParameters("Bit Order", bitOrder));
        }
    }

    @Override
    public void ideSize(final int numberOfBits) throws IOException
    {
        add(IOCACommand.IDE_SIZE, null, new IOCAParameters("Number Of Bits", numberOfBits));
    }

    @Override
    public void imageLUTID(final int lutID) throws IOException
    {
        add(IOCACommand.IMAGE_LUTID, null, new IOCAParameters("LUT-ID", lutID));
    }

    @Override
    public void bandImage(final int numBands, final byte[] bitCountsForBands) throws IOException
    {
        // The per-band bit counts go in as the payload and the band count as a parameter, so the
        // counts appear as raw bytes.
        add(IOCACommand.BAND_IMAGE, bitCountsForBands, new IOCAParameters("Num Bands", numBands));
    }

    @Override
    public void ideStructure(final int flags, final AFPColorSpace colorSpace, byte[] bitsInComponents) throws IOException
    {
        // The component bit sizes are the payload, while flags and colour space are labelled
        // parameters.
        add(IOCACommand.IDE_STRUCTURE, bitsInComponents,
            new IOCAParameters("Flags", flags),
            new IOCAParameters("Color Space", colorSpace));
    }

    @Override
    public void externalAlgorithmSpecification(final IOCAAlgorithmType algorithmType, final byte[] algorithmData) throws IOException
    {
        add(IOCACommand.EXTERNAL_ALGORITHM_SPECIFICATION, algorithmData,
            new IOCAParameters("Algorithm Type", algorithmType));
    }

    @Override
    public void tilePosition(final int offsetX, final int offsetY) throws IOException
    {
        add(IOCACommand.TILE_POSITION, null, new IOCAParameters("Offset X", offsetX),
            new IOCAParameters("Offset Y", offsetY));
    }

    @Override
    public void tileSize(final int width, final int height, final Integer resolution) throws IOException
    {
        // Relative Resolution is a boxed Integer and may be null when the parser has no value for
        // it.
        add(IOCACommand.TILE_SIZE, null,
            new IOCAParameters("Width", width),
            new IOCAParameters("Height", height),
            new IOCAParameters("Relative Resolution", resolution));
    }

    @Override
    public void tileSetColor(final AFPProcessColor processColor) throws IOException
    {
        add(IOCACommand.TILE_SET_COLOR, null, new IOCAParameters("Color", processColor));
    }

    @Override
    public void setBilevelImageColor(final IOCAApplicabilityArea applicabilityArea, final AFPColor color)
        throws IOException
    {
        add(IOCACommand.SET_BILEVEL_IMAGE_COLOR, null,
        new IOCAParameters("Area", applicabilityArea),
        new IOCAParameters("Color", color));
    }

    @Override
    public void setExtendedBilevelImageColor(final AFPProcessColor processColor) throws IOException
    {
        add(IOCACommand.SET_EXTENDED_BILEVEL_IMAGE_COLOR, null, new IOCAParameters("Color", processColor));
    }

    @Override
    public void functionSetIdentification(final IOCAFunctionSetCategory category, final IOCAFunctionSetIdentifier identifier) throws IOException
    {
        add(IOCACommand.FUNCTION_SET_IDENTIFICATION, null,
            new IOCAParameters("Category", category),
            new IOCAParameters("Identifier", identifier));
    }

    @Override
    public void imageData(byte[] data) throws IOException
    {
        // The image bytes are stored unchanged as the payload and carry no parameters.
        add(IOCACommand.IMAGE_DATA, data);
    }

    @Override
    public void bandImageData(int bandIndex, byte[] data) throws IOException {
        add(IOCACommand.BAND_IMAGE_DATA, data, new IOCAParameters("Band Number", bandIndex));
    }

    @Override
    public void includeTile(int tileLocalID) throws IOException {
        add(IOCACommand.INCLUDE_TILE, null, new IOCAParameters("Tile Resource Local ID", tileLocalID));
    }

    @Override
    public void tileTOC(List<IOCATileTOCEntry> entries) throws IOException {
        // One TILE_TOC entry is added per table entry, each showing the entry's toString text. An
        // empty list adds nothing, and a null list throws NullPointerException at the loop.
        for (IOCATileTOCEntry entry : entries) {
            add(IOCACommand.TILE_TOC, null, new IOCAParameters("Toc Entry", entry.toString()));
        }
    }

    @Override
    public void imageSubsampling(List<IOCAImageSubsamplingField> fields) throws IOException {
        // Like tileTOC, each subsampling field becomes its own entry, so three fields yield three
        // IMAGE_SUBSAMPLING rows.
        for (IOCAImageSubsamplingField field : fields) {
            add(IOCACommand.IMAGE_SUBSAMPLING, null, new IOCAParameters("Field", field.toString()));
        }
    }

}
