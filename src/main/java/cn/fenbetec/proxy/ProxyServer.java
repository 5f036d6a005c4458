/*
 * Forwards each GET or POST to a backend URL and streams the backend's reply back to the client.
 * The target is the endpoint request parameter when one is given; otherwise it is the configured
 * server URL plus the part of the request path after the servlet path (buildServerUrl). Request
 * parameters are re-encoded from the client charset to the server charset, while multipart and
 * other non-form bodies are copied raw (buildRequestContent). Client headers are copied onto an
 * HttpURLConnection. Then setResponseStatus copies the status, location headers, Set-Cookie and
 * Content-Type back, and sendToClient copies the body, gunzipped when the backend compressed it.
 * Configuration comes from init parameters into instance fields that every request shares.
 */
package cn.fenbetec.proxy;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
* 代理 Servlet 。
* 
*/
public class ProxyServer extends HttpServlet {
		
	/**
	 * Charset used to re-decode incoming parameter values when neither the client_request_encoding
	 * init parameter nor a _charset request parameter supplies one.
	 */
	public static final String DEFAULT_CLIENT_REQUEST_ENCODING = "GBK";
	
	// 默认服务端请求参数编码类型
	public static final String DEFAULT_SERVICE_REQUEST_ENCODING = "GBK";
	
	// 默认网址参数键名
	public static final String DEFAULT_ENDPOINT_PARAMETER_NAME = "endpoint";
	
	// 默认超时时间
	public static final int DEFAULT_TIME_OUT = 5000;
	
	private static final long serialVersionUID = 6113799667983302537L;
	
