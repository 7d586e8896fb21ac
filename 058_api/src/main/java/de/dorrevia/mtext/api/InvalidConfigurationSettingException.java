package de.dorrevia.mtext.api;

/**
 * In einer Konfiguration ist ein ungültiger Wert für eine Einstellung angegeben worden.
 * 
 */
public class InvalidConfigurationSettingException extends ConfigurationException {
    public InvalidConfigurationSettingException() {
        super();
    }

    public InvalidConfigurationSettingException(String message) {
        super(message);
    }

    public InvalidConfigurationSettingException(String message, Throwable reason) {
        super(message, reason);
    }

    /**
     * This overload attaches the configuration that holds the invalid setting.
     */
    public InvalidConfigurationSettingException(String message, Configuration configuration) {
        super(message, configuration);
    }
}
