/*
 * Declares callbacks for the parts of an IOCA image. Begin and end methods come in pairs that
 * bracket segments, tiles, transparency masks and image content. The remaining methods each report
 * one parameter, such as size, encoding, IDE structure, color, tiling or subsampling, or one block
 * of raw image or band data.
 */
package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.layout.UnitBase;

import java.io.IOException;
import java.util.List;

public interface IOCAHandler
{
	public void beginSegment(byte[] unknownData) throws IOException;

	public void endSegment() throws IOException;

	public void beginTile() throws IOException;

	public void endTile() throws IOException;

	public void beginTransparencyMask() throws IOException;

	public void endTransparencyMask() throws IOException;

	public void beginImageContent(IOCAObjectType objectType) throws IOException;

	public void endImageContent() throws IOException;

	/**
	 * The boxed Integer unit codes can be null, unlike the int sample counts.
	 */
	public void imageSize(UnitBase resolutionUnitBase, int samplesPerXUnit, int samplesPerYUnit, Integer xUnitCode,
			Integer yUnitCode) throws IOException;

	public void imageEncoding(IOCACompressionAlgorithm compressionAlgorithm, IOCARecordingAlgorithm recordingAlgorithm,
			IOCABitOrder bitOrder) throws IOException;

	public void ideSize(int code) throws IOException;

	public void imageLUTID(int lutID) throws IOException;

	public void bandImage(int size, byte[] data) throws IOException;

	public void ideStructure(int flags, AFPColorSpace primary, byte[] ideStructureParameters) throws IOException;

	public void externalAlgorithmSpecification(IOCAAlgorithmType algorithmType, byte[] data) throws IOException;

	public void tilePosition(int totalHorizontalOffset, int totalVerticalOffset) throws IOException;

	/**
	 * triplette is an Integer and so may be null, unlike the two int values.
	 */
	public void tileSize(int baseOffset, int sizeOfTile, Integer triplette) throws IOException;

	public void tileSetColor(AFPProcessColor color) throws IOException;

	public void setBilevelImageColor(IOCAApplicabilityArea area, AFPColor color) throws IOException;

	public void setExtendedBilevelImageColor(AFPProcessColor color) throws IOException;

	/**
	 * Takes the decoded enum values, whose fromCode methods throw for codes they do not know.
	 */
	public void functionSetIdentification(IOCAFunctionSetCategory category, IOCAFunctionSetIdentifier identifier)
			throws IOException;

	public void imageData(byte[] data) throws IOException;

	public void bandImageData(int bandNumber, byte[] data) throws IOException;

	public void includeTile(int uri) throws IOException;

	public void tileTOC(List<IOCATileTOCEntry> entries) throws IOException;

	public void imageSubsampling(List<IOCAImageSubsamplingField> fields) throws IOException;
}
