/*
 * Saves an HTML string as a new, uniquely named .html file in the given folder, written as UTF-8,
 * and returns only the file's name.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class WriteToLocalFile {

	public static String writeToLocalFile(String html, String folderPath, String appContext) throws IOException {
		File file = File.createTempFile(appContext, ".html", new File(folderPath));
		Files.writeString(file.toPath(), html);
		return file.getName();
	}
}
