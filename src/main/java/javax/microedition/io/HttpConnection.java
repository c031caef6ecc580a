package javax.microedition.io;

import java.io.IOException;

/**
 * An HTTP request and its response (MIDP 2.0); AndroidURLConnection implements it. The request
 * method and properties must be set before the body is written or the response is read.
 */
public interface HttpConnection extends InputConnection, OutputConnection {

	/**
	 * Values for setRequestMethod.
	 */
	String GET = "GET";
	String POST = "POST";

	/**
	 * Values getResponseCode can return.
	 */
	int HTTP_OK = 200;
	int HTTP_MOVED_TEMP = 302;

	String getURL();

	String getProtocol();

	String getHost();

	String getFile();

	String getRef();

	String getQuery();

	int getPort();

	String getRequestMethod();

	/**
	 * Allowed only before the body is written or the response is read.
	 */
	void setRequestMethod(String method) throws IOException;

	String getRequestProperty(String key);

	void setRequestProperty(String key, String value) throws IOException;

	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	long getExpiration() throws IOException;

	long getDate() throws IOException;

	long getLastModified() throws IOException;

	String getHeaderField(String name) throws IOException;

	/**
	 * def is returned when the field is missing or not a number.
	 */
	int getHeaderFieldInt(String name, int def) throws IOException;

	long getHeaderFieldDate(String name, long def) throws IOException;

	/**
	 * n counts header fields from 0; null past the last.
	 */
	String getHeaderField(int n) throws IOException;

	String getHeaderFieldKey(int n) throws IOException;

	String getType();

	String getEncoding();

	/**
	 * -1 when the length is not known.
	 */
	long getLength();
}
