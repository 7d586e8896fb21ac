/*
 * Unchecked exception type with an optional message; it declares nothing else.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

public class EComponentIdNotUnique extends RuntimeException {
    public EComponentIdNotUnique() {
    }

    public EComponentIdNotUnique(String s) {
        super(s);
    }

}
