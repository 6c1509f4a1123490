// Stand-in for Confluence's settings manager, which the host hands the plug-in.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
    Settings getGlobalSettings();
}
