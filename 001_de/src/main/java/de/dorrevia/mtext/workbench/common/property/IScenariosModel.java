package de.dorrevia.mtext.workbench.common.property;

import java.util.List;

/**
 * Modell, welches die Auswahl der konfigurierten Szenarien erlaubt
 */
public interface IScenariosModel {

    /**
     * Liefert eine Liste mit allen verfügbaren Szenarien.
     */
    List<Scenario> getAvailableScenarios();

    /**
     * Liefert das Szenario, das als Aktiv angesehen wird.
     */
    Scenario getActiveScenario();

    /**
     * Liefert {@code true}, falls keine Szenarien konfiguriert sind.
     */
    boolean isEmpty();

    /**
     * Liefert eine Szenario anhand seiner ID.
     */
    Scenario getScenario(String id);
}
