package de.dorrevia.mtext.format.imageio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * {@link ImageReaderSpi} for the pix image format.
 * 
 */

public class PIXImageReaderSpi extends ImageReaderSpi {

	private static final String[] WRITER_SPI_CLASSES = new String[0];
	private static final String[] FORMAT_NAMES = {"pix", "PIX"};
	private static final String[] FILE_EXTENSIONS = {"pix"};
	private static final String[] SUPPORTED_MIME_TYPES = {"image/pix"};

	/**
	 * Creates an instance of this class for the PIX ImageReader.
	 */
	public PIXImageReaderSpi() {
		super(
			"Example Vendor",
			"6.0",
			FORMAT_NAMES,
			FILE_EXTENSIONS,
			SUPPORTED_MIME_TYPES,
			"de.dorrevia.mtext.format.imageio.PIXImageReader",
			STANDARD_INPUT_TYPE,
			WRITER_SPI_CLASSES,
			false,	// supportsStandardStreamMetadataFormat
			null,	// nativeStreamMetadataFormatName
			null,	// nativeStreamMetadataFormatClassName
			null,	// extraStreamMetadataFormatNames
			null,	// extraStreamMetadataFormatClassNames
			true,	// supportsStandardImageMetadataFormat
			null,	// nativeImageMetadataFormatName
			null,	// nativeImageMetadataFormatClassName
			null,	// extraImageMetadataFormatNames
			null	// extraImageMetadataFormatClassNames
		);
	}
	
	public String getDescription(Locale locale) {
		return "PIX Format Image Reader";
	}
	
	/**
	 * Returns <code>true</code> if the data in the supplied
	 * <code>Object</code> (usually an <code>ImageInputStream</code>)
	 * can be decoded by this reader.
	 *
	 * <p> The current position of the stream is guaranteed not to change;
	 * to read from the beginning of the stream, the caller should call
	 * <code>reset</code> on the stream prior to calling
	 * <code>canDecodeInput</code>.  The stream position should be left
	 * at the same position, regardless of whether <code>true</code> or
	 * <code>false</code> is returned.
	 *
	 * <p> To read from the beginning of the stream, call
	 * <code>mark</code> on the input stream, read whatever information
	 * is necessary, call <code>reset</code> on the stream to return
	 * it to its previous position, and return <code>true</code> or
	 * <code>false</code>.  The capacity of the mark should be large
	 * enough to read in the header; 30 bytes, for example.
	 *
	 * <p> Because of the contract that the position of the stream needs
	 * not change, subclasses should call <code>reset</code> on the
	 * stream at the earliest opportunity, following each call to a method
	 * on the stream.
	 */
	public boolean canDecodeInput(Object source) throws IOException {
		if (!(source instanceof ImageInputStream)) {
			return false;
		}

		ImageInputStream stream = (ImageInputStream) source;

		byte[] header = new byte[60];
		try {
			stream.mark();
			stream.readFully(header);
		} 
		
		catch (IOException e) {
			return false;
		} 
		
		finally {
			stream.reset();
		}

		String identifier = new String(header, 0, 8, StandardCharsets.ISO_8859_1);

		if ("MGRAFPIX".compareTo(identifier) != 0) {
			return false;
		}

		return true;
	}	
	
	public ImageReader createReaderInstance(Object extension) throws IOException {
		return new PIXImageReader(this);
	}		
}
