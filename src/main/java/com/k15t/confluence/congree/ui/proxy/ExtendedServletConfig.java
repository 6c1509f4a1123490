/*
 * Wraps the container's ServletConfig: the servlet name and context pass through, and init
 * parameters come from the given map first. The map is kept, not copied, so setInitParameter also
 * changes the caller's map.
 */
package com.k15t.confluence.congree.ui.proxy;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The container's servlet config with init parameters that take precedence over its own.
 */
class ExtendedServletConfig implements ServletConfig {

    private final ServletConfig servletConfig;
    private final Map<String, String> initParameters;

    ExtendedServletConfig(ServletConfig servletConfig, Map<String, String> initParameters) {
        this.servletConfig = servletConfig;
        this.initParameters = initParameters;
    }

    @Override
    public String getServletName() {
        return servletConfig.getServletName();
    }

    @Override
    public ServletContext getServletContext() {
        return servletConfig.getServletContext();
    }

    @Override
    public String getInitParameter(String name) {
        // containsKey rather than a null check on get, so a name mapped to null gives null and
        // does not fall back to the container.
        return initParameters.containsKey(name) ? initParameters.get(name) : servletConfig.getInitParameter(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        // A TreeSet merges both name sets, sorted and without duplicates, e.g. map {b} and
        // container {a, b} give a, b.
        Set<String> names = new TreeSet<>(initParameters.keySet());
        names.addAll(Collections.list(servletConfig.getInitParameterNames()));
        return Collections.enumeration(names);
    }

    void setInitParameter(String name, String value) {
        initParameters.put(name, value);
    }

}
