/*
 * Drives CallPrintPdfServlet.doPost with mocked servlet objects and a throwaway local HTTP server
 * that plays the PDF builder. The status-taking post starts that server, which records the posted
 * body into query and answers with the given status and a PDF name. It then calls the URL-taking
 * post, which sets the init parameters, the print folder and the request URL before calling init
 * and doPost. The tests check the saved file, the posted body and the iframe, and expect an
 * unreachable or failing builder to end in ServletException.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.sun.net.httpserver.HttpServer;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.Test;

public class CallPrintPdfServletTest {
	private final StringWriter page = new StringWriter();
	/**
	 * A one-element array lets the handler lambda record the body, since a lambda cannot assign a
	 * captured local variable.
	 */
	private final String[] query = new String[1];

	private Path post(String printPdfUrl) throws Exception {
		Path folder = Files.createTempDirectory("print");
		ServletConfig config = mock(ServletConfig.class);
		when(config.getInitParameter("PrintPdfUrl")).thenReturn(printPdfUrl);
		when(config.getInitParameter("PrintPdfFileLocation")).thenReturn("http://pdf/files/");
		HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
		when(request.getSession().getServletContext().getRealPath("static_includes/printFolder")).thenReturn(folder.toString());
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://host:8080/printPdfFilter/callPrintPdf"));
		// UTF-8 bytes reread as ISO-8859-1 mimic a misdecoded parameter; the first test still
		// expects the saved file to hold a proper Ü.
		when(request.getParameter("innerHTML")).thenReturn(new String("<p>\u00dc</p>".getBytes("UTF-8"), "ISO-8859-1"));
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getWriter()).thenReturn(new PrintWriter(page));
		CallPrintPdfServlet servlet = new CallPrintPdfServlet();
		servlet.init(config);
		servlet.doPost(request, response);
		return folder;
	}

	private Path post(int status) throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer builder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		builder.createContext("/print", exchange -> {
			query[0] = new String(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(status, 0);
			exchange.getResponseBody().write("a.pdf\n".getBytes());
			exchange.close();
		});
		builder.start();
		try {
			return post("http://localhost:" + builder.getAddress().getPort() + "/print");
		} finally {
			// Stops the server even when post throws, so the error tests leave nothing listening.
			builder.stop(0);
		}
	}

	@Test
	public void savesHtmlAsksPdfBuilderAndShowsPdf() throws Exception {
		Path folder = post(200);
		// The folder is freshly created, so its only entry is the HTML file the servlet saved.
		String file = folder.toFile().list()[0];
		// The expected URL keeps the request URL up to /printPdfFilter and replaces the servlet
		// path with the print folder and the saved file's name.
		assertEquals("localHtmlFile=http://host:8080/printPdfFilter/static_includes/printFolder/" + file, query[0]);
		// The temp-file prefix is the context name taken from the request URL.
		assertTrue(file.startsWith("printPdfFilter"));
		assertEquals("<p>\u00dc</p>", Files.readString(folder.resolve(file)));
		assertTrue(page.toString().contains("<iframe src=\"http://pdf/files/a.pdf\""));
	}

	@Test(expected = ServletException.class)
	public void failsWhenPdfBuilderIsUnreachable() throws Exception {
		// Port 1 on localhost normally has no listener, so the connection is refused.
		post("http://localhost:1/print");
	}

	@Test(expected = ServletException.class)
	public void failsWhenPdfBuilderAnswersAnError() throws Exception {
		post(500);
	}
}
