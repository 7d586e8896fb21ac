/*
 * Carries the encoding named by SET when it differs from the charset in use, so that the load can
 * be retried with it.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

class HunspellEncodingException extends RuntimeException {
    private final String actualEncoding;

    public HunspellEncodingException(String actualEncoding) {
        this.actualEncoding = actualEncoding;
    }

    /**
     * @return the actual encoding (e.g. "ISO8859-1").
     */
    public String getActualEncoding() {
        return actualEncoding;
    }
}
