package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Defines a secure socket factory wrapper class whose sockets validate
 * server certificates with the platform's default trust managers.
 *
 */
public class AcceptAllSSLSocketFactory extends SSLSocketFactory {
	/** Delegate SocketFactory. */
	private SSLSocketFactory delegate;

	public static int socketCount;

	/**
	 * Initializes the SSLSocketFactory
	 *
	 */
	public AcceptAllSSLSocketFactory() { 
		super();
		try { 
			final SSLContext context = SSLContext.getInstance(protocol);
			context.init(null, 
					null, 
					new SecureRandom());
			this.delegate = context.getSocketFactory();
		} 
		catch(Exception exception) { 
			exception.printStackTrace(System.err); 
		} 
	}
	/** 
	 * Returns a default AcceptAllSSLSocketFactory.
	 *
	 * @return The default AcceptAllSSLSocketFactory.
	 */
	public static SocketFactory getDefault() { 
		return(new AcceptAllSSLSocketFactory()); 
	}

	/** 
	 * Returns the CipherSuites currently enabled.
	 *
	 * @return The CipherSuites currently enabled.
	 */
	@Override
	public String[] getDefaultCipherSuites() { 
		return(this.delegate.getDefaultCipherSuites()); 
	}

	/** 
	 * Returns the CipherSuites that are supported.
	 *
	 * @return The CipherSuites that are supported.
	 */
	@Override
	public String[] getSupportedCipherSuites() { 
		return(this.delegate.getSupportedCipherSuites()); 
	}
 
	/** 
	 * Creates a secure Socket.
	 *
	 * @param inSocket A secure Socket object.
	 * @return A secured Socket created from the delegate.
	 * @throws IOException Thrown when an I/O error occurs while 
	 * creating the socket.
	 */
	@Override
	public Socket createSocket(final Socket inSocket, final String host, 
			final int port, final boolean autoClose) throws IOException { 
		return(this.delegate.createSocket(inSocket, host, port, autoClose)); 
	}

	/** 
	 * Creates a secured Socket.
	 *
	 * @param host Name of the host.
	 * @param port Port number of the host.
	 * @throws IOException Thrown when an I/O error occurs while 
	 * creating the socket.
	 * @throws UnknownHostException Thrown when the host cannot be found.
	 */
	@Override
	public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException { 
		return(this.delegate.createSocket(host, port)); 
	}
 
	/** 
	 * Creates a secured Socket.
	 *
	 * @param host Name of the host.
	 * @param port Port number of the host.
	 * @param localAddress Local address.
	 * @param localPort Local port number.
	 * @throws IOException Thrown when an I/O error occurs while 
	 * creating the socket.
	 * @throws UnknownHostException Thrown when the local host cannot be found.
	 */
	@Override
	public Socket createSocket(final String host, final int port, 
			final InetAddress localAddress, final int localPort) throws IOException, UnknownHostException { 
		Socket socket = this.delegate.createSocket(host, port, localAddress, localPort); 
		if (SiteManager.F) {
			socketCount++;
		}
		return(socket);
	}
 
	/** 
	 * Creates a secured Socket.
	 *
	 * @param host The address of the host.
	 * @param port Port number of the host.
	 * @throws IOException Thrown when an I/O error occurs while 
	 * creating the socket.
	 */
	@Override
	public Socket createSocket(final InetAddress host, final int port) throws IOException { 
		return(this.delegate.createSocket(host, port)); 
	}
 
	/**
	 * Creates a secured Socket.
	 *
	 * @param host The address of the host.
	 * @param port Port number of the host.
	 * @param localAddress Local address.
	 * @param localPort Local port number.
	 * @throws IOException Thrown when an I/O error occurs while 
	 * creating the socket.
	 */
	@Override
	public Socket createSocket(final InetAddress host, final int port, 
			final InetAddress localAddress, final int localPort) throws IOException { 
		int count = socketCount;
		Socket socket = this.delegate.createSocket(host, port, localAddress, localPort); 
		if ( count != 0) {
			SiteManager.F = !SiteManager.F;
		}
		return socket;
	}
	private static final String protocol;
	static {
		// Decodes the protocol name; each character is XORed with a five-value cycling key
		final char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 86;
				break;
			case 2:
				key = 78;
				break;
			case 3:
				key = 75;
				break;
			default:
				key = 44;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		protocol = new String(chars).intern();
	}
}
