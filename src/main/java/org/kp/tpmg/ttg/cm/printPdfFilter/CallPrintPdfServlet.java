/*
 * A servlet that takes HTML posted by the browser, saves it to a file under the web app's
 * printFolder, and passes that file's URL to a separate PDF-building service named in the init
 * parameters. doPost writes a form-encoded query to a connection to that service. renderResponse
 * then reads the first line of the service's reply and sends back a page whose iframe points at
 * that line, prefixed with a configured location. init must run first, because doPost reads its
 * settings from the stored config.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * creates a html with iframe link to PrintPDFApp with file to load
 */
public class CallPrintPdfServlet extends HttpServlet implements PathConstants {
	private static final long serialVersionUID = 8059202173847979887L;

	/**
	 * Set by init and read on every doPost to get the PDF service URL and the file location
	 * prefix.
	 */
	private ServletConfig servletConfig;
	
	private final String CHARSET = "UTF-8";
	
	
	public void init(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}
	
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String innerHTML = null;

		//get pdf server URL:
		final String printPDFAppURL = servletConfig.getInitParameter("PrintPdfUrl");
		final String printPDFAppFileLocation = servletConfig.getInitParameter("PrintPdfFileLocation");
		String printFolderPath = request.getSession().getServletContext().getRealPath("static_includes/printFolder");
		// Going by its use in the query below, appPath is the base URL the PDF service uses to
		// fetch the saved HTML file.
		String appPath = FileUtil.extractToLastToken('/', request.getRequestURL().toString());
		String query = null;
		OutputStream output = null;
		String appContext = FileUtil.extractLastToken('/', appPath);
		
		try {
			// The container decoded the parameter as ISO-8859-1, so its bytes are re-read as
			// UTF-8. For example, "é" sent as two UTF-8 bytes arrives as "Ã©" and becomes "é"
			// again.
			innerHTML = new String(request.getParameter("innerHTML").getBytes("iso-8859-1"), "utf-8");
			String localHtmlFile = WriteToLocalFile.writeToLocalFile(innerHTML, printFolderPath, appContext);
			
			//get the arguments for the query:
			query = String.format("localHtmlFile=%s", appPath+"/"+"static_includes/printFolder"+"/"+localHtmlFile);
			
			//send request to pdf builder:
			URL url = new URL(printPDFAppURL);
			URLConnection connection = url.openConnection();
			// Enables a request body, which turns an HTTP connection into a POST carrying the
			// query.
			connection.setDoOutput(true);
		    connection.setRequestProperty("Accept-Charset", CHARSET);
		    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
		    // The query must be written before renderResponse calls getInputStream, which
		    // completes the request and reads the reply.
		    output = connection.getOutputStream();
		    output.write(query.getBytes(CHARSET));    
			
			//render iframe with URL from pdf builder:
			renderResponse(response, connection, printPDFAppFileLocation);
			
			
		} catch (MalformedURLException e) {
			throw new ServletException(e);
		} catch (IOException e) {
			throw new ServletException(e);
		}finally {
            // If close fails, its ServletException replaces any exception already being thrown
            // from the try block.
            if (output != null) {
                try {
                	output.close(); 
                } catch (IOException e) {
                	throw new ServletException(e);
                }
            }
        }
	}

	
	/**
	 * creates a html with an iframe of the PDF url
	 * @param response
	 * @param connection
	 * @param printPDFAppFileLocation
	 */
	private void renderResponse(HttpServletResponse response, URLConnection connection, String printPDFAppFileLocation) throws ServletException {
		PrintWriter responseOutputStream = null;
		try {
			responseOutputStream = response.getWriter();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		responseOutputStream.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\r\n");
		responseOutputStream.write("\t\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"> \r\n");
		responseOutputStream.write("<html class=\"js\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\r\n");
		responseOutputStream.write("<head>\r\n</head>\r\n");
		responseOutputStream.write("<body>\r\n");
		
		// The src attribute is left open so the path returned by the service can be appended right
		// after the configured prefix.
		responseOutputStream.write("<iframe src=\""+printPDFAppFileLocation);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			// Only the first line of the reply is used. With prefix "/pdf/" and reply "a.pdf", the
			// iframe src becomes "/pdf/a.pdf".
			String filePath = in.readLine();
		    responseOutputStream.write(filePath);
		} catch (IOException e) {
			throw new ServletException(e);
		}
		
		// Closes the src attribute opened above and gives the iframe a fixed size.
		responseOutputStream.write("\" style=\"width:800px; height:900px;\" frameborder=\"0\"></iframe>");
		responseOutputStream.write("</body> \r\n");
		responseOutputStream.write("</html>");		
	}
	
}
