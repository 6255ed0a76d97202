package io.gallero.dynawrapper;

/**
 * Icon for a text annotation.
 */
public enum AnnotationIcon {
    /**
     * Ordinal values are passed to native code by createTextAnnotation, so reordering or inserting
     * constants changes which icon is drawn.
     */
    COMMENT,
    HELP,
    INSERT,
    KEY,
    NEW_PARAGRAPH,
    NOTE,
    PARAGRAPH,
    USER_DEFINED,
}
