/*
 * Reads the current config, posts the trust secret, third-party identifier and user name as a
 * UTF-8 form to the access token URL, and returns the access_token field of the JSON reply. The
 * config is read anew per call, so a changed secret or URL takes effect at once.
 */
package com.k15t.confluence.congree.services.token;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.confluence.congree.services.config.ConfigurationManager;
import com.k15t.confluence.congree.services.config.IntegrationConfig;
import com.k15t.confluence.congree.services.webapi.impl.DefaultCongreeClient;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Fetches a fresh access token for the logged-in user on every call.
 */
@Named
public class CongreeTokenManager {

    @Inject
    private ConfigurationManager configurationManager;

    public String getAccessTokenAsString() throws IOException {
        IntegrationConfig config = configurationManager.getConfig();
        HttpPost request = new HttpPost(config.getAccessTokenUrl());
        request.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("secret", config.getTrustCMSSecret()),
                new BasicNameValuePair("thirdPartyIdentifier", config.getThirdPartyIdentifier()),
                new BasicNameValuePair("userName", AuthenticatedUserThreadLocal.get().getName())), "UTF-8"));

        // The client is closed after each call, and the reply body is read inside the block,
        // before that happens.
        try (CloseableHttpClient client = DefaultCongreeClient.newHttpClient()) {
            String content = EntityUtils.toString(client.execute(request).getEntity(), "UTF-8");
            JsonNode token = new ObjectMapper().readTree(content).get("access_token");
            // The HTTP status is not checked. Only the presence of access_token decides, and the
            // raw reply, such as an error message body, goes into the exception text.
            if (token == null) {
                throw new IOException("No access token: " + content);
            }
            // A JSON null or non-text access_token passes the null check as a node, and
            // getTextValue then returns null.
            return token.getTextValue();
        }
    }

}
