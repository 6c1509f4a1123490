/*
 * Sends authenticated requests to the remote checking service to score a page's text and to list
 * the rule sets (profiles) that can be chosen. Each request fetches a fresh access token from the
 * token manager and opens its own HTTP client, which is closed after the body is read. Endpoint
 * addresses come from the configuration manager on every call. Failures are printed and turned
 * into null or an empty list rather than thrown. A successful score is written back through the
 * page context manager.
 */
package com.k15t.confluence.congree.services.webapi.impl;

import com.atlassian.json.jsonorg.JSONObject;
import com.k15t.confluence.congree.data.PageContextManager;
import com.k15t.confluence.congree.integration.CongreeScrollTranslationsService;
import com.k15t.confluence.congree.integration.XhtmlUtil;
import com.k15t.confluence.congree.rest.model.JsonCongreeCheckedLevel;
import com.k15t.confluence.congree.rest.model.JsonProfile;
import com.k15t.confluence.congree.services.config.ConfigurationManager;
import com.k15t.confluence.congree.services.token.CongreeTokenManager;
import com.k15t.confluence.congree.services.webapi.CongreeClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class DefaultCongreeClient implements CongreeClient {

    private static final Logger logger = LoggerFactory.getLogger(DefaultCongreeClient.class);

    final String UTF8 = "UTF-8";


    @Inject
    private PageContextManager contentManager;

    @Inject
    private CongreeScrollTranslationsService congreeScrollTranslationsService;

    @Inject
    private CongreeTokenManager congreeTokenManager;

    @Inject
    private ConfigurationManager configurationManager;

    /**
     * useSystemProperties lets the JVM's standard networking system properties, such as proxy
     * settings, apply to every client built here.
     */
    public static CloseableHttpClient newHttpClient() {
        return HttpClientBuilder.create()
                .useSystemProperties()
                .build();
    }


    @SuppressWarnings("SameParameterValue")
    private String doAuthenticatedGet(final String url) {
        logger.debug("GET " + url);
        try {
            String token = congreeTokenManager.getAccessTokenAsString();
            try (CloseableHttpClient client = newHttpClient()) {
                final HttpGet request = new HttpGet(url);
                request.addHeader("Authorization", "bearer " + token);

                HttpResponse response = client.execute(request);
                return getResponseContent(response);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public HttpResponse doAuthenticatedGetTest(final String url, final String token) {
        try {
            HttpClient client = newHttpClient();

            final HttpGet request = new HttpGet(url);
            request.addHeader("Authorization", "bearer " + token);

            return client.execute(request);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the JSON body as UTF-8 with JSON content and accept headers. Like the GET helper, it
     * returns the response body text or null when anything throws.
     */
    private String doAuthenticatedPost(final String url, JSONObject requestBody) {
        logger.debug("POST " + url);
        try {

            String token = congreeTokenManager.getAccessTokenAsString();
            try (CloseableHttpClient client = newHttpClient()) {
                final HttpPost request = new HttpPost(url);
                final StringEntity params = new StringEntity(requestBody.toString(), UTF8);
                request.setEntity(params);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.addHeader("Authorization", "bearer " + token);

                final HttpResponse response = client.execute(request);
                return getResponseContent(response);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The body is returned whatever the status code. The status is only logged, so error responses
     * reach callers as ordinary text and must be told apart by their content.
     */
    private String getResponseContent(HttpResponse response) {
        final String result;
        try {
            result = IOUtils.toString(response.getEntity().getContent(), UTF8);

            logger.debug("Returned status code: '" + response.getStatusLine().getStatusCode() + "'");
            logger.debug("Returned status reason: '" + response.getStatusLine().getReasonPhrase() + "'");

            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    public JsonCongreeCheckedLevel updateScore(String profileId, long pageId, @Nullable String languageKey) {
        final String content;
        JsonCongreeCheckedLevel result = new JsonCongreeCheckedLevel();

        if (StringUtils.isNotEmpty(profileId) && !StringUtils.equals(profileId, "null")) {
            content = congreeScrollTranslationsService.getEditorContent(pageId, languageKey);

            try {
                // Content equal to the normalized form of an empty paragraph, or of a paragraph
                // holding only a line break, counts as empty, so those pages never reach the
                // service.
                if (StringUtils.isBlank(content) || StringUtils.equals(content, XhtmlUtil.enforceValidXhtml("<p></p>"))
                        || StringUtils.equals(content, XhtmlUtil.enforceValidXhtml("<p><br clear=\"none\"></br></p>"))) {
                    // An empty page is stored with a score of zero and the current time, just as a
                    // real result would be.
                    result = new JsonCongreeCheckedLevel(profileId, 0D, System.currentTimeMillis());
                    contentManager.update("" + pageId, languageKey, result);
                    return result;
                }

                JSONObject requestBody = createLinguisticCheckBodyRequest(content);
                String pageCheckUrl = configurationManager.getConfig().getPageCheckUrl();

                // A profile id such as "My Rules" encodes to "My+Rules", and the plus is then
                // turned into "%20", giving ruleSet=My%20Rules, because a plus in the query would
                // otherwise be read differently.
                final String res = doAuthenticatedPost(String.format(pageCheckUrl,
                        URLEncoder.encode(profileId, UTF8).replace("+", "%20")), requestBody);
                final ObjectMapper objectMapper = new ObjectMapper();
                final JsonNode jsonNode = objectMapper.readTree(res);
                final Double releaseLevel;
                // An error body has no Reporting node. In that case only the message is logged,
                // nothing is stored, and the blank result made at the start is returned.
                if (jsonNode.get("Reporting") != null) {
                    releaseLevel = jsonNode.get("Reporting").get("ReleaseLevel").getDoubleValue();
                    logger.debug("Returned release Level: '" + releaseLevel + "'");
                    result = new JsonCongreeCheckedLevel(profileId, releaseLevel, System.currentTimeMillis());
                    contentManager.update("" + pageId, languageKey, result);

                } else {
                    logger.error("Returned error - release level can't be parsed due to:'" + jsonNode.get("Message") + "'");
                }

                return result;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Asks only for the reporting section, which carries ReleaseLevel. Term lists, context mapping
     * and term candidate extraction are switched off.
     */
    private JSONObject createLinguisticCheckBodyRequest(String content) {
        JSONObject requestBody = new JSONObject();
        JSONObject options = new JSONObject();

        requestBody.put("Xml", content);

        options.put("IncludeValidTerms", false);
        options.put("IncludeReporting", true);
        options.put("IncludeContextMapping", false);
        options.put("ExtractTermCandidates", false);

        requestBody.put("Options", options);

        return requestBody;
    }

    @Override
    public List<String> updateScore() {
        // The bulk variant always throws, so callers must use the per-page overload.
        throw new NotImplementedException("bulk check not yet implemented!");
    }


    @Override
    public List<JsonProfile> getProfiles(@Nullable String language) {
        final String rulesetsUrl = configurationManager.getConfig().getRuleSetsUrl();
        final String languageUrl = configurationManager.getConfig().getLanguageUrl();
        final List<JsonProfile> results = new ArrayList<>();


        if (StringUtils.isEmpty(language) || StringUtils.equals(language, "null")) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                String rulesetsContent = doAuthenticatedGet(rulesetsUrl);
                if (rulesetsContent == null) {
                    return results;
                }
                // The list endpoint is read as a JSON array of rule set names.
                List<String> rulesets = objectMapper.readValue(rulesetsContent, List.class);

                for (String ruleset : rulesets) {
                    if (!StringUtils.equalsIgnoreCase(ruleset, "Congree Standard")) {
                        results.add(new JsonProfile(ruleset));
                        logger.debug("Added ruleset '" + ruleset + "'");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Underscores become hyphens, so a key like en_US is compared as en-US against the
            // service's language codes.
            language = StringUtils.replace(language, "_", "-");
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                String rulesetsContent = doAuthenticatedGet(rulesetsUrl);
                if (rulesetsContent == null) {
                    return results;
                }
                List<String> rulesets = objectMapper.readValue(rulesetsContent, List.class);


                for (String ruleset : rulesets) {
                    // One extra GET is made per rule set, so N rule sets cost N+1 requests. A set
                    // whose language settings cannot be fetched is skipped without ending the
                    // loop.
                    String languageContent = doAuthenticatedGet(String.format(languageUrl,
                            URLEncoder.encode(ruleset, UTF8).replace("+", "%20")));
                    if (languageContent == null) {
                        continue;
                    }
                    final JsonNode jsonNode = objectMapper.readTree(languageContent);
                    // An error body has no LanguageSettings; path gives a null language, so the
                    // ruleset does not match.
                    String rulesetLanguage = jsonNode.path("LanguageSettings").path("Language").getTextValue();
                    logger.debug("Found rulesetLanguage '" + rulesetLanguage + "'");
                    logger.debug("Found ruleset '" + ruleset + "'");

                    // A set is kept when its language equals the given key or the key's
                    // alternative form from the translations service.
                    if ((StringUtils.equals(language, rulesetLanguage)
                            || StringUtils.equals(congreeScrollTranslationsService.getAlternativeLanguageKey(language), rulesetLanguage))
                            && !StringUtils.equalsIgnoreCase(ruleset, "Congree Standard")) {

                        results.add(new JsonProfile(ruleset));
                        logger.debug("Added ruleset '" + ruleset + "'");

                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

}
