// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A network printer reached over a TCP socket (usually port 9100).
 */
public class TcpConnection extends DeviceConnection {
    /**
     * The connect timeout is fixed at five seconds here, while the library also has a constructor
     * that takes a timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final String address;
    private final int port;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public TcpConnection connect() throws EscPosConnectionException {
        if (this.isConnected()) {
            return this;
        }
        try {
            Socket socket = new Socket();
            this.socket = socket;
            socket.connect(new InetSocketAddress(this.address, this.port), CONNECT_TIMEOUT_MS);
            this.outputStream = socket.getOutputStream();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            this.disconnect();
            throw new EscPosConnectionException("Unable to connect to " + this.address + ":" + this.port + ": " + e.getMessage(), e);
        }
        return this;
    }
}
