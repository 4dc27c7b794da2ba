/*
 * Stand-in for the AEM host (AEM is not available here): on served Apache Sling mocks, it does AEM's
 * part for this bundle and no more. OSGi: registers, injects and activates the bundle's components from
 * the SCR descriptors the build generates (OSGI-INF/*.xml of the classes folders), with configurations
 * from <configDir>/<pid>.cfg. Repository: a mock JCR, with an optional content file in Sling's JSON
 * content format loaded at /content. HTTP: requests on a registered servlet's sling.servlet.paths go to
 * that servlet; POST /etc/workflow/instances (model, payload, PROCESS_ARGS) runs a workflow process step.
 *
 * Start: java standin.AemHost <configDir> [content.json] [port (4502)]
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.loader.ContentLoader;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AemHost {

    public final BundleContext bundleContext = MockOsgi.newBundleContext();
    public final ResourceResolver resolver;

    public AemHost(Map<String, Map<String, Object>> configs, String contentFile) throws Exception {
        ResourceResolverFactory factory = MockSling.newResourceResolverFactory(ResourceResolverType.JCR_MOCK, bundleContext);
        resolver = factory.getAdministrativeResourceResolver(null);
        bundleContext.registerService(WorkflowService.class, new WorkflowService() { }, null);
        if (contentFile != null) {
            new ContentLoader(resolver).json(contentFile, "/content");
        }
        activateComponents(configs);
    }

    public static void main(String[] args) throws Exception {
        AemHost host = new AemHost(loadConfigs(args[0]), args.length > 1 ? args[1] : null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 4502;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", host::handle);
        server.start();
        System.out.println("AEM host stand-in on http://localhost:" + port);
    }

    /** The configurations of a folder of <pid>.cfg files (Java properties), by pid. */
    public static Map<String, Map<String, Object>> loadConfigs(String configDir) throws Exception {
        Map<String, Map<String, Object>> configs = new HashMap<>();
        for (File file : new File(configDir).listFiles((dir, name) -> name.endsWith(".cfg"))) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            Map<String, Object> config = new HashMap<>();
            properties.stringPropertyNames().forEach(key -> config.put(key, properties.getProperty(key)));
            configs.put(file.getName().replaceFirst("\\.cfg$", ""), config);
        }
        return configs;
    }

    public <T> T getService(Class<T> type) {
        ServiceReference<T> reference = bundleContext.getServiceReference(type);
        return reference == null ? null : bundleContext.getService(reference);
    }

    // As the SCR runtime: a component is activated once the services of its mandatory references are there.
    private void activateComponents(Map<String, Map<String, Object>> configs) throws Exception {
        List<Element> pending = new ArrayList<>();
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        for (URL folder : Collections.list(getClass().getClassLoader().getResources("OSGI-INF"))) {
            // Reads descriptors only from OSGI-INF folders on the file system, so none come from
            // inside jars, and it reads every such folder on the class path, whereas SCR takes a
            // bundle's descriptors from its Service-Component manifest header.
            if (folder.getProtocol().equals("file")) {
                for (File descriptor : new File(folder.toURI()).listFiles((dir, name) -> name.endsWith(".xml"))) {
                    pending.add(parser.parse(descriptor).getDocumentElement());
                }
            }
        }
        for (boolean progress = true; progress; ) {
            progress = false;
            for (Element component : new ArrayList<>(pending)) {
                if (isSatisfied(component)) {
                    String className = ((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class");
                    MockOsgi.registerInjectActivateService(Class.forName(className), bundleContext, configs.get(component.getAttribute("name")));
                    System.out.println("[aem-host] activated " + className);
                    pending.remove(component);
                    progress = true;
                }
            }
        }
        for (Element component : pending) {
            System.out.println("[aem-host] unsatisfied references: " + component.getAttribute("name"));
        }
    }

    private boolean isSatisfied(Element component) {
        NodeList references = component.getElementsByTagName("reference");
        for (int i = 0; i < references.getLength(); i++) {
            Element reference = (Element) references.item(i);
            // Any reference whose cardinality does not start with 0 is mandatory; once activated,
            // a component is never deactivated or rebound if a service later goes away, unlike
            // SCR.
            if (!reference.getAttribute("cardinality").startsWith("0")
                    && bundleContext.getServiceReference(reference.getAttribute("interface")) == null) {
                return false;
            }
        }
        return true;
    }

    /** Hands a request to the servlet registered for its path, as Sling would; null when none is. */
    public MockSlingHttpServletResponse service(String method, String path, String query, byte[] body, String contentType)
            throws Exception {
        for (ServiceReference<Servlet> reference : bundleContext.getServiceReferences(Servlet.class, null)) {
            Object paths = reference.getProperty("sling.servlet.paths");
            // Only an exact match on sling.servlet.paths is tried; the resource types, selectors
            // and extensions that Sling also resolves servlets by are not considered here.
            if (Arrays.asList(paths instanceof String[] ? (String[]) paths : new String[] {String.valueOf(paths)}).contains(path)) {
                MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, bundleContext);
                request.setMethod(method);
                request.setPathInfo(path);
                if (query != null) {
                    request.setQueryString(query);
                }
                request.setContent(body);
                request.setContentType(contentType);
                request.setResource(resolver.resolve(path));
                MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
                bundleContext.getService(reference).service(request, response);
                return response;
            }
        }
        return null;
    }

    /** Runs the workflow process step registered with that process.label once on the payload path. */
    public void runWorkflow(String model, String payload, String processArgs) throws Exception {
        // Unlike AEM, which starts the workflow model at the given path and runs its steps
        // asynchronously, here the model value is matched against a process step's process.label
        // and that single step runs synchronously; getWorkflowModel then gives null.
        ServiceReference<?>[] steps = bundleContext.getServiceReferences(WorkflowProcess.class.getName(), "(process.label=" + model + ")");
        if (steps == null) {
            throw new WorkflowException("No workflow process step with process.label " + model);
        }
        MetaDataMap args = new MetaData();
        if (processArgs != null) {
            args.put("PROCESS_ARGS", processArgs);
        }
        WorkflowData data = () -> payload;
        Workflow workflow = () -> null;
        WorkItem item = new WorkItem() {
            public WorkflowData getWorkflowData() {
                return data;
            }

            public Workflow getWorkflow() {
                return workflow;
            }
        };
        WorkflowSession session = () -> resolver.adaptTo(Session.class);
        ((WorkflowProcess) bundleContext.getService(steps[0])).execute(item, session, args);
    }

    private void handle(HttpExchange ex) {
        try {
            System.out.println("[aem-host] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = StandInServers.body(ex);
            if (path.equals("/etc/workflow/instances") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = StandInServers.query(body.isEmpty() ? query : body);
                runWorkflow(form.get("model"), form.get("payload"), form.get("PROCESS_ARGS"));
                StandInServers.send(ex, 200, "text/plain", "workflow " + form.get("model") + " ran on " + form.get("payload") + "\n");
                return;
            }
            MockSlingHttpServletResponse response = service(ex.getRequestMethod(), path, query,
                    body.getBytes(StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("Content-Type"));
            if (response == null) {
                StandInServers.send(ex, 404, "text/plain", "No servlet for " + path + "\n");
                return;
            }
            for (String name : response.getHeaderNames()) {
                ex.getResponseHeaders().set(name, response.getHeader(name));
            }
            StandInServers.send(ex, response.getStatus(), String.valueOf(response.getContentType()), response.getOutputAsString());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                StandInServers.send(ex, 500, "text/plain", e.getMessage() + "\n");
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    /** The workflow step's arguments. */
    static class MetaData extends HashMap<String, Object> implements MetaDataMap {

        @SuppressWarnings("unchecked")
        public <T> T get(String name, T defaultValue) {
            return containsKey(name) ? (T) get(name) : defaultValue;
        }
    }
}
