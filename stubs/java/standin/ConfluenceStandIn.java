// Stand-in for Confluence, the host of the plug-in: wires its components, mounts its servlets,
// signs requests in by HTTP Basic user name, and runs its client's jobs from the command line.
package standin;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.confluence.congree.services.config.ConfigurationManager;
import com.k15t.confluence.congree.services.webapi.CongreeClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import translations.TranslationService;

public class ConfluenceStandIn {

    final Map<String, Object> settings = new TreeMap<>();
    final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    ConfluenceStandIn(JSONObject home) {
        settings.put(ConfigurationManager.CONFIG_KEY, home.getJSONObject("config").toString());
        // Accepts values of any type, unlike SAL's plugin settings, which reject values other than
        // strings, lists, maps and properties.
        PluginSettings pluginSettings = new PluginSettings() {
            public Object get(String key) {
                return settings.get(key);
            }

            public Object put(String key, Object value) {
                return settings.put(key, value);
            }
        };
        context.registerBean(PluginSettingsFactory.class, () -> () -> pluginSettings);
        context.registerBean(SettingsManager.class, () -> Settings::new);
        // getPage never returns null here: the body is looked up only when getBodyAsString runs,
        // and an id missing from the pages throws a JSONException there, whereas Confluence's page
        // manager returns null for an unknown id.
        context.registerBean(PageManager.class, () -> id -> () -> home.getJSONObject("pages").getString("" + id));
        context.registerBean(TranslationService.class, () -> (id, language) ->
                home.getJSONObject("translations").getJSONObject("" + id).optString(language, null));
        context.scan("com.k15t.confluence.congree");
        context.refresh();
    }

    Server serve(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(server, "/plugins/servlet");
        handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
            String authorization = ((HttpServletRequest) request).getHeader("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                // Only the name before the first colon is used and the password is never checked,
                // unlike Confluence, which signs in a Basic request only when the password
                // matches.
                String name = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
                AuthenticatedUserThreadLocal.set(() -> name);
            }
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            Object created = context.getAutowireCapableBeanFactory().createBean(Class.forName(servlet.getAttribute("class")));
            handler.addServlet(new ServletHolder((Servlet) created),
                    servlet.getElementsByTagName("url-pattern").item(0).getTextContent());
        }
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        JSONObject home = new JSONObject(Files.readString(Path.of(args[0])));
        ConfluenceStandIn host = new ConfluenceStandIn(home);
        if (args[1].equals("serve")) {
            System.out.println("Serving " + host.serve(Integer.parseInt(args[2])).getURI());
            return;
        }
        AuthenticatedUserThreadLocal.set(() -> home.getString("user"));
        CongreeClient client = host.context.getBean(CongreeClient.class);
        if (args[1].equals("profiles")) {
            client.getProfiles(args.length > 2 ? args[2] : null).forEach(profile -> System.out.println(profile.getName()));
        } else if (args[1].equals("check")) {
            System.out.println(new ObjectMapper().writeValueAsString(
                    client.updateScore(args[3], Long.parseLong(args[2]), args.length > 4 ? args[4] : null)));
            host.settings.forEach((key, value) -> System.out.print(key.equals(ConfigurationManager.CONFIG_KEY) ? "" : key + " = " + value + "\n"));
        } else if (args[1].equals("test")) {
            HttpResponse response = client.doAuthenticatedGetTest(args[2], args[3]);
            System.out.println(response.getStatusLine() + "\n" + EntityUtils.toString(response.getEntity()));
        }
    }

}