	/**
	 * Reads five init parameters. A missing or blank encoding or endpoint name keeps its default,
	 * a missing or non-numeric time_out keeps 5000, and a missing server leaves the server URL
	 * unset.
	 */
	public void init(ServletConfig config) throws ServletException {
		setServerUrl(config.getInitParameter("server"));
		setClientRequestEncoding(config.getInitParameter("client_request_encoding"));
		setServerRequestEncoding(config.getInitParameter("service_request_encoding"));
		setTimeout(config.getInitParameter("time_out"));
		setEndpointParameterName(config.getInitParameter("endpoint_parameter_name"));
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		logger.debug("...........................................................................");
		
		// 直接访问代理地址且未带斜杠时，重定向到带斜杠的地址
		String proxyPath = request.getContextPath() + request.getServletPath();
		String requestUrl = request.getRequestURL().toString();
		// This applies only to the bare proxy path without an endpoint parameter, e.g. /app/proxy
		// redirects to /app/proxy/. The follow-up request then maps to the bare server URL in
		// buildServerUrl, and relative links in the returned page resolve beneath the proxy path.
		if (requestUrl.endsWith(proxyPath) && !requestUrl.endsWith("/") && request.getParameter(getEndpointParameterName()) == null) {
			try {
				response.sendRedirect(requestUrl + "/");
			} catch (IOException e) {
				throw new ServletException(e.getMessage());
			}
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		// getRequestURL excludes the query string, so the client's query parameters reach the
		// backend only through buildRequestContent below, re-encoded and without the endpoint
		// parameter.
		sb.append(buildServerUrl(request));
		logger.debug("请求服务： " + sb.toString());
		
		// 这里按默认 body 参数处理
		try {
			byte[] params = buildRequestContent(request);
			if (params.length > 0) {
				sb.append(sb.indexOf("?") == -1 ? "?" : "&").append(new String(params));
			}
		} catch (IOException e) {
			if (logger.isDebugEnabled()) e.printStackTrace();
			throw new ServletException(e.getMessage());
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Real path : " + sb.toString());
		}
		
		// 发送请求
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URL url = new URL(sb.toString());
			conn = (HttpURLConnection)url.openConnection();
			// The timeout is in milliseconds (default 5000) and bounds only the connect phase, not
			// reading the reply.
			conn.setConnectTimeout(getTimeout());
			conn.setRequestMethod("GET");
			// Redirects are not followed here; setResponseStatus passes the backend's Location on
			// with status 302, so the client follows it instead.
			conn.setInstanceFollowRedirects(false);
			
			// headers
			replicateHeaders(request, conn);
			
			// 响应状态
			setResponseStatus(response, conn);
			
			// setResponseStatus has already called getResponseCode, which sends the request; that
			// is why headers had to be copied before it. When Content-Encoding contains zip, the
			// body is decompressed, and because Content-Encoding is not copied to the client, the
			// client receives plain bytes.
			if (conn.getContentEncoding() != null && conn.getContentEncoding().toLowerCase().contains("zip")) {
				logger.debug("return unziped stream");
				in = new GZIPInputStream(getResponseStream(conn));
			} else {
				logger.debug("return raw stream");
				in = getResponseStream(conn);
			}
			// The output stream is taken only after status and headers are set, so they are in
			// place before any body bytes commit the response.
			out = response.getOutputStream();
			sendToClient(in, out);
		} catch (Exception e) {
			try {
				if (in != null) in.close();
			} catch (IOException e1) {
				if (logger.isDebugEnabled()) e1.printStackTrace();
			}
			try {
				if (out != null) out.close();
			} catch (IOException e1) {
				if (logger.isDebugEnabled()) e1.printStackTrace();
			}
			if (logger.isDebugEnabled()) e.printStackTrace();
			// Streams opened so far are closed before wrapping the exception; the finally block
			// disconnects on both success and failure.
			throw new ServletException(e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		logger.debug("...........................................................................");
		
		// 地址
		URL url;
		try {
			// Unlike doGet, nothing is appended to this URL: form parameters, including those from
			// the client's query string, travel in the body built below.
			url = new URL(buildServerUrl(request));
			logger.debug("请求服务： " + url.toString());
		} catch (MalformedURLException e) {
			if (logger.isDebugEnabled()) e.printStackTrace();
			throw new ServletException(e.getMessage());
		}
		
		// 发送请求
		HttpURLConnection conn = null;
		DataOutputStream server_out = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// 请求参数
			byte[] parameters = buildRequestContent(request);
			
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(getTimeout());
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			replicateHeaders(request, conn);
			conn.setRequestProperty("Content-Type", request.getContentType());
			// This later call is the one in effect, so redirects reach the client through
			// setResponseStatus, as in doGet.
			conn.setInstanceFollowRedirects(false);
			conn.connect();

			// 服务端输出
			server_out = new DataOutputStream(conn.getOutputStream());
			// The body must be written and flushed before setResponseStatus, because
			// getResponseCode completes the request and the connection's output stream cannot be
			// used afterwards.
			server_out.write(parameters);
			server_out.flush();
			
			// 响应状态
			setResponseStatus(response, conn);
			
			// 服务端输入
			if (conn.getContentEncoding() != null && conn.getContentEncoding().toLowerCase().contains("zip")) {
				logger.debug("return unziped stream");
				in = new GZIPInputStream(getResponseStream(conn));
			} else {
				logger.debug("return raw stream");
				in = getResponseStream(conn);
			}

			// 客户端输出
			out = response.getOutputStream();
			sendToClient(in, out);
			
		} catch (Exception e) {
			try {
				if (in != null) in.close();
			} catch (IOException e1) {
				if (logger.isDebugEnabled()) e1.printStackTrace();
			}
			try {
				if (out != null) out.close();
			} catch (IOException e1) {
				if (logger.isDebugEnabled()) e1.printStackTrace();
			}
			throw new ServletException(e.getMessage());
		} finally {
			if (server_out != null) try {
				server_out.close();
			} catch (IOException e1) {
				if (logger.isDebugEnabled()) e1.printStackTrace();
			}
			if (conn != null) conn.disconnect();
		}
		logger.debug("........................................");
	}

	
	/**
	* 复制 headers
	*/
	private void replicateHeaders(HttpServletRequest request, HttpURLConnection conn) {
		// Copies every client header onto the backend request; getHeader gives only the first
		// value of a repeated header. Forwarding Accept-Encoding lets the backend reply gzipped,
		// which both callers handle.
		Enumeration<String> headers = request.getHeaderNames();
		String header_name;
		while (headers.hasMoreElements()) {
			header_name = headers.nextElement();
			conn.setRequestProperty(header_name, request.getHeader(header_name));
		}
	}
	
	private void setResponseStatus(HttpServletResponse response, HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if it is not yet sent, so all request headers and any
		// body must already be set.
		response.setStatus(conn.getResponseCode());
		logger.debug("conn.getContentEncoding() = " + conn.getContentEncoding());
		logger.debug("conn.getContentType() = " + conn.getContentType());
		Map<String, List<String>> headers = conn.getHeaderFields();
		Iterator<String> it = headers.keySet().iterator();
		String key;
		List<String> group;
		while (it.hasNext()) {
			key = it.next();
			group = headers.get(key);
			
			for (int i = 0; i < group.size(); i++) {
				// The null key belongs to the status line. Any header whose name contains location
				// is copied and forces status 302 over the backend code; other headers in this map
				// are only logged.
				if (key != null && key.toLowerCase().contains("location")) {
					response.addHeader(key, group.get(i));
					response.setStatus(302);
				}
				logger.debug("[ header ]: " + key + "\t" + group.get(i));
			}
		}
		// Set-Cookie 按后台顺序逐条转给客户端
		for (int n = 1; conn.getHeaderFieldKey(n) != null; n++) {
			if (conn.getHeaderFieldKey(n).equalsIgnoreCase("set-cookie")) response.addHeader("Set-Cookie", conn.getHeaderField(n));
		}
		
		String contentType = conn.getContentType();
		if (contentType != null) {
			if (contentType.toLowerCase().contains("text")) {
				String charset = getServerRequestEncoding();
				if (contentType.toLowerCase().contains("charset")) {
					contentType = contentType.trim();
					// Everything after the first = is taken as the charset: text/html;
					// charset=UTF-8 yields UTF-8, and the content type is rebuilt as text/html;
					// charset=UTF-8. Without a charset, the server request encoding (GBK by
					// default) is declared.
					charset = contentType.substring(contentType.indexOf("=") + 1, contentType.length());
					logger.debug("Parse get encoding charset = " + charset);
				}
				response.setCharacterEncoding(charset);
				response.setContentType(contentType.split(";")[0].trim() + "; charset=" + charset);
			} else {
				// Non-text types, such as images, pass through unchanged.
				response.setContentType(contentType);
			}
			
		}
		
	}
	
	/**
	* 用请求中请求地址和网址标签关键词创建后台服务地址
	*/
	private String buildServerUrl(HttpServletRequest request) {
		String endpoint = request.getParameter(getEndpointParameterName());
		// A non-blank endpoint parameter wins and is used verbatim as the full target URL.
		if (endpoint != null && endpoint.trim().length() >= 1) return endpoint;
		
		String proxyPath = request.getContextPath() + request.getServletPath();
		String url = request.getRequestURL().toString();
		int start = url.indexOf(proxyPath) + proxyPath.length() + 1;
		if (start > url.length()) return getServerUrl();
		url = url.substring(start, url.length());
		return getServerUrl() + url;
	}
	
	/**
	* 构造请求内容
	*/
	private byte[] buildRequestContent(HttpServletRequest request) throws IOException {
		// 多 part 及其它非表单内容（如 JSON、XML）原样转发
		if (request.getContentType() != null && (request.getContentType().indexOf("multipart") != -1
				|| request.getContentType().indexOf("x-www-form-urlencoded") == -1 && request.getContentLength() > 0)) {
			// The raw copy runs for multipart, or for any other non-form type with a positive
			// length, since && binds before ||. E.g. 20 bytes of application/json are copied,
			// while a form post or a request with no content type falls through to parameter
			// re-encoding.
			InputStream in = request.getInputStream();
			if (request.getContentLength() > 0) {
				byte[] multi_data = new byte[request.getContentLength()];
				// 单次 read 不一定读满，循环读取
				int offset = 0;
				int read;
				// read may return fewer bytes than requested, so the loop runs until the array is
				// full; if the stream ends early, the rest stays zero.
				while (offset < multi_data.length && (read = in.read(multi_data, offset, multi_data.length - offset)) != -1) {
					offset += read;
				}
				return multi_data;
			} else {
				return new byte[0];
			}
		}
		// getBytes uses the platform charset, which does not alter the result here because
		// URLEncoder output is ASCII.
		return buildRequestContentDefaultImpl(request).getBytes();
	}
	
	/**
	* 这里将请求参数按服务端编码设置进行编码，然后转换为对应的字节数组
	* 参数是client的参数，但是编码是server的编码
	*/
	private String buildRequestContentDefaultImpl(HttpServletRequest request) throws UnsupportedEncodingException {
		//_charset 传入就是客户端的编码参数
		String charset = request.getParameter("_charset");
		// A _charset request parameter overrides the configured client encoding for this request,
		// and it is itself forwarded like any other parameter.
		if (charset == null || charset.trim().equals("")) {
			charset = getClientRequestEncoding();
		}
		StringBuilder sb = new StringBuilder();
		Enumeration<String> param_names = request.getParameterNames();
		String name = null;
		String value = null;
		while (param_names.hasMoreElements()) {
			name = param_names.nextElement();
			// The endpoint parameter only chooses the target and is not sent on.
			if (name.equals(getEndpointParameterName())) continue;
			value = request.getParameter(name);
			// Parameters are treated as decoded with ISO-8859-1, so getBytes with it recovers the
			// raw bytes, which are then decoded with the client charset. E.g. with client UTF-8
			// and server GBK, 中 arrives as three chars from bytes E4 B8 AD, becomes 中, and is sent
			// as %D6%D0. Only the first value of a repeated name is used.
			value = new String(value.getBytes("ISO-8859-1"), charset);
			name = new String(name.getBytes("ISO-8859-1"), charset);
			//这里就用服务器的编码进行
			sb.append(URLEncoder.encode(name, getServerRequestEncoding())).append("=");
			sb.append(URLEncoder.encode(value, getServerRequestEncoding()));
			// Every pair ends with &, so the result looks like a=1&b=2&. No parameters yields an
			// empty string, which callers treat as no content.
			sb.append("&");
		}
		logger.debug("请求参数： " + sb.toString());
		return sb.toString();
	}
	
	
	/**
	* 后台响应流，错误状态时取错误流
	*/
	private InputStream getResponseStream(HttpURLConnection conn) throws IOException {
		// getInputStream throws for status 400 and above, so error bodies come from the error
		// stream instead, or from an empty stream when the backend sent none.
		if (conn.getResponseCode() < 400) return conn.getInputStream();
		InputStream err = conn.getErrorStream();
		return err != null ? err : new ByteArrayInputStream(new byte[0]);
	}
	
	/**
	* 发送请求流
	*/
	private void sendToClient(InputStream in, OutputStream out) {
		byte[] buffer = new byte[4096];
		int count = 0;
		int total = 0;
		try {
			// Copies in 4096-byte chunks until the end of the stream.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
			}
			logger.debug("Write out total byte[" + total + "]");
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {
				if (logger.isDebugEnabled()) e1.printStackTrace();
			}
			try {
				out.close();
			} catch (IOException e1) {
				if (logger.isDebugEnabled()) e1.printStackTrace();
			}
		}
		
		try {
			in.close();
		} catch (IOException e) {
			if (logger.isDebugEnabled()) e.printStackTrace();
		}
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			if (logger.isDebugEnabled()) e.printStackTrace();
		}
	}

	
	/**
	* 设置后台服务地址
	*/
	public void setServerUrl(String url) {
		if (url != null) {
			_server_url = url.trim() + (url.trim().endsWith("/") ? "" : "/");
		}
	}
	
	/**
	* 获取后台服务地址
	*/
	public String getServerUrl() {
		return _server_url;
	}
	
	/**
	* 设置客户端请求参数编码类型
	*/
	public void setClientRequestEncoding(String code) {
		// Null or blank input leaves the previous encoding in place.
		if (code != null && !code.trim().equals("")) {
			_client_request_encoding = code;
		}
	}
	
	/**
	* 获取客户端请求参数编码类型
	*/
	public String getClientRequestEncoding() {
		return _client_request_encoding;
	}
	
	/**
	* 设置服务端请求参数编码类型
	*/
	public void setServerRequestEncoding(String code) {
		if (code != null && !code.trim().equals("")) {
			_server_request_encoding = code;
		}
	}
	
	/**
	* 获取服务端请求参数编码类型
	*/
	public String getServerRequestEncoding() {
		return _server_request_encoding;
	}
	
	/**
	* 设置超时时间
	*/
	public void setTimeout(String time) {
		try {
			// parseInt throws NumberFormatException for null or non-numeric input, so a missing
			// time_out keeps the previous value, 5000 by default.
			_time_out = Integer.parseInt(time);
		} catch (NumberFormatException e) {
			logger.debug("init timeout value exception : " + e.getMessage());
		}
	}
	
	/**
	* 获取超时时间
	*/
	public int getTimeout() {
		return _time_out;
	}
	
	/**
	* 设置服务地址参数名
	*/
	public void setEndpointParameterName(String name) {
		if (name != null && !name.trim().equals("")) _endpoint_param_name = name;
	}
	
	/**
	* 获取服务地址参数名
	*/
	private String getEndpointParameterName() {
		return _endpoint_param_name;
	}
	
	private Logger logger = Logger.getLogger(ProxyServer.class);
	/**
	 * These defaults hold until init overrides them. One servlet instance serves all requests, so
	 * every request reads these values.
	 */
	private String _server_url = null;
	private String _client_request_encoding = DEFAULT_CLIENT_REQUEST_ENCODING;
	private String _server_request_encoding = DEFAULT_SERVICE_REQUEST_ENCODING;
	private int _time_out = DEFAULT_TIME_OUT;
	private String _endpoint_param_name = DEFAULT_ENDPOINT_PARAMETER_NAME;
}
