package nl.dorvolio.zorgttp.pvm.service.configvalidator;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;
import nl.zorgttp.core.i18n.ITranslator;

/**
 * Checks the configuration before a run.
 */
public class ConfigFileValidator {

    /**
     * Every required key must have a translation.
     */
    public void validate(ITranslator translator, RequiredTranslatorKeys requiredKeys) throws ConfigValidationException {
        // Without required keys nothing is checked.
        if (requiredKeys != null) {
            // All missing keys are collected, so one exception names every one of them.
            List<String> missing = requiredKeys.getKeys().stream().filter(k -> !translator.isTranslationAvailable(k)).toList();
            if (!missing.isEmpty()) {
                throw new ConfigValidationException("Vertalingen ontbreken voor: " + missing);
            }
        }
    }

    /**
     * The application configuration holds no settings yet, so there is nothing to check.
     */
    public void validatePvmConfig(PvmConfig pvmConfig) throws ConfigValidationException {
    }
}
