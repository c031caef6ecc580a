/*
 * Adapts a java.net HttpURLConnection to the MIDP HttpConnection interface so game code written
 * for MIDP networking can run on Android. The connected flag tracks whether the request may
 * already have gone out: opening either stream sets it, and every header or response getter first
 * calls connect() while it is still false. Request properties can only be set while it is false.
 * close() disconnects and drops the wrapped connection, after which the URL getters return null,
 * getPort returns -1 and the rest throw IOException.
 */
package com.tordetix.android.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class AndroidURLConnection implements HttpConnection, OutputConnection,
		InputConnection, Connection {

	protected HttpURLConnection connection;
	/**
	 * Once true, setRequestProperty throws; it is never set back to false, not even by close().
	 */
	protected boolean connected = false;

	public AndroidURLConnection(HttpURLConnection connection) {
		System.out.println("AndroidURLConnection connection");
		this.connection = connection;
	}

	public AndroidURLConnection(URL url) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		//设置超时
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
	}

	public AndroidURLConnection(String url) throws MalformedURLException,
			IOException {
		// A string that is not a valid URL fails here with MalformedURLException before any
		// connection is opened.
		this(new URL(url));
		System.out.println(" AndroidURLConnection:");
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public InputStream openInputStream() throws IOException {
		if (connection == null) {
			throw new IOException();
		}
		// No explicit connect() is needed here because getInputStream sends the request itself
		// when it has not been sent yet.
		connected = true;
		return connection.getInputStream();
	}

	public void close() throws IOException {
		if (connection != null) {
			if (connection instanceof HttpURLConnection) {
				connection.disconnect();
			}
			connection = null;
		}
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		if (connection == null) {
			throw new IOException();
		}
		connected = true;
		return connection.getOutputStream();
	}

	public long getDate() throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		// Headers exist only after the request has been sent, so the first header read connects;
		// later calls skip this.
		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection.getDate();
	}

	public long getExpiration() throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection.getExpiration();
	}

	public String getFile() {
		// URL.getFile returns the path with the query string, if any, attached.
		return connection == null ? null : connection.getURL().getFile();
	}

	public String getHeaderField(String name) throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection.getHeaderField(name);
	}

	public String getHeaderField(int n) throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection.getHeaderField(n);
	}

	public long getHeaderFieldDate(String name, long def) throws IOException {
		if (connection == null) {
			throw new IOException();
		}
		if (!connected) {
			connection.connect();
			connected = true;
		}
		return connection.getHeaderFieldDate(name, def);
	}

	public int getHeaderFieldInt(String name, int def) throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection.getHeaderFieldInt(name, def);
	}

	public String getHeaderFieldKey(int n) throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection.getHeaderFieldKey(n);
	}

	public String getHost() {
		return connection == null ? null : connection.getURL().getHost();
	}

	public long getLastModified() throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection.getLastModified();
	}

	public int getPort() {
		if (connection == null) {
			return -1;
		}

		int port = connection.getURL().getPort();

		// A URL with no explicit port reports its protocol's default, 80 for http and 443 for https.
		if (port == -1) {
			return connection.getURL().getDefaultPort();
		} else {
			return port;
		}
	}

	public String getProtocol() {
		return connection == null ? null : connection.getURL().getProtocol();
	}

	public String getQuery() {
		return connection == null ? null : connection.getURL().getQuery();
	}

	public String getRef() {
		return connection == null ? null : connection.getURL().getRef();
	}

	public String getRequestMethod() {
		// Returns null after close(); before that it reports whatever setRequestMethod last set,
		// GET by default.
		return connection != null
				&& connection instanceof HttpURLConnection ? connection
				.getRequestMethod()
				: null;
	}

	public String getRequestProperty(String key) {
		return connection == null ? null : connection.getRequestProperty(key);
	}

	public int getResponseCode() throws IOException {
		if (connection == null) {
			System.out.println("AndroidURLConnection Excetion");
			throw new IOException();
		}

		// Reading the code connects first if needed and then waits for the response status line.
		if (!connected) {
			System.out.println("AndroidURLConnection Connect Socket");
			connection.connect();
			connected = true;
		}
		if (connection instanceof HttpURLConnection) {
			System.out.println("AndroidURLConnection Return Code");
			return connection.getResponseCode();
		} else {
			System.out.println("AndroidURLConnection Return -1");
			return -1;
		}
	}

	public String getResponseMessage() throws IOException {
		if (connection == null) {
			throw new IOException();
		}

		if (!connected) {
			connection.connect();
			connected = true;
		}

		return connection instanceof HttpURLConnection ? connection
				.getResponseMessage()
				: null;
	}

	public String getURL() {
		return connection == null ? null : connection.getURL().toString();
	}

	public void setRequestMethod(String method) throws IOException {
		if (connection == null) {
			throw new IOException();
		}
		// Only POST enables output (a GET with output on goes out as POST); the method is applied afterwards.
		if (method.equals(HttpConnection.POST))
			connection.setDoOutput(true);

		if (connection instanceof HttpURLConnection) {
			// HttpURLConnection rejects a method change once the request has been sent by throwing
			// ProtocolException, which is an IOException.
			connection.setRequestMethod(method);
		}
	}

	public void setRequestProperty(String key, String value) throws IOException {
		// Refuses with IOException once connected, since headers can no longer be added after the
		// request has been sent.
		if (connection == null || connected) {
			throw new IOException();
		}

		connection.setRequestProperty(key, value);
	}

	public String getEncoding() {
		String str = null;
		try {
			// Any IOException is swallowed, so a failed request reads the same as a missing
			// header: null.
			str = getHeaderField("content-encoding");
		} catch (IOException ioexception) {
		}
		return str;
	}

	public long getLength() {
		long l = -1L;
		try {
			// getHeaderFieldInt returns the default -1 when the header is missing or not a valid
			// int, so a length above Integer.MAX_VALUE also reads as -1.
			l = getHeaderFieldInt("content-length", -1);
		} catch (IOException ioexception) {
		}
		return l;
	}

	public String getType() {
		String str = null;
		try {
			str = getHeaderField("content-type");
		} catch (IOException ioexception) {
		}
		return str;
	}

}
