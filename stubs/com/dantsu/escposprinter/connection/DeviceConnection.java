// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A link to a printer. Bytes given to write() are kept in a buffer until send() pushes them to
 * the device. Subclasses open the link in connect() and set outputStream, and socket when the
 * link has one.
 */
public abstract class DeviceConnection {
    protected OutputStream outputStream;
    protected Closeable socket;
    protected ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * Opens the link if it is not open yet, and returns this connection.
     */
    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public boolean isConnected() {
        return this.outputStream != null;
    }

    /**
     * Adds bytes to the buffer. Nothing is sent until send() is called.
     */
    public void write(byte[] bytes) {
        this.data.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the buffer to the device. The buffer is emptied whether or not the write works, so
     * old bytes are never sent twice.
     */
    public void send() throws EscPosConnectionException {
        byte[] bytes = this.takeData();
        try {
            this.outputStream.write(bytes);
            this.outputStream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to the printer: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the stream and the socket, and empties the buffer. Errors while closing are ignored.
     */
    public void disconnect() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                // Nothing useful can be done when closing fails.
            }
            this.outputStream = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                // Nothing useful can be done when closing fails.
            }
            this.socket = null;
        }
        this.data.reset();
    }

    /**
     * Returns the buffered bytes and empties the buffer.
     */
    protected byte[] takeData() {
        byte[] bytes = this.data.toByteArray();
        this.data.reset();
        return bytes;
    }
}
