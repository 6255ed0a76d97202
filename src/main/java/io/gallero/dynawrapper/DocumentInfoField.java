/*
 * Document info fields, passed to native code by ordinal, so constant order matters.
 */
package io.gallero.dynawrapper;

public enum DocumentInfoField {
    AUTHOR,
    CREATOR,
    KEYWORDS,
    PRODUCER,
    SUBJECT,
    TITLE,
    COMPANY,
    PDFX_VER,
    CUSTOM,
    PDFX_CONF,
    CREATION_DATE,
    MOD_DATE,
}
