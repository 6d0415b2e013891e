// Stand-in for dcm4che's org.dcm4che3.net.Connection: a host and port, local (bound when it has a port) or remote.
package org.dcm4che3.net;

import java.net.ServerSocket;

public class Connection {
    private String hostname;
    private int port;
    ServerSocket server;

    public String getHostname() { return hostname; }

    public void setHostname(String hostname) { this.hostname = hostname; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }
}
