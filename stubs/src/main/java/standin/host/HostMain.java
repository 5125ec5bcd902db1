// Stand-in for the host server's launcher: data centers, jobs, cluster messages and Jetty with the connector under /isc.
package standin.host;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

import com.kingdee.bos.service.job.core.JobLoader;
import com.kingdee.bos.service.job.util.Ctx;
import com.kingdee.cbos.process.vm.utils.group.MessageServer;

public final class HostMain {
    private static final Logger LOG = Logger.getLogger(HostMain.class);
    private static final String OPERATION_SERVLET = "standin.host.OperationServlet";

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }

    public static Server start() throws Exception {
        System.setProperty("EAS_HOME", new File(Host.setting("EAS_HOME", "stubs/eas_home")).getAbsolutePath());
        for (String dc : Host.dataCenters()) {
            Host.bootstrap(dc);
        }
        MessageServer.init();
        for (String dc : Host.dataCenters()) {
            JobLoader.newJobEnqueued(Ctx.newShadowContext(dc));
        }

        int port = Integer.parseInt(Host.setting("host.http.port", "8090"));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        WebAppContext isc = new WebAppContext();
        isc.setContextPath("/isc");
        isc.setResourceBase(new File("src/main/webapp").getAbsolutePath());
        isc.setParentLoaderPriority(true);
        isc.setThrowUnavailableOnStartupException(true);

        ServletContextHandler host = new ServletContextHandler();
        host.setContextPath("/host");
        try {
            Class.forName(OPERATION_SERVLET);
            host.addServlet(OPERATION_SERVLET, "/op");
        } catch (ClassNotFoundException e) {
            LOG.warn(OPERATION_SERVLET + " is missing; /host/op is not served");
        }

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(isc);
        contexts.addHandler(host);
        server.setHandler(contexts);
        server.start();
        LOG.info("host " + MessageServer.getServerId() + " on http://127.0.0.1:" + port + "/isc, data in " + Host.dataDir());
        return server;
    }
}
