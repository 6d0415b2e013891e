// Stand-in for dcm4che's org.dcm4che3.net.Device: owns the AEs and connections; bindConnections listens on each
// connection that has a port and hands every accepted socket to an association on the executor.
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class Device {
    private final String name;
    private final Map<String, ApplicationEntity> aes = new LinkedHashMap<>();
    private final List<Connection> conns = new ArrayList<>();
    private DimseRQHandler dimseRQHandler;
    private Executor executor;
    private ScheduledExecutorService scheduledExecutor;

    public Device(String name) { this.name = name; }

    public String getDeviceName() { return name; }

    public void addApplicationEntity(ApplicationEntity ae) {
        ae.device = this;
        aes.put(ae.getAETitle(), ae);
    }

    public ApplicationEntity getApplicationEntity(String aet) { return aes.get(aet); }

    public void addConnection(Connection conn) { conns.add(conn); }

    public void setDimseRQHandler(DimseRQHandler handler) { this.dimseRQHandler = handler; }

    DimseRQHandler getDimseRQHandler() { return dimseRQHandler; }

    public void setExecutor(Executor executor) { this.executor = executor; }

    /** Kept as dcm4che keeps it for timers; this stand-in sets no timers. */
    public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) { this.scheduledExecutor = scheduledExecutor; }

    public ScheduledExecutorService getScheduledExecutor() { return scheduledExecutor; }

    /**
     * Only the port decides which connections are bound here; dcm4che also skips connections that
     * are not installed, and binds through each connection itself.
     */
    public void bindConnections() throws IOException {
        for (Connection conn : conns) {
            if (conn.getPort() <= 0)
                continue;
            ServerSocket server = new ServerSocket();
            server.bind(conn.getHostname() == null ? new InetSocketAddress(conn.getPort()) : new InetSocketAddress(conn.getHostname(), conn.getPort()));
            conn.server = server;
            executor.execute(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket sock = server.accept();
                        executor.execute(() -> Association.accept(this, sock));
                    } catch (IOException e) {
                        // server socket closed by unbindConnections
                    }
                }
            });
        }
    }

    public void unbindConnections() {
        for (Connection conn : conns)
            try {
                if (conn.server != null)
                    conn.server.close();
            } catch (IOException e) {
                // already closed
            }
    }
}
