// Stand-in for Confluence's global settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    public ConfluenceHttpParameters getConfluenceHttpParameters() {
        return new ConfluenceHttpParameters();
    }
}
