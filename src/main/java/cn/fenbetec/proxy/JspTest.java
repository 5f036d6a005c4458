/*
 * Test servlet whose GET response sets three cookies and writes an HTML link to ./ShowInfo with
 * query p1=p1&p2=p2, which opens in a new window.
 */
package cn.fenbetec.proxy;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspTest extends HttpServlet {

	private static final long serialVersionUID = -739535342409777223L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		Cookie c1 = new Cookie("mycookie","first cookies");
		Cookie c2 = new Cookie("mycookie","secode cookies");
		Cookie c3 = new Cookie("mycookie_2","third cookies");
		// Two of the cookies share the name mycookie, and both Set-Cookie headers are added in
		// this order.
		response.addCookie(c1);
		response.addCookie(c2);
		response.addCookie(c3);
		// This call must come before getWriter so that the writer uses UTF-8.
		response.setCharacterEncoding("UTF-8");
		try {
			PrintWriter writer = response.getWriter();
			String result = "<a target=_blank href='./ShowInfo?p1=p1&p2=p2'> link </a>";
			writer.write(result);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
