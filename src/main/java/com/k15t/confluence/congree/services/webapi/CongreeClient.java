/*
 * Declares the service calls the plug-in makes; the page check and the profile listing take a
 * nullable language, and the test treats null as no language filter.
 */
package com.k15t.confluence.congree.services.webapi;

import com.k15t.confluence.congree.rest.model.JsonCongreeCheckedLevel;
import com.k15t.confluence.congree.rest.model.JsonProfile;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.http.HttpResponse;

public interface CongreeClient {

    HttpResponse doAuthenticatedGetTest(String url, String token);

    JsonCongreeCheckedLevel updateScore(String profileId, long pageId, @Nullable String languageKey);

    List<String> updateScore();

    List<JsonProfile> getProfiles(@Nullable String language);

}
