/*
 * Checked exception, without message, thrown when a native call reports failure.
 */
package io.gallero.dynawrapper;

public class PDFException extends Exception {
}
