package de.dorrevia.barcode4j.impl.qr;

import java.util.EnumMap;
import java.util.Map;

import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.output.Canvas;
import org.krysalis.barcode4j.output.CanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * Bean of the QR Code symbology for barcode4j, which the served barcode4j does not hold. The
 * symbol itself is encoded by ZXing; this bean lays its modules out on a barcode4j canvas. A
 * module is getModuleWidth() wide and getBarHeight() high.
 */
public class QRCodeBean extends AbstractBarcodeBean {

    /** Default module size: one dot at 72 dpi, in mm. */
    private static final double DEFAULT_MODULE_WIDTH = UnitConv.in2mm(1.0 / 72);

    /** The QR quiet zone is four modules wide. */
    private static final int QUIET_ZONE_MODULES = 4;

    private ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;

    private String encoding = "ISO-8859-1";

    public QRCodeBean() {
        this.moduleWidth = DEFAULT_MODULE_WIDTH;
        this.height = DEFAULT_MODULE_WIDTH;
        setQuietZone(QUIET_ZONE_MODULES * DEFAULT_MODULE_WIDTH);
    }

    /**
     * @param level one of 'L', 'M', 'Q' and 'H'
     */
    public void setErrorCorrectionLevel(char level) {
        this.errorCorrectionLevel = ErrorCorrectionLevel.valueOf(String.valueOf(level));
    }

    /**
     * @param encoding name of the charset that text in byte mode is encoded with
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    private ByteMatrix encode(String msg) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, encoding);
        try {
            return Encoder.encode(msg, errorCorrectionLevel, hints).getMatrix();
        } catch (WriterException e) {
            throw new IllegalArgumentException("Message cannot be encoded as QR Code: " + e.getMessage(), e);
        }
    }

    private BarcodeDimension calcDimensions(ByteMatrix matrix) {
        double width = matrix.getWidth() * getModuleWidth();
        double height = matrix.getHeight() * getBarHeight();
        double qz = hasQuietZone() ? getQuietZone() : 0;
        double qzV = hasQuietZone() ? getVerticalQuietZone() : 0;
        return new BarcodeDimension(width, height, width + 2 * qz, height + 2 * qzV, qz, qzV);
    }

    @Override
    public BarcodeDimension calcDimensions(String msg) {
        return calcDimensions(encode(msg));
    }

    @Override
    public double getBarWidth(int width) {
        return width * getModuleWidth();
    }

    @Override
    public void generateBarcode(CanvasProvider canvasProvider, String msg) {
        ByteMatrix matrix = encode(msg);
        BarcodeDimension dim = calcDimensions(matrix);
        Canvas canvas = new Canvas(canvasProvider);
        canvas.establishDimensions(dim);
        double w = getModuleWidth();
        double h = getBarHeight();
        for (int y = 0; y < matrix.getHeight(); y++) {
            int x = 0;
            while (x < matrix.getWidth()) {
                if (matrix.get(x, y) == 1) {
                    // one rectangle for each run of dark modules in a row
                    int start = x;
                    while (x < matrix.getWidth() && matrix.get(x, y) == 1) {
                        x++;
                    }
                    canvas.drawRectWH(dim.getXOffset() + start * w, dim.getYOffset() + y * h,
                            (x - start) * w, h);
                } else {
                    x++;
                }
            }
        }
    }
}
