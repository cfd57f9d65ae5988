/*
 * The start, accept loop and stop that the stand-in decode servers (DecodeServer and
 * cn.com.ralvivan.standin.IdCardServer) share: a TCP server on this machine that serves each
 * connection on its own thread.
 */
package com.renletro.reader.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer {
    private ServerSocket server;

    /** Serves on this local port (0: any free one) in the background; answers the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        String name = getClass().getSimpleName();
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), name + " session").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Serves one connection and closes it. */
    protected abstract void serve(Socket socket);
}
