// Stand-in for the plug-in settings factory that the host hands the plug-in.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
