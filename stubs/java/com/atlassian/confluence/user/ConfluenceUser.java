// Stand-in for a Confluence user.
package com.atlassian.confluence.user;

public interface ConfluenceUser {
    String getName();
}
