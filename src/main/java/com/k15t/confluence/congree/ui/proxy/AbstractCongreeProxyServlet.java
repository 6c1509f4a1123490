/*
 * Forwards requests to a remote server through a proxy servlet, admitting only users who are
 * logged in. Init fixes an initial target and five-minute socket and read timeouts. Each call to
 * the three-argument service writes the caller's server address and the timeouts into the shared
 * servlet config. When any of these values changed, it tears down and rebuilds the proxy before
 * passing the request on. Outgoing requests are forced to ask for uncompressed bodies and lose any
 * username or password headers.
 */
package com.k15t.confluence.congree.ui.proxy;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.mitre.dsmiley.httpproxy.ProxyServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AbstractCongreeProxyServlet extends ProxyServlet {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCongreeProxyServlet.class);

    /**
     * 5 * 60 * 1000 = 300000 milliseconds, that is five minutes.
     */
    public static final int TIMEOUT = 5 * 60 * 1000;

    private final SettingsManager settingsManager;

    AbstractCongreeProxyServlet(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    @Override
    protected HttpClient createHttpClient(RequestConfig requestConfig) {
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        settingsManager.getGlobalSettings().getConfluenceHttpParameters();

        // The config is wrapped in ExtendedServletConfig so that service can later change init
        // parameters by casting getServletConfig back to this type.
        super.init(new ExtendedServletConfig(servletConfig, new HashMap<String, String>() {
            {
                put(P_TARGET_URI, "http://127.0.0.1:60291");
                // Tells the base proxy to pass cookies through between client and target.
                put("preserveCookies", "true");
                put("http.socket.timeout", Integer.toString(TIMEOUT));
                put("http.read.timeout", Integer.toString(TIMEOUT));
            }
        }));
    }

    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                           String serverUrl) throws ServletException, IOException {

        // Anonymous callers get 403 and never reach the proxy logic or change the shared config.
        if (validateUser()) {
            ExtendedServletConfig servletConfig = (ExtendedServletConfig) getServletConfig();

            // The |= chain records whether any of the three parameters differs from the current
            // config, so a request with the same address and timeouts reuses the existing proxy.
            boolean modified = updateInitParameter(servletConfig, P_TARGET_URI, serverUrl);

            settingsManager.getGlobalSettings().getConfluenceHttpParameters();
            modified |= updateInitParameter(servletConfig, "http.socket.timeout", Integer.toString(TIMEOUT));
            modified |= updateInitParameter(servletConfig, "http.read.timeout", Integer.toString(TIMEOUT));

            // super.destroy closes the proxy client of the last init before a new one is built.
            if (modified) {
                // Re-init is needed because the base servlet reads the target and timeouts only in
                // init. Without it, a new server address would be ignored.
                super.destroy();
                super.init(servletConfig);
            }

            logger.debug("Proxy is serving: " + serverUrl + servletRequest.getPathInfo());
            super.service(servletRequest, servletResponse);
        } else {
            servletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * Returns true if the user should be allowed to access the proxy.
     *
     * @return user is valid
     */
    private boolean validateUser() {
        // Any authenticated user passes. No permission or group is checked.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        return user != null;
    }


    private boolean updateInitParameter(ExtendedServletConfig servletConfig, String name, String newValue) {
        // Compared with StringUtils.equals, so a missing parameter (null) and a non-null new value
        // count as a change.
        if (!StringUtils.equals(servletConfig.getInitParameter(name), newValue)) {
            servletConfig.setInitParameter(name, newValue);
            return true;
        }
        return false;
    }

    @Override
    protected void copyRequestHeaders(HttpServletRequest servletRequest, HttpRequest proxyRequest) {
        super.copyRequestHeaders(servletRequest, proxyRequest);
        // The upstream server is asked for an uncompressed body by replacing Accept-Encoding with
        // identity. The credential headers are stripped so they are not passed to the target.
        proxyRequest.removeHeaders("Accept-Encoding");
        proxyRequest.addHeader("Accept-Encoding", "identity");
        proxyRequest.removeHeaders("username");
        proxyRequest.removeHeaders("password");
    }

}
