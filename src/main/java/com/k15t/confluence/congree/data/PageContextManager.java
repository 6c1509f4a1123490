/*
 * Jackson turns the level into JSON text, which goes into the global plugin settings; a later
 * write to the same key replaces the earlier value.
 */
package com.k15t.confluence.congree.data;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.confluence.congree.rest.model.JsonCongreeCheckedLevel;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stores the checked level of a page, one entry per page and language.
 */
@Named
public class PageContextManager {

    @Inject
    private PluginSettingsFactory pluginSettingsFactory;

    public void update(String pageId, String languageKey, JsonCongreeCheckedLevel level) throws IOException {
        // Page 101 with language de gives the key com.k15t.confluence.congree.level.101.de, and a
        // null language gives ...level.101.null. The profile id is not part of the key, so checks
        // of one page and language with different profiles overwrite each other.
        pluginSettingsFactory.createGlobalSettings().put("com.k15t.confluence.congree.level." + pageId + "." + languageKey,
                new ObjectMapper().writeValueAsString(level));
    }

}
