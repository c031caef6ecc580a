/*
 * Static helpers for reading assets and undoing a subtractive byte key, and for padding numbers
 * and percent-encoding or decoding text. Others fetch HTTP responses as bytes or decoded strings
 * with the Apache client, download bitmaps, resolve host overrides and split strings. The
 * executeHttpRequest overloads all funnel into one that picks the direct or proxy byte fetch and
 * then decodes by a charset code. ut_assets must be set before any asset read, and
 * IGBKernel.Kernel_trace gates nearly all logging.
 */
package app.browser;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import billing.IGBKernel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Utilities {
	public static boolean alert_pass;
	public static int choice_selet;
	/**
	 * Must be assigned before openDataInputStream is used; while null, every asset open fails and
	 * yields null.
	 */
	public static AssetManager ut_assets;

	/**
	 * Reads the data asset in one read sized by available(). If the key asset also opens and
	 * decodes, the decoded bytes are returned. If the key step fails, isError stays false and the
	 * raw bytes come back. If the data asset cannot be read, the result is null.
	 */
	protected static byte[] GetDecryptData(String dataName, String keyName) {
		InputStream is = null;
		DataInputStream dis = null;
		byte[] result = null;
		byte[] result0 = null;
		boolean isError = true;
		try {
			is = openDataInputStream(dataName);
			result0 = new byte[is.available()];
			result = new byte[is.read(result0)];
			isError = false;
			try {
				dis = openDataInputStream(keyName);
				byte[] keyByte = new byte[dis.available()];
				dis.read(keyByte);
				result = decrypt(keyByte, result0);
				isError = true;
			} catch (Exception e) {
				if(IGBKernel.Kernel_trace)Log.i("UT-","Get key error: keyname="+keyName+"Exception="+e.toString());
			}
		} catch (Exception e) {
			// the data file could not be read; nothing is logged
		} finally {
			if (is != null) {
				try {
					is.close();
					dis.close();
				} catch (Exception ex) {
				}
			}
		}
		if (isError == false) {
			return result0;
		}
		return result;
	}

	/**
	 * Left-pads the decimal form with zeros to len_max characters: (7, 3) gives "007", while
	 * (1234, 3) stays "1234".
	 */
	public static String TurnStrNumber(int len_one, int len_max) {
		String original = (len_one) + "";
		if (original.length() < len_max) {
			String change = "";
			String cpy = "";
			for (int ix = 0; ix < (len_max - original.length()); ix++) {
				change = change + "0";
			}
			cpy = change + original;
			change = cpy;
			return change;
		}
		return original;
	}

	/**
	 * Subtracts the key bytes cyclically, like result[i] -= key[i % key.length], on a copy so the
	 * input is untouched. Byte arithmetic wraps. With key {3,5} and data {10,10,10}, the output is
	 * {7,5,7}. An empty key makes the division throw ArithmeticException.
	 */
	protected static byte[] decrypt(byte[] key, byte[] data) {
		if (key == null || data == null) {
			throw new IllegalArgumentException();
		}
		byte[] result = new byte[data.length];
		System.arraycopy(data, 0, result, 0, data.length);
		int dataIndex = 0;
		for (int count = 0; count < data.length / key.length; count++) {
			for (int index = 0; index < key.length; index++) {
				result[dataIndex] -= key[index];
				dataIndex++;
			}
		}
		for (int index = 0; index < data.length % key.length; index++) {
			result[dataIndex] -= key[index];
			dataIndex++;
		}
		return result;
	}

	/**
	 * Turn String Unicode
	 */
	public static String doUNCode(String src) {
		// Each char becomes a percent-encoded "&#code;" reference, so "A" turns into "%26%23" +
		// "65" + "%3B"; surrogate pairs are written as two separate codes.
		StringBuffer sb = new StringBuffer(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			sb.append("%26%23");
			sb.append("" + (int) c);
			sb.append("%3B");
		}
		return sb.toString();
	}

	/**
	 * URL Decode
	 * 
	 * @param s
	 *            string
	 * @param enc
	 *            character set name
	 */
	public static String dojaURLDecode(String s, String enc) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		int i, ch;
		for (i = 0; i < s.length(); i++) {
			switch (ch = s.charAt(i)) {
			case '+':
				ba.write(' ');
				break;
			case '%':
				try {
					int ch1 = Integer.parseInt(s.substring(i + 1, i + 3), 16);
					ba.write(ch1);
					i += 2;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(
							"String is not x-www-form-urlencoded");
				}
				break;
			default:
				if (ch >= ' ' && ch <= '~') {
					ba.write((byte) ch);
				} else {
					throw new IllegalArgumentException(
							"String is not x-www-form-urlencoded");
				}
				break;
			}
		}
		String ret = "";
		try {
			ret = new String(ba.toByteArray(), enc);
		} catch (java.io.IOException ex) {
			ret = new String(ba.toByteArray());
		}
		return ret;
	}

	/**
	 * URL Encode
	 * 
	 * @param s
	 *            string
	 * @param enc
	 *            character set name
	 */
	public static String dojaURLEncode(String s, String enc) {
		int i, ch;
		StringBuffer sb = new StringBuffer(s.length());
		for (i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
					|| (ch >= '0' && ch <= '9') || ch == ' ' || ch == '-'
					|| ch == '_' || ch == '.' || ch == '*') {
				sb.append((char) (ch == ' ' ? '+' : ch));
			} else {
				byte bb[];
				try {
					bb = new String(s.substring(i, i + 1)).getBytes(enc);
				} catch (Exception ex) {
					bb = new String(s.substring(i, i + 1)).getBytes();
				}
				for (int b = 0; b < bb.length; b++) {
					sb.append('%');
					sb.append((char) (((bb[b] >> 4) & 0x0f) < 10 ? 48 + ((bb[b] >> 4) & 0x0f)
							: 55 + ((bb[b] >> 4) & 0x0f)));
					sb.append((char) (((bb[b]) & 0x0f) < 10 ? 48 + ((bb[b]) & 0x0f)
							: 55 + ((bb[b]) & 0x0f)));
				}
			}
		}
		return sb.toString();
	}

	public static String executeHttpRequest(String aurl, int httpmode,
			int inoutcode) {
		return executeHttpRequest(aurl, httpmode, null, null, inoutcode, 0);
	}

	public static String executeHttpRequest(String aurl, int httpmode,
			int inoutcode, int bytecounts) {
		return executeHttpRequest(aurl, httpmode, null, null, inoutcode,
				bytecounts);
	}

	public static String executeHttpRequest(String aurl, int httpmode,
			String proxy, String port, int inoutcode) {
		return executeHttpRequest(aurl, httpmode, proxy, port, inoutcode, 0);
	}

	/**
	 * A non-null proxy routes to executeHttpRequestProxy and otherwise the direct fetch is used. A
	 * null or empty body returns null. inoutcode picks the charset: 0 platform default, 1 UTF-8, 2
	 * BIG5, 3 ISO8859_1, any other value the microedition.encoding property with ISO8859_1 as
	 * default. A decoding exception yields "-1".
	 */
	public static String executeHttpRequest(String aurl, int httpmode,
			String proxy, String port, int inoutcode, int bytecounts) {
		String str = null;
		byte[] data = null;
		if (proxy != null) {
			data = executeHttpRequestProxy(aurl, proxy, port, inoutcode,
					bytecounts);
		} else {
			data = executeHttpRequestB(aurl, httpmode, inoutcode, bytecounts);
		}
		if (data == null)
			return str;
		int length = data.length;
		if (length == 0)
			return str;
		try {
			switch (inoutcode) {
			case 0:
				str = new String(data, 0, length);
				break;
			case 1:
				str = new String(data, 0, length, "UTF-8");
				break;
			case 2:
				str = new String(data, 0, length, "BIG5");
				break;
			case 3:
				str = new String(data, 0, length, "ISO8859_1");
				break;
			default:
				str = new String(data, 0, length, System.getProperty("microedition.encoding", "ISO8859_1"));
			}
			if (IGBKernel.Kernel_trace)Log.i("UT-","-->result="+str);
		} catch (Exception ex) {
			str = "-1";
		}
		return str;
	}

	public static byte[] executeHttpRequestB(String aurl, int httpmode,
			int inoutcode) {
		return executeHttpRequestB(aurl, httpmode, inoutcode, 0);
	}

	public static byte[] executeHttpRequestB(String aurl, int httpmode,
			int inoutcode, int bytecounts) {
		HttpResponse response = null;
		InputStream in = null;
		byte[] data = null;
		int myDataLength = 0;
		if (IGBKernel.Kernel_trace)Log.i("UT-","executeHttpRequestB url="+aurl);
		HttpParams my_httpParams = new BasicHttpParams();
		my_httpParams.setParameter("http.connection.timeout", 10000);
		my_httpParams.setParameter("http.socket.timeout", 10000);
		DefaultHttpClient client = new DefaultHttpClient(my_httpParams);
		try {
			if (httpmode == 0) {
				if (IGBKernel.Kernel_trace)Log.i("UT-","HttpGet");
				response = client.execute(new HttpGet(aurl));
			} else {
				if (IGBKernel.Kernel_trace)Log.i("UT-","HttpPost ="
								+ aurl.substring(0, aurl.indexOf("?")));
				HttpPost post = new HttpPost(aurl.substring(0, aurl.indexOf("?")));
				StringEntity _StringEntity = new StringEntity(aurl.substring(aurl.indexOf("?") + 1, aurl.length()), "UTF-8");
				post.setEntity(_StringEntity);
				response = client.execute(post);
			}
			int rc = response.getStatusLine().getStatusCode();
			// A nonzero bytecounts caps the read; otherwise Content-Length is used, and -1 for an
			// unknown length means read to the end.
			myDataLength = bytecounts;
			if (myDataLength == 0)
				myDataLength = (int) response.getEntity().getContentLength();
			if (IGBKernel.Kernel_trace)Log.i("UT-","-->rc=" + rc);
			if (IGBKernel.Kernel_trace)Log.i("UT-","-->myDataLength=" + myDataLength);
			if (rc == HttpURLConnection.HTTP_OK
					|| rc == HttpURLConnection.HTTP_MOVED_TEMP) {
				if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {
					// A 302 is followed by a recursive call on the location header, with
					// bytecounts back to 0.
					data = executeHttpRequestB(response.getFirstHeader("location").getValue(), httpmode, inoutcode);
				} else {
					in = response.getEntity().getContent();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					int index = 0;
					int count = 0;
					// Reads up to 4096 bytes at a time and shrinks the last read so no more than
					// the limit is taken. With a limit of 5000 it reads 4096 and then 904, and an
					// early end of stream stops it sooner.
					while (myDataLength < 0 || index < myDataLength) {
						int want = chunk.length;
						if (myDataLength >= 0 && myDataLength - index < want) {
							want = myDataLength - index;
						}
						count = in.read(chunk, 0, want);
						if (count <= 0) {
							break;
						}
						buffer.write(chunk, 0, count);
						index += count;
					}
					if (IGBKernel.Kernel_trace)Log.i("UT-","length=" + index);
					data = buffer.toByteArray();
				}
			} else {
				// Any other status is thrown and caught below, so every failure returns null and
				// is logged only in trace mode.
				throw new IOException("HTTP response code: " + rc);
			}
		} catch (Exception ex) {
			if (IGBKernel.Kernel_trace)Log.i("UT-","ex=" + ex.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			try {
				client.getConnectionManager().shutdown();
			} catch (Exception es) {
			}
		}
		return data;
	}

	public static byte[] executeHttpRequestProxy(String aurl, String proxy,
			String port, int inoutcode) {
		return executeHttpRequestProxy(aurl, proxy, port, inoutcode, 0);
	}

	/**
	 * Always sends a POST of the full URL without timeouts; proxy and port are only passed on when
	 * following a 302. Bytes are read one per call into a buffer sized by bytecounts or
	 * Content-Length, then trimmed to what was read. An unknown length of -1 makes the allocation
	 * throw, which ends in null.
	 */
	public static byte[] executeHttpRequestProxy(String aurl, String proxy,
			String port, int inoutcode, int bytecounts) {
		HttpResponse response = null;
		InputStream in = null;
		byte[] data = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			response = client.execute(new HttpPost(aurl));
			int rc = response.getStatusLine().getStatusCode();
			if (rc == HttpURLConnection.HTTP_OK
					|| rc == HttpURLConnection.HTTP_MOVED_TEMP) {
				if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {
					data = executeHttpRequestProxy(response
							.getFirstHeader("location").getValue(), proxy, port, inoutcode);
				} else {
					in = response.getEntity().getContent();
					if (bytecounts == 0)
						bytecounts = (int) response.getEntity().getContentLength();
					data = new byte[bytecounts];
					int index = 0;
					int count = 0;
					while ((count = in.read(data, index, 1)) > 0) {
						index += count;
						if (index == data.length) {
							break;
						}
					}
					byte[] myData = new byte[index];
					System.arraycopy(data, 0, myData, 0, index);
					data = myData;
				}
			} else {
				throw new IOException("HTTP response code: " + rc);
			}
		} catch (Exception ex) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			try {
				client.getConnectionManager().shutdown();
			} catch (Exception es) {
			}
		}
		return data;
	}

	/**
	 * Takes the charset parameter of the first Content-Type element, so "text/html; charset=UTF-8"
	 * gives "UTF-8"; it returns null without the header or parameter.
	 */
	public static String getContentCharSet(final HttpEntity entity){
		    String charset = null;
		    if (entity.getContentType() != null) {
		        HeaderElement values[] = entity.getContentType().getElements();
		        if (values.length > 0) {
		            NameValuePair param = values[0].getParameterByName("charset");
		            if (param != null) {
		                charset = param.getValue();
		            }
		        }
		    }
		    return charset;  
	}
	/**
	 * get Image Bitmap
	 * 
	 * @param aurl
	 */
	public static Bitmap getURLBitmap(String aurl) {
		if (IGBKernel.Kernel_trace)System.out.println(" UT-getURLBitmap aurl=" + aurl);
		URL fileUrl = null;
		Bitmap bitmap = null;
		try {
			fileUrl = new URL(aurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) fileUrl
					.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * get UTF-8 byte
	 * 
	 * @param text
	 */
	public static byte[] getUTF8Bytes(final String text) {
		final ByteArrayOutputStream bas = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bas);
		try {
			try {
				dos.write(text.getBytes("UTF-8"));
				return bas.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				return "SHIT".getBytes();
			}
		} finally {
			try {
				dos.close();
				bas.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Returns null on any open failure, including an unset ut_assets, so callers must check the
	 * result.
	 */
	public static DataInputStream openDataInputStream(String key) {
		DataInputStream obj = null;
		if (IGBKernel.Kernel_trace)Log.i("UT-openDataInputStream", "key="+key+":ut_assets="+ut_assets);
		try {
			obj = new DataInputStream(ut_assets.open(key));
		} catch (Exception ex) {
			if (IGBKernel.Kernel_trace)Log.i("UT-openDataInputStream", "err="+ex.toString());
		}
		return obj;
	}

	/**
	 * Swallows InterruptedException, so an interrupt ends the wait early and the thread's
	 * interrupt flag is left cleared.
	 */
	public static void sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException ie) {
		}
	}

	// 伺服器主機設定: 系統屬性"host.<程式中的主機>"可把該主機指向他處(例如本機), 未設定時用程式中的主機
	public static String host(String codeHost) {
		return System.getProperty("host." + codeHost, codeHost);
	}

	/**
	 * Splits at every occurrence and keeps empty tokens, so "a,,b," with ',' gives
	 * {"a","","b",""}. A null or empty Source returns null.
	 */
	final public static String[] stringTokenize(String Source, char tokenCode) {
		if (Source == null || Source.length() == 0)
			return null;
		Vector vc = new Vector();
		int nIndex = 0;
		int nNext = 0;
		while (nNext != -1) {
			nNext = Source.indexOf(tokenCode, nIndex);
			if (nNext != -1) {
				vc.addElement(Source.substring(nIndex, nNext));
				nIndex = nNext + 1;
			} else
				vc.addElement(Source.substring(nIndex));
		}
		String RET[] = new String[vc.size()];
		for (int nCount = 0; nCount < vc.size(); nCount++)
			RET[nCount] = (String) vc.elementAt(nCount);
		return RET;
	}
}
