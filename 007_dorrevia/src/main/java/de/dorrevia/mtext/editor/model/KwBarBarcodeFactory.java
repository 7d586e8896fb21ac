/*
 * Builds a barcode bitmap by configuring the KWBar library through a sequence of static calls,
 * then wraps its 1-bit result in a BufferedImage. build maps the barcode type to a KWBar code,
 * sets the encoder parameters for that code and the output parameters, and then calls encodePaint.
 * Each status code is checked immediately, so the first failing setting stops the build with a
 * BarcodeException. createImage only hands back the image that build stored in the result.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.barcode.BarcodeType;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class KwBarBarcodeFactory extends AbstractBarcodeFactory {
    private static final byte[] pal_r = new byte[] { (byte)0xff, 0x00 };
    private static final byte[] pal_g = new byte[] { (byte)0xff, 0x00 };
    private static final byte[] pal_b = new byte[] { (byte)0xff, 0x00 };

    public KwBarBarcodeFactory(BarcodeImageResolver imageResolver) {
        super(imageResolver);
    }

    // Maps the barcode type to the numeric type code of the KWBar library.
    private int getKWBarType(BarcodeType barcodeType) {
        // Any constant not listed reaches the default and throws IllegalArgumentException; build
        // turns that into a BarcodeException with the no-result error.
        switch ( barcodeType ) {
            case ECC200:
                return 0;
            case PDF417:
                return 1;
            case CODE39:
                return 2;
            case ITV25:
                return 3;
            case CODE128:
                return 4;
            default:
                throw new IllegalArgumentException("Unsupported constant for barcode type : " + barcodeType);
        }
    }

    // A status code other than 0 from the KWBar library means that no barcode can be built.
    private void handleResult(int rc) throws BarcodeException {
        if (rc != 0) {
            throw new BarcodeException("BarcodeError: KWBar status " + rc + ", no barcode could be created.",
                    BarcodeLinesParserWriter.formatBarcodeError("BARCODE_ERROR_NO_RESULT"));
        }
    }

    @Override
    protected BarcodeImageData build(Barcode bcode) throws BarcodeException {
        int rc, barcodeType;

        // Only the first KWBar call is inside this try, so a missing native library or class is
        // caught here, before any later KWBar call is reached.
        try {
            barcodeType = getKWBarType(bcode.getCodeType());

            rc = de.dorrevia.barcode.KWBar.setBarcodeType(barcodeType);
        } catch ( UnsatisfiedLinkError e ) {
            throw new BarcodeException(e.getMessage(),BarcodeLinesParserWriter.formatBarcodeError("BARCODE_LIBRARY_NOT_FOUND"),e);
        } catch ( java.lang.NoClassDefFoundError e ) {
            throw new BarcodeException(e.getMessage(),BarcodeLinesParserWriter.formatBarcodeError("BARCODE_LIBRARY_NOT_FOUND"),e);
        } catch ( IllegalArgumentException e ) {
            throw new BarcodeException(e.getMessage(),BarcodeLinesParserWriter.formatBarcodeError("BARCODE_ERROR_NO_RESULT"),e);
        }

        handleResult(rc);

        // Encoder parameters depend on the KWBar type code
        switch ( barcodeType ) {
            case 0:
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(0, bcode.getCodeSize());
                handleResult(rc);
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(4, bcode.getEncoding());
                handleResult(rc);
                break;
            case 2:
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(1, bcode.getErrorLevel());
                handleResult(rc);
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(3, bcode.getContinuation());
                handleResult(rc);
                break;
            case 3:
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(1, bcode.getErrorLevel());
                handleResult(rc);
                break;
            case 4:
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(4, bcode.getEncoding());
                handleResult(rc);
                break;
            case 1:
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(1, bcode.getErrorLevel());
                handleResult(rc);
                rc = de.dorrevia.barcode.KWBar.setEncoderParameter(2, bcode.getDataColumns());
                handleResult(rc);
                break;
        }

        rc = de.dorrevia.barcode.KWBar.setOutputDestination("");
        handleResult(rc);
        rc = de.dorrevia.barcode.KWBar.setOutputFormat(4);
        handleResult(rc);
        rc = de.dorrevia.barcode.KWBar.setOutputParameter(0, bcode.getResolution());
        handleResult(rc);
        rc = de.dorrevia.barcode.KWBar.setOutputParameter(1, bcode.getTileSizeX());
        handleResult(rc);
        rc = de.dorrevia.barcode.KWBar.setOutputParameter(2, bcode.getTileSizeY());
        handleResult(rc);
        rc = de.dorrevia.barcode.KWBar.setOutputParameter(5, bcode.getOrientation());
        handleResult(rc);
        rc = de.dorrevia.barcode.KWBar.setOutputParameter(6, bcode.getOrientationInverted());
        handleResult(rc);
        rc = de.dorrevia.barcode.KWBar.setOutputParameter(7, bcode.getColorInverted());
        handleResult(rc);

        // The data string is converted with the platform default charset. encodePaint reports
        // failure through getLastError rather than its return value, so the error is checked
        // before the null test.
        de.dorrevia.barcode.BarcodeImageData barcodeImageData = de.dorrevia.barcode.KWBar.encodePaint(bcode.getData().getBytes());
        handleResult(de.dorrevia.barcode.KWBar.getLastError());

        if (barcodeImageData == null) {
            throw new BarcodeException("BarcodeError: Barcode settings are invalid, no barcode could be created.",BarcodeLinesParserWriter.formatBarcodeError("BARCODE_ERROR_NO_RESULT"));
        }

        // The next block creates a RenderedImage from image data delivered by JNI-library
        ColorModel cmodel = new IndexColorModel(1, 2, pal_r, pal_g, pal_b);
        // Rows are packed at bytesPerRow bytes each. For example, width 100 needs 13 bytes per row
        // (104 bits), so at height 50 the buffer covers 650 bytes. The 4 padding bits at the end
        // of each row fall outside the raster width.
        DataBuffer dbuf = new DataBufferByte(barcodeImageData.getImageData(), barcodeImageData.getBytesPerRow() * barcodeImageData.getHeight());
        // One bit per pixel, with a scanline stride of bytesPerRow and data starting at bit offset
        // 0. This has to match the row layout that encodePaint produced, or the rows would shear.
        SampleModel sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, barcodeImageData.getWidth(),  barcodeImageData.getHeight(), 1, barcodeImageData.getBytesPerRow(), 0);
        WritableRaster raster = Raster.createWritableRaster(sampleModel, dbuf, null);
        BufferedImage image = new BufferedImage(cmodel, raster, false, null);

        // Now we have image data (encoded and paint) and theirs geometrical properties.
        BarcodeImageData result = new BarcodeImageData(image, image.getWidth(), image.getHeight(), bcode.getResolution(), bcode.getPositionMGraf());
        result.setSource(bcode);
        return result;
    }

    @Override
    public RenderedImage createImage(BarcodeImageData barcodeImageData) throws BarcodeException {
        // No rendering happens here: the image was already built in build and stored in the data
        // object.
        return barcodeImageData.getImage();
    }
}
