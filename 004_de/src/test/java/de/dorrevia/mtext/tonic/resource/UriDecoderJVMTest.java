package de.dorrevia.mtext.tonic.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A resource URI is decoded: percent escapes become the characters they stand for.
 */
class UriDecoderJVMTest {

    @Test
    void decodesPercentEscapes() {
        assertEquals("mtx:/DEMO/Letters/My Letter", new UriDecoderJVM().decode("mtx:/DEMO/Letters/My%20Letter"));
    }
}
