/*
 * Checks that a DATETIME definition picks its default output format on each call, so a GERMANY
 * lookup made first does not decide what a later US lookup returns.
 */
package de.dorrevia.mtext.tonic.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.data.format.DataNodeFormatFactory;

import org.junit.jupiter.api.Test;

class AbstractDataNodeDefTest {

    @Test
    void defaultOutputFormatFollowsTheLanguageOfEachCall() {
        DataNodeDef def = new DataNodeDef.Builder().setName("Date").setDataType(DataType.DATETIME).build();

        // The result is discarded; this call exists so that the US lookup below is not the
        // definition's first lookup.
        def.getOutputFormat(Language.GERMANY);

        assertEquals(DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(DataType.DATETIME, true, Language.US),
                def.getOutputFormat(Language.US));
    }
}
