// Stand-in for Confluence's page manager.
package com.atlassian.confluence.pages;

public interface PageManager {
    Page getPage(long id);
}
