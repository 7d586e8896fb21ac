/*
 * Checks equality of LoadingSourceContentEditorInput: a loaded input never equals an unloaded one
 * in either direction, and unloaded inputs are equal and have equal hash codes.
 */
package de.dorrevia.mtext.workbench.common.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dorrevia.mtext.format.SourceContent;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class LoadingSourceContentEditorInputTest {

    /**
     * Inputs differ only by name; the source content is empty and the other arguments are null.
     */
    private static LoadingSourceContentEditorInput input(String name) {
        return new LoadingSourceContentEditorInput(null, null, name, null, null, null,
                new SourceContent(new StringReader("")), null, null);
    }

    @Test
    void equalInputsHaveEqualHashCodesAndLoadedNeverEqualsUnloaded() throws Exception {
        LoadingSourceContentEditorInput loaded = input("a");
        loaded.loadSourceContent(null);
        LoadingSourceContentEditorInput unloaded = input("a");

        // Both directions are checked, since equals must be symmetric.
        assertFalse(loaded.equals(unloaded));
        assertFalse(unloaded.equals(loaded));

        // Unloaded inputs are equal whatever their names.
        LoadingSourceContentEditorInput other = input("b");
        assertEquals(unloaded, other);
        // Equal objects must have equal hash codes, or hash sets and maps would treat them as
        // different.
        assertEquals(unloaded.hashCode(), other.hashCode());
    }
}
