/*
 * Runs the plug-in's components end to end. start() launches CongreeServerStandIn on a free
 * loopback port, boots ConfluenceStandIn from the home JSON pointed at that port, and signs in
 * admin on the test thread. All tests share these static objects and the host's settings map, so a
 * test that changes settings must put them back.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.confluence.congree.rest.model.JsonCongreeCheckedLevel;
import com.k15t.confluence.congree.rest.model.JsonProfile;
import com.k15t.confluence.congree.services.config.ConfigurationManager;
import com.k15t.confluence.congree.services.token.CongreeTokenManager;
import com.k15t.confluence.congree.services.webapi.CongreeClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest {

    static CongreeServerStandIn service;
    static ConfluenceStandIn host;
    static CongreeClient client;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; each rule set is name=language, so Congree
        // Standard and Manual are en-US and Handbuch is de-DE.
        service = new CongreeServerStandIn(0, "s3cret", "Congree Standard=en-US", "Manual=en-US", "Handbuch=de-DE");
        // Every :8091 in the home JSON becomes the real port, so the configured service URLs reach
        // the server just started.
        host = new ConfluenceStandIn(new JSONObject(Files.readString(Path.of("stubs/confluence-home.json"))
                .replace(":8091", ":" + service.server.getAddress().getPort())));
        client = host.context.getBean(CongreeClient.class);
        // CongreeTokenManager reads the user name from this thread local on the calling thread.
        // Proxy requests instead run on server threads, where the host's filter sets the user.
        AuthenticatedUserThreadLocal.set(() -> "admin");
    }

    @Test
    public void proxyForwardsOnlyLoggedInUsers() throws Exception {
        Server server = host.serve(0);
        try {
            HttpURLConnection connection = open(server, "Basic YWRtaW46eA==");
            String echo = new String(connection.getInputStream().readAllBytes());
            // The proxy must map /congree/proxy/editor to /cwi/editor on the service and keep the
            // query.
            assertTrue(echo, echo.startsWith("GET /cwi/editor?doc=1\n"));
            // The request asked for gzip, yet the forwarded header must read identity; HttpServer
            // shows header names with only the first letter in upper case.
            assertTrue(echo, echo.contains("Accept-encoding: identity\n"));
            // The username and password headers set in open() must not reach the service.
            assertFalse(echo, echo.contains("Username") || echo.contains("Password"));
            // Without Authorization the host's filter sets no user, and the proxy must answer 403.
            assertEquals(403, open(server, null).getResponseCode());
        } finally {
            server.stop();
        }
    }

    private static HttpURLConnection open(Server server, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getURI() + "/congree/proxy/editor?doc=1").openConnection();
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("username", "u");
        connection.setRequestProperty("password", "p");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        return connection;
    }

    @Test
    public void pageCheckStoresComputedLevelPerPageAndLanguage() throws Exception {
        JsonCongreeCheckedLevel level = client.updateScore("Manual", 101, null);
        // The service computes 100 × sentences of at most 20 words / all sentences, so the test
        // expects three in four sentences of page 101 to be short.
        assertEquals(75.0, level.getReleaseLevel(), 0.001);
        assertEquals(100.0, client.updateScore("Handbuch", 101, "de").getReleaseLevel(), 0.001);
        // 0.0 means page 102 has sentences and none of them has 20 words or fewer.
        assertEquals(0.0, client.updateScore("Manual", 102, null).getReleaseLevel(), 0.001);
        assertTrue(host.settings.containsValue(new ObjectMapper().writeValueAsString(level)));
        // Keys hold page and language but no profile, so an unchanged size shows only that no new
        // key appeared.
        int stored = host.settings.size();
        assertNull(client.updateScore("Unknown", 101, null).getReleaseLevel());
        assertNull(client.updateScore("null", 101, null));
        assertEquals(stored, host.settings.size());
    }

    @Test
    public void ruleSetsLeaveOutStandardAndMatchLanguage() {
        // Congree Standard is left out, and the order is the order in which the rule sets were
        // given to the service.
        assertEquals("[Manual, Handbuch]", names(null));
        assertEquals("[Handbuch]", names("de"));
        // The underscore form en_US must still match Manual's en-US.
        assertEquals("[Manual]", names("en_US"));
        Object config = host.settings.get(ConfigurationManager.CONFIG_KEY);
        // An empty restApiUrl must make every listing empty; the finally block restores the stored
        // config because the other tests share it.
        host.settings.put(ConfigurationManager.CONFIG_KEY, new JSONObject((String) config).put("restApiUrl", "").toString());
        try {
            assertEquals("[]", names(null));
            assertEquals("[]", names("de"));
        } finally {
            host.settings.put(ConfigurationManager.CONFIG_KEY, config);
        }
    }

    private static String names(String language) {
        return client.getProfiles(language).stream().map(JsonProfile::getName).collect(Collectors.toList()).toString();
    }

    @Test
    public void tokenTestReturnsTheServiceAnswer() throws Exception {
        String url = "http://localhost:" + service.server.getAddress().getPort() + "/api/Settings/v1/Document";
        String token = host.context.getBean(CongreeTokenManager.class).getAccessTokenAsString();
        assertEquals(200, client.doAuthenticatedGetTest(url, token).getStatusLine().getStatusCode());
        // Only tokens the service issued pass; any other bearer value gets 401.
        assertEquals(401, client.doAuthenticatedGetTest(url, "forged").getStatusLine().getStatusCode());
    }

}
