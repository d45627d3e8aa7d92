// Stand-in for the PDF builder server (PrintPDFApp) of CallPrintPdfServlet: POST /print with
// localHtmlFile=<URL> renders that page to a PDF and answers its name; GET /files/<name> serves it.
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

public class PrintPdfApp {

	public static void main(String[] args) throws Exception {
		Path folder = Files.createTempDirectory("printPdf");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
		server.createContext("/print", exchange -> {
			String url = new String(exchange.getRequestBody().readAllBytes()).substring("localHtmlFile=".length());
			Path pdf = Files.createTempFile(folder, "print", ".pdf");
			try (OutputStream output = Files.newOutputStream(pdf)) {
				PdfRendererBuilder builder = new PdfRendererBuilder();
				builder.withW3cDocument(W3CDom.convert(Jsoup.connect(url).get()), url);
				builder.toStream(output);
				builder.run();
			}
			byte[] name = pdf.getFileName().toString().getBytes();
			exchange.sendResponseHeaders(200, name.length);
			exchange.getResponseBody().write(name);
			exchange.close();
		});
		server.createContext("/files/", exchange -> {
			Path pdf = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length()));
			exchange.getResponseHeaders().set("Content-Type", "application/pdf");
			exchange.sendResponseHeaders(200, Files.size(pdf));
			Files.copy(pdf, exchange.getResponseBody());
			exchange.close();
		});
		server.start();
	}
}
