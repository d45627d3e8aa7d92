/*
 * Splits text at the last occurrence of a character, returning what comes before it or what comes
 * after it.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

public class FileUtil {

	public static String extractToLastToken(char token, String text) {
		return text.substring(0, text.lastIndexOf(token));
	}

	public static String extractLastToken(char token, String text) {
		return text.substring(text.lastIndexOf(token) + 1);
	}
}
