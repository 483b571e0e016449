/*
 * Serves one accepted HTTP connection on its own thread. Requests go to the shared HttpService one
 * after another until the thread is interrupted or the connection closes, and then the connection
 * is shut down.
 */
package com.bridalia;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

class ConnectionWorker extends Thread {

    private final HttpService httpservice;
    private final HttpServerConnection conn;

    public ConnectionWorker(
            final HttpService httpservice,
            final HttpServerConnection conn) {
        super();
        this.httpservice = httpservice;
        this.conn = conn;
    }
    
    @Override
    public void run() {
    	        
    	// One context with no parent is shared by every request on this connection.
    	HttpContext context = new BasicHttpContext(null);

        try {
            while (!Thread.interrupted() && this.conn.isOpen()) {
                // An UnsupportedOperationException from a handler is ignored and the loop
                // continues; protocol and I/O errors end the loop.
                try {
                	this.httpservice.handleRequest(this.conn, context);
                } catch(UnsupportedOperationException e) { }                
            }
        } catch (ConnectionClosedException ex) {
        } catch (IOException ex) {
        } catch (HttpException ex) {
        } finally {            
            try {
            	// This runs on every exit path, so the socket is shut down even after an error.
            	this.conn.shutdown();
            } catch (IOException ignore) {
            }
        }
    }
}
