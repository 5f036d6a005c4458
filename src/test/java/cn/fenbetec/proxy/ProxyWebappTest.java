/*
 * Runs the webapp under src/main/webapp in an embedded Tomcat and points its proxy servlet at a
 * small HttpServer backend, then checks what comes back through it over real HTTP. start must
 * finish before any test because it fills the shared static fields: the backend URL echo, the
 * Tomcat base URL base, and both servers. The backend picks its reply from the request path: gzip,
 * GBK text, a 301, or an echo of the query, Content-Type, X-Test header and raw body. Each test
 * builds requests with open and reads replies with body and read.
 */
package cn.fenbetec.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
* 在内嵌 Tomcat 中运行 src/main/webapp，后台用一个小 HttpServer 回显收到的请求。
*/
public class ProxyWebappTest {

	private static final String PAGE = "<a target=_blank href='./ShowInfo?p1=p1&p2=p2'> link </a>";
	private static final String UTF8_CHINESE = "%E4%B8%AD%E6%96%87";
	private static final String GBK_CHINESE = "%D6%D0%CE%C4";

	private static Tomcat tomcat;
	private static HttpServer backend;
	private static String base;
	private static String echo;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS choose a free port, so echo must be built from getAddress after
		// binding; backlog 0 selects the system default.
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				byte[] body;
				if (path.equals("/gzip")) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream gz = new GZIPOutputStream(zipped);
					gz.write("unzipped".getBytes("UTF-8"));
					gz.close();
					body = zipped.toByteArray();
					ex.getResponseHeaders().add("Content-Encoding", "gzip");
				} else if (path.equals("/gbk")) {
					body = "中文".getBytes("GBK");
					ex.getResponseHeaders().add("Content-Type", "text/plain; charset=GBK");
				} else if (path.equals("/moved")) {
					ex.getResponseHeaders().add("Location", "http://127.0.0.1/elsewhere");
					body = new byte[0];
				} else {
					// The body is decoded and re-encoded as ISO-8859-1, which maps each byte to
					// one char, so raw multipart bytes survive for a byte-exact endsWith check;
					// getRawQuery keeps percent-escapes, and a request with no query shows
					// "query=null".
					body = ("query=" + ex.getRequestURI().getRawQuery() + "\ntype=" + ex.getRequestHeaders().getFirst("Content-Type")
							+ "\nx=" + ex.getRequestHeaders().getFirst("X-Test") + "\nbody=" + new String(read(ex.getRequestBody()), "ISO-8859-1")).getBytes("ISO-8859-1");
				}
				// Length -1 tells HttpExchange there is no body, which the empty /moved reply
				// needs; only /moved gets 301, every other path gets 200.
				ex.sendResponseHeaders(path.equals("/moved") ? 301 : 200, body.length == 0 ? -1 : body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		backend.start();
		// Other tests reach the gzip, gbk and moved branches by replacing "echo" in this URL; the
		// host and port hold no such text, so only the path changes.
		echo = "http://127.0.0.1:" + backend.getAddress().getPort() + "/echo";

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
		// Port 0 again picks a free port; the real one is only readable from the connector after
		// start.
		tomcat.setPort(0);
		// 只读 web.xml，不加载容器默认的 JSP servlet
		Context ctx = tomcat.addContext("", new File("src/main/webapp").getAbsolutePath());
		ContextConfig config = new ContextConfig();
		config.setDefaultWebXml(Constants.NoDefaultWebXml);
		ctx.addLifecycleListener(config);
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
		// web.xml 指向 8080，测试时改为内嵌 Tomcat 的端口
		((Wrapper) ctx.findChild("ProxyServer")).addInitParameter("server", base + "/");
		Wrapper renamed = Tomcat.addServlet(ctx, "RenamedProxy", ProxyServer.class.getName());
		renamed.addInitParameter("endpoint_parameter_name", "url");
		ctx.addServletMapping("/renamed/*", "RenamedProxy");
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		backend.stop(0);
	}

	@Test
	public void proxyGetByPathReturnsBackendPage() throws Exception {
		HttpURLConnection conn = open("/proxy/JspTest", null, null);
		assertEquals(PAGE, body(conn));
		// Path mode is expected to forward to the webapp itself, so the proxied Set-Cookie list
		// must equal the direct one, and a backend 404 must come back as 404.
		assertEquals(open("/JspTest", null, null).getHeaderFields().get("Set-Cookie"), conn.getHeaderFields().get("Set-Cookie"));
		assertEquals(404, open("/proxy/nothing", null, null).getResponseCode());
	}

	@Test
	public void proxyGetByEndpointReencodesParametersAndCopiesHeaders() throws Exception {
		HttpURLConnection conn = open("/proxy?endpoint=" + echo + "&_charset=UTF-8&q=" + UTF8_CHINESE, null, null);
		String got = body(conn);
		// With _charset=UTF-8, the UTF-8 escapes sent in are expected at the backend as the GBK
		// escapes, with the endpoint parameter removed and the X-Test header copied.
		assertTrue(got, got.contains("q=" + GBK_CHINESE));
		assertFalse(got, got.contains("endpoint"));
		assertTrue(got, got.contains("x=copied"));
		// The escaped endpoint decodes to echo?a=1; the proxy is expected to keep that query,
		// append b=2 and end it with a trailing ampersand.
		got = body(open("/proxy?endpoint=" + echo + "%3Fa%3D1&b=2", null, null));
		assertTrue(got, got.contains("query=a=1&b=2&"));
	}

	@Test
	public void proxyPostReencodesFormAndForwardsMultipartRaw() throws Exception {
		String got = body(open("/proxy/", "application/x-www-form-urlencoded", "endpoint=" + echo + "&_charset=UTF-8&name=" + UTF8_CHINESE));
		assertTrue(got, got.contains("body=") && got.contains("name=" + GBK_CHINESE));
		assertFalse(got, got.contains("endpoint"));
		assertTrue(got, got.contains("x=copied"));
		// For a JSON POST the endpoint comes from the URL query, and the body must arrive
		// unchanged.
		got = body(open("/proxy/?endpoint=" + echo, "application/json", "{\"a\":1}"));
		assertTrue(got, got.endsWith("body={\"a\":1}"));

		String type = "multipart/form-data; boundary=XyZ";
		// The two non-ASCII chars become single bytes through ISO-8859-1, so the check shows
		// multipart bytes pass without re-encoding.
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\n\u00d6\u00d0 raw\r\n--XyZ--\r\n";
		got = body(open("/proxy/?endpoint=" + echo, type, multipart));
		assertTrue(got, got.contains("type=" + type + "\n"));
		assertTrue(got, got.endsWith("body=" + multipart));
	}

	@Test
	public void showInfoLogsHeadersAndParameters() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// The appender is attached to the logger obtained for ProxyTest.class and removed in
		// finally, so later tests do not write into this StringWriter.
		Logger.getLogger(ProxyTest.class).addAppender(appender);
		try {
			HttpURLConnection conn = open("/ShowInfo?p1=p1&p2=p2", null, null);
			// Setting the header still works here because open does not connect for a GET; the
			// connection only opens in body.
			conn.setRequestProperty("Cookie", "c=1");
			body(conn);
			body(open("/ShowInfo", "application/x-www-form-urlencoded", "pa=1"));
		} finally {
			Logger.getLogger(ProxyTest.class).removeAppender(appender);
		}
		String got = log.toString();
		assertTrue(got, got.contains("p1 : p1") && got.contains("p2 : p2"));
		// The logged header name is expected in lower case.
		assertTrue(got, got.contains("cookie : c=1"));
		assertTrue(got, got.contains("pa : 1"));
	}

	@Test
	public void jspTestSetsCookiesAndWritesLink() throws Exception {
		HttpURLConnection conn = open("/JspTest", null, null);
		assertEquals(PAGE, body(conn));
		List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
		assertEquals(3, cookies.size());
		assertTrue(cookies.toString(), cookies.toString().contains("mycookie=\"first cookies\""));
		assertTrue(cookies.toString(), cookies.toString().contains("mycookie=\"secode cookies\""));
		assertTrue(cookies.toString(), cookies.toString().contains("mycookie_2=\"third cookies\""));
	}

	@Test
	public void endpointParameterNameIsTakenFromInitParameter() throws Exception {
		String got = body(open("/renamed?url=" + echo + "&endpoint=kept", null, null));
		// With url as the endpoint name, a parameter called endpoint is ordinary data and is
		// forwarded.
		assertTrue(got, got.contains("query=endpoint=kept&"));
	}

	@Test
	public void proxyBranches() throws Exception {
		// A bare /proxy with no endpoint is expected to redirect to /proxy/.
		HttpURLConnection conn = open("/proxy", null, null);
		assertEquals(302, conn.getResponseCode());
		assertEquals(base + "/proxy/", conn.getHeaderField("Location"));

		// The backend's 301 is expected to come back as a 302 carrying the same Location.
		conn = open("/proxy/?endpoint=" + echo.replace("echo", "moved"), null, null);
		assertEquals(302, conn.getResponseCode());
		assertEquals("http://127.0.0.1/elsewhere", conn.getHeaderField("Location"));

		// The backend sends gzip; the proxy is expected to return the plain text.
		assertEquals("unzipped", body(open("/proxy?endpoint=" + echo.replace("echo", "gzip"), null, null)));

		conn = open("/proxy?endpoint=" + echo.replace("echo", "gbk"), null, null);
		// Spaces are stripped because the separator spacing around charset may differ.
		assertEquals("text/plain;charset=GBK", conn.getContentType().replace(" ", ""));
		assertEquals("中文", new String(read(conn.getInputStream()), "GBK"));

		// An empty endpoint value falls back to path mode.
		assertEquals(PAGE, body(open("/proxy/JspTest?endpoint=", null, null)));
	}

	private static HttpURLConnection open(String path, String type, String content) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so the 302 and Location from the proxy stay visible.
		conn.setInstanceFollowRedirects(false);
		// Every request carries this marker, which the echo reports as x=copied to prove header
		// copying.
		conn.setRequestProperty("X-Test", "copied");
		if (content != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			OutputStream out = conn.getOutputStream();
			out.write(content.getBytes("ISO-8859-1"));
			out.close();
		}
		return conn;
	}

	private static String body(HttpURLConnection conn) throws IOException {
		// Only a 200 reply may be read; any other code fails the test here before the stream is
		// opened.
		assertEquals(200, conn.getResponseCode());
		return new String(read(conn.getInputStream()), "ISO-8859-1");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		// The stream is read to EOF and then closed, which releases the connection.
		in.close();
		return bytes.toByteArray();
	}
}
