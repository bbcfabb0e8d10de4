/*
 * Talks to a terminal over TCP behind the IDevice interface. init stores the address from
 * DeviceParameters and creates an unconnected socket with a 100 ms read timeout, open connects it,
 * read and write use the socket streams, and close shuts it and clears both flags. Each call
 * records its outcome in error and may leave text in addErrDescription. A closed socket cannot be
 * reused, so a reconnect must go through init again.
 */
package ru.galtatra.communication.pc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

public class TcpClient implements IDevice {

    private static Log logger = Log.getInstance();
    private ErrorNetwork error;
    private boolean isInit;
    private boolean isOpen;
    private Socket client;
    private SocketAddress termAddr;
    private String addErrDescription;

    @Override
    public boolean init(final IParameters parameters) {
        if (! isInit) {
            if (parameters instanceof DeviceParameters) {
                this.termAddr = ((DeviceParameters) parameters).getIpAddress();
                client = new Socket();
                try {
                    // Blocking reads give up after 100 ms with SocketTimeoutException, which read
                    // reports as TIMEOUT.
                    client.setSoTimeout(100);
                } catch (SocketException e) {
                    logger.e(getClass().getName(), e);
                }
                logger.i(this.termAddr.toString());
                isInit = true;
                error = ErrorNetwork.OK;
            } else {
                error = ErrorNetwork.ERR_INIT_PARAMS;
            }
        }

        return isInit;
    }

    @Override
    public boolean open() {
        if (!isInit) {
            error = ErrorNetwork.NO_INIT;
        } else if (isOpen) {
            error = ErrorNetwork.OK;
        } else {
            try {
                client.connect(this.termAddr);
                // Passing false keeps Nagle's algorithm on, so small writes may be sent together.
                client.setTcpNoDelay(false);
                isOpen = true;
            } catch (Exception e) {
                error = ErrorNetwork.ERR_OPEN;
                addErrDescription = e.getMessage();
                // A failed connect closes the socket, so init() must create a new one.
                isInit = false;
            }
        }

        return isOpen;
    }

    @Override
    public int read(byte[] readBuff) {
        int bytesRead = -1;

        if (readBuff != null && readBuff.length > 0) {
            // read connects on demand through open, unlike write, which needs a prior open.
            if (open()) {
                try {
                    // size only decides whether to read at all; the stream read below still fills
                    // up to readBuff.length bytes.
                    int size = (readBuff.length > client.getReceiveBufferSize() ?
                            client.getReceiveBufferSize() : readBuff.length);
                    if (size > 0) {
                        bytesRead = client.getInputStream().read(readBuff);
                        // A stream result of -1, when the peer has closed, becomes ERR_READ and is
                        // returned as is.
                        error = bytesRead > 0 ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
                    } else {
                        error = ErrorNetwork.OK;
                    }
                } catch (SocketException e) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = e.getMessage();
                } catch (SocketTimeoutException e) {
                    error = ErrorNetwork.TIMEOUT;
                    addErrDescription = e.getMessage();
                } catch (Exception e) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = e.getMessage();
                }
            }

            if (bytesRead > 0) {
                logger.d(this.termAddr + " : read", readBuff, bytesRead);
            }
        } else {
            error = ErrorNetwork.ERR_READ;
        }

        return bytesRead;
    }
    @Override
    public int write(final byte[] msg) {
        int bytesWritten = -1;

        if (msg != null) {
            // When not open, write returns -1 with NO_OPEN; a null msg returns -1 and leaves error
            // unchanged.
            if (isOpen) {
                try {
                    client.getOutputStream().write(msg);
                    bytesWritten = msg.length;
                    logger.d(this.termAddr + " : written", msg);
                    error = ErrorNetwork.OK;
                } catch (SocketException e) {
                    error = ErrorNetwork.ERR_WRITE;
                    addErrDescription = e.getMessage();
                } catch (SocketTimeoutException e) {
                    error = ErrorNetwork.TIMEOUT;
                    addErrDescription = e.getMessage();
                } catch (Exception e) {
                    error = ErrorNetwork.ERR_WRITE;
                    addErrDescription = e.getMessage();
                }
            } else {
                error = ErrorNetwork.NO_OPEN;
            }
        }

        return bytesWritten;
    }

    @Override
    public boolean close() {
        if (isOpen) {
            try {
                if (client.isConnected()) {
                    // The flags are cleared before close, so they are reset even if close throws.
                    isOpen = false;
                    isInit = false;
                    client.close();
                }
            } catch (IOException e) {
                error = ErrorNetwork.ERR_CLOSE;
            }
        } else if (isInit) {
            try {
                isOpen = false;
                isInit = false;
                client.close();
            } catch (IOException e) {
                error = ErrorNetwork.ERR_CLOSE;
            }

        }

        return !isOpen;
    }

    @Override
    public String getName() {
        // Empty before init, so callers can log it without a null check.
        return termAddr == null ? "" : termAddr.toString();
    }

    @Override
    public boolean checkDevice() {
        try {
            // Only waits one second and does not probe the connection; it returns false only when
            // interrupted.
            Thread.sleep(1000);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Override
    public ErrorNetwork getError() {
        return error;
    }

    @Override
    public String getErrorDescription() {
        // Returns the stored text as is, without clearing it, and null when nothing was stored.
        return addErrDescription;
    }

    @Override
    public boolean isClosed() {
        return !isOpen;
    }

    @Override
    public boolean isInit() {
        return isInit;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }
}
