/*
 * Wraps a server socket bound to any free port, prints that port to standard output on
 * construction, and returns each accepted connection from read.
 */
package pridavio;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import alridor.Handle;

public class AcceptHandle implements Handle<Socket> {

	ServerSocket socket = new ServerSocket(0);
	
	public AcceptHandle() throws IOException {
		System.out.println(""+socket.getLocalPort());
		System.out.flush();
	}
	
	@Override
	public Socket read() {
		try {
		    return socket.accept();
		} catch (IOException ie) {
			// Accept failures, including on a closed socket, come back as null instead of being
			// thrown.
			return null; 
		}
	}
	
	public void close() {
		try {
			socket.close();
		} catch (IOException ie) { }
	}
}
