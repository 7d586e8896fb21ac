/*
 * Lists the barcode symbologies the barcode code can select from.
 */
package de.dorrevia.mtext.barcode;

public enum BarcodeType {
    ECC200, PDF417, CODE39, CODE39EXTENDED, ITV25, CODE128, QR, EAN128, EAN13, EAN8;
}
