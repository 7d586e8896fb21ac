/*
 * Extends the default barcode4j resolver so that barcode type names resolve to implementation
 * class names: DataMatrix, Code39 and a QR class in this package tree.
 */
package de.dorrevia.barcode4j;

import org.krysalis.barcode4j.DefaultBarcodeClassResolver;

public class MTextBarcodeClassResolver extends DefaultBarcodeClassResolver {

    public MTextBarcodeClassResolver() {
        registerBarcodeClass("datamatrix",
                "org.krysalis.barcode4j.impl.datamatrix.DataMatrix", true);
        registerBarcodeClass("code39",
                "org.krysalis.barcode4j.impl.code39.Code39", true);
        registerBarcodeClass("qr",
                "de.dorrevia.barcode4j.impl.qr.QRCode", true);
        // These two aliases point to the same QR class as "qr" but leave out the true flag that
        // the other three registrations pass.
        registerBarcodeClass("qrcode",
                "de.dorrevia.barcode4j.impl.qr.QRCode");
        registerBarcodeClass("qr-code",
                "de.dorrevia.barcode4j.impl.qr.QRCode");
    }
}
