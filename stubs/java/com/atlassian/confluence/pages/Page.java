// Stand-in for a Confluence page.
package com.atlassian.confluence.pages;

public interface Page {
    String getBodyAsString();
}
