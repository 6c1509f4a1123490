/*
 * Carries one profile's name, fixed when it is built.
 */
package com.k15t.confluence.congree.rest.model;

public class JsonProfile {

    private final String name;

    public JsonProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
