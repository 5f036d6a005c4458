/*
 * Diagnostic servlet that only logs what reaches it, at debug level: GET logs request attributes,
 * headers and parameters, while POST logs only parameters. Neither method writes a body, so the
 * client gets an empty response.
 */
package cn.fenbetec.proxy;

import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ProxyTest extends HttpServlet {

	private static final long serialVersionUID = -8281380228741220845L;
	private static Logger logger = Logger.getLogger(ProxyTest.class);
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		logger.debug("Attributes .....................................");
		Enumeration<String> attrs = request.getAttributeNames();
		while (attrs.hasMoreElements()) {
			String attr_name = attrs.nextElement();
			logger.debug(attr_name + " : " + request.getAttribute(attr_name));
		}
		
		logger.debug("Headers .....................................");
		Enumeration<String> headers = request.getHeaderNames();
		while (headers.hasMoreElements()) {
			// getHeader returns only the first value, so a repeated header is logged once.
			String header_name = headers.nextElement();
			logger.debug(header_name + " : " + request.getHeader(header_name));
		}
		
		logger.debug("Parameters .....................................");
		Enumeration<String> parameters = request.getParameterNames();
		while (parameters.hasMoreElements()) {
			String parameter_name = parameters.nextElement();
			// As with headers, a repeated parameter logs just its first value.
			logger.debug(parameter_name + " : " + request.getParameter(parameter_name));
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		logger.debug("Parameters .....................................");
		// For form-encoded posts, getParameterNames also parses the body, so form fields are
		// logged together with query parameters; other content types show only query parameters.
		Enumeration<String> parameters = request.getParameterNames();
		while (parameters.hasMoreElements()) {
			String parameter_name = parameters.nextElement();
			logger.debug(parameter_name + " : " + request.getParameter(parameter_name));
		}
	}

}
