/*
 * Declares an interface that holds no constants and no methods.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

public interface PathConstants {
}
