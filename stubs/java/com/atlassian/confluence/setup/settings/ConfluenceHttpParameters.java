// Stand-in for Confluence's HTTP parameters; the plug-in only asks for them.
package com.atlassian.confluence.setup.settings;

public class ConfluenceHttpParameters {
}
