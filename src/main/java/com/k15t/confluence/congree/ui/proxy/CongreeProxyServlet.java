/*
 * Forwards each request, whatever its HTTP method, to the web integration URL of the current
 * config, with all forwarding done by the inherited three-argument service method. The config is
 * read on every request, so a changed cwiUrl applies to the next request.
 */
package com.k15t.confluence.congree.ui.proxy;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.k15t.confluence.congree.services.config.ConfigurationManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Proxies a logged-in user's requests to the service's web integration.
 */
public class CongreeProxyServlet extends AbstractCongreeProxyServlet {

    private final ConfigurationManager configurationManager;

    /**
     * The host's bean factory builds the servlet with both components injected; settingsManager
     * goes to the parent.
     */
    public CongreeProxyServlet(SettingsManager settingsManager, ConfigurationManager configurationManager) {
        super(settingsManager);
        this.configurationManager = configurationManager;
    }

    @Override
    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws ServletException, IOException {
        service(servletRequest, servletResponse, configurationManager.getConfig().getCwiUrl());
    }

}
