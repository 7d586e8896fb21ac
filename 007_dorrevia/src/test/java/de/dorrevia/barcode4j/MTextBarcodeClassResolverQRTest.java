/*
 * Checks that the bean class the resolver returns for "qr" draws a QR symbol that the ZXing reader
 * decodes back to the same text and error correction level. qrBean instantiates and sizes the
 * bean, and each test sets one option on it. drawAndRead then paints the symbol through Java2D
 * onto a white image and decodes its pixels. A failed decode throws, which fails the test.
 */
package de.dorrevia.barcode4j;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.barcode4j.impl.qr.QRCodeBean;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

class MTextBarcodeClassResolverQRTest {

    private static QRCodeBean qrBean() throws Exception {
        // as the barcode generator creates it: bean class resolved by the name "qr", 0.5 mm modules
        AbstractBarcodeBean bean = (AbstractBarcodeBean) new MTextBarcodeClassResolver().resolveBean("qr")
                .getDeclaredConstructor().newInstance();
        // The quiet zone is left off because drawAndRead paints its own white border around the
        // symbol.
        bean.doQuietZone(false);
        bean.setModuleWidth(0.5);
        bean.setBarHeight(0.5);
        return (QRCodeBean) bean;
    }

    private static Result drawAndRead(AbstractBarcodeBean bean, String msg) throws Exception {
        // 4 px per mm, so 2 px per module, and a white margin of 40 px around the symbol
        int w = (int) Math.ceil(bean.calcDimensions(msg).getWidthPlusQuiet() * 4) + 80;
        BufferedImage image = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, w, w);
        g2d.setColor(Color.BLACK);
        // Translating before scaling keeps the offset at 40 device pixels; in the other order it
        // would be scaled to 160 px.
        g2d.translate(40, 40);
        g2d.scale(4, 4);
        bean.generateBarcode(new Java2DCanvasProvider(g2d, 0), msg);
        g2d.dispose();
        int[] pixels = image.getRGB(0, 0, w, w, null, 0, w);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, pixels))));
    }

    @Test
    void qrSymbolCarriesMessageAndErrorLevel() throws Exception {
        QRCodeBean bean = qrBean();
        bean.setErrorCorrectionLevel('H');
        Result result = drawAndRead(bean, "Invoice 4711, Gr\u00fc\u00dfe");
        assertEquals("Invoice 4711, Gr\u00fc\u00dfe", result.getText());
        assertEquals("H", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    void utf8EncodingCarriesTextBeyondLatin1() throws Exception {
        QRCodeBean bean = qrBean();
        bean.setEncoding("UTF-8");
        Result result = drawAndRead(bean, "Preis 10 \u20ac, \u0141\u00f3d\u017a");
        assertEquals("Preis 10 \u20ac, \u0141\u00f3d\u017a", result.getText());
        // No level is set in this test, so L is the level the bean writes on its own.
        assertEquals("L", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }
}
