package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The editor window's default menu layout: its File menu offers no Reopen, which only the code's own
 * calls can perform (they hand in the content to reopen with, a menu hands in none).
 */
class EditorMenuLayoutTest {

    @Test
    void theFileMenuOffersNoReopen() throws Exception {
        UIConfiguration layout = new UIConfiguration();
        try (InputStream in = SwingWindowProxy.class.getResourceAsStream(UIConfiguration.EDITOR_CONFIGURATION_XML)) {
            layout.loadFromXml(in);
        }
        List<String> file = layout.getMenus().stream().filter(menu -> "File".equals(menu.getName()))
                .flatMap(menu -> menu.getComponents().stream()).filter(UIItem.class::isInstance)
                .map(item -> ((UIItem) item).getActionId()).collect(Collectors.toList());
        assertTrue(file.contains("Save"), file.toString());
        assertFalse(file.contains("Reopen"), file.toString());
    }
}
