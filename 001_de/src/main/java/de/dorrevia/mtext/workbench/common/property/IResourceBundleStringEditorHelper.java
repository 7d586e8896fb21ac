package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;

/**
 * Helferobjekt, um den ResourceStringEditor zu konfigurieren.
 */
public interface IResourceBundleStringEditorHelper {

    /**
     * Liefert einen Key, der bisher im Dokument noch nicht verwendet wird
     */
    String getFreeTranslationResourceKey();

    /**
     * Setzt den Wert für die Standardsprache
     */
    void setDefaultLanguageValue(String value);

    /**
     * Liefert den Wert für die Standardsprache.
     */
    String getDefaultLanguageValue();

    /**
     * Liefert das Locale, das beim Editorstart aktiv angezeigt werden soll
     */
    Locale getCurrentLocale();

    /**
     * Liefert die Locale, für die Übersetzungen existieren
     */
    List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException;

    /**
     * Liefert den Model Knoten, an dem das Property gelöst wurde.
     */
    default Object getTreeNode() {

        // The default returns null, meaning no model node is known. Implementations that resolve
        // the property at a node override this.
        return null;
    }
}
