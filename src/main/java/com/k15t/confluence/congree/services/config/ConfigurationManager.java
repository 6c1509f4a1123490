/*
 * Each call reads the JSON string under CONFIG_KEY and maps it with Jackson to an
 * IntegrationConfig. When nothing is stored, the call returns a default IntegrationConfig.
 */
package com.k15t.confluence.congree.services.config;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads the integration config, stored as JSON in the global plugin settings.
 */
@Named
public class ConfigurationManager {

    public static final String CONFIG_KEY = "com.k15t.confluence.congree.config";

    @Inject
    private PluginSettingsFactory pluginSettingsFactory;

    public IntegrationConfig getConfig() {
        Object config = pluginSettingsFactory.createGlobalSettings().get(CONFIG_KEY);
        try {
            // The stored value must be a String, or the cast throws ClassCastException.
            return config == null ? new IntegrationConfig() : new ObjectMapper().readValue((String) config, IntegrationConfig.class);
        } catch (IOException e) {
            // Malformed JSON surfaces as an unchecked exception, so callers need no IOException
            // handling.
            throw new UncheckedIOException(e);
        }
    }

}
