/*
 * Each static method forwards its arguments unchanged to one constructor in this package and
 * returns the new object, so no state is kept.
 */
package org.apache.pdfbox.pdmodel.font;

// Exposes package-private font constructors to code outside this package.
public class PDFBoxFontInternals {

    /**
     * The private constructor stops instances being made; callers use only the static methods.
     */
    private PDFBoxFontInternals() {
    }

    public static PDPanoseClassification newPDPanoseClassification(byte[] nums) {
        return new PDPanoseClassification(nums);
    }

    public static CIDSystemInfo newCIDSystemInfo(String registry, String ordering, int supplement) {
        return new CIDSystemInfo(registry, ordering, supplement);
    }
    
}
