/*
 * Holds the settings for reaching the remote checking service and turns the base REST address into
 * full endpoint addresses. The plain fields are read through getters, while the path templates and
 * the derived address getters are marked JsonIgnore so Jackson leaves them out of JSON. The
 * validity flag starts false and setValid can only turn it true.
 */
package com.k15t.confluence.congree.services.config;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class IntegrationConfig implements Serializable {

    private boolean valid;
    private String restApiUrl;
    private String cwiUrl;
    private String accessTokenUrl;
    private String trustCMSSecret;
    private String thirdPartyIdentifier;


    @JsonIgnore
    final String RULESET_URL = "/api/Settings/v1/Document";
    @JsonIgnore
    final String LANGUAGE_URL = "/api/Settings/v1/Document/%s/LanguageSettings";
    @JsonIgnore
    final String PAGECHECK_URL = "/api/Linguistic/v1/Check?ruleSet=%s";

    public IntegrationConfig() {

    }


    public boolean isValid() {
        return valid;
    }

    public void setValid() {
        this.valid = true;
    }

    public String getRestApiUrl() {
        return restApiUrl;
    }

    public String getCwiUrl() {
        return cwiUrl;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    public String getTrustCMSSecret() {
        return trustCMSSecret;
    }

    public String getThirdPartyIdentifier() {
        return thirdPartyIdentifier;
    }

    @JsonIgnore
    public String getRuleSetsUrl() {
        // Plain concatenation with no separator, so restApiUrl is expected to have no trailing
        // slash or the result holds a double slash.
        return restApiUrl + RULESET_URL;
    }

    @JsonIgnore
    public String getLanguageUrl() {
        return restApiUrl + LANGUAGE_URL;
    }

    @JsonIgnore
    public String getPageCheckUrl() {
        return restApiUrl + PAGECHECK_URL;
    }

}
