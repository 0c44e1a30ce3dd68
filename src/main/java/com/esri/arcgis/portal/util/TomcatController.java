package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Stops the Tomcat that runs this program the way Tomcat's own stop command does: it sends the
 * server's shutdown command to the server's shutdown port, both read from the server's JMX bean.
 * A service manager restarts the product afterwards.
 */
public class TomcatController {
    private final Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
            PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

    /**
     * Stops the server after the given delay, on a thread of its own. Where the server has no
     * shutdown port (embedded Tomcat), it only logs.
     */
    public void stopServerAynchronously(final long delayMillis) {
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(delayMillis);
                stopServer();
            } catch (Exception e) {
                logger.log(Level.SEVERE, CommonLogCode.NO_CODE, "Tomcat stop failed: " + e);
            }
        });
        stopper.setDaemon(true);
        stopper.start();
    }

    private void stopServer() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName server = new ObjectName("Catalina:type=Server");
        int port = mbeans.isRegistered(server) ? (Integer) mbeans.getAttribute(server, "portWithOffset") : -1;
        if (port < 0) {
            logger.log(Level.WARNING, CommonLogCode.NO_CODE, "Tomcat has no shutdown port; not stopped");
            return;
        }
        String address = (String) mbeans.getAttribute(server, "address");
        String command = (String) mbeans.getAttribute(server, "shutdown");
        try (Socket socket = new Socket(address == null ? "localhost" : address, port);
                OutputStream out = socket.getOutputStream()) {
            out.write(command.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
