package io.gallero.dynawrapper;

/**
 * The type of an annotation's bounding box (see Annotation.bbox).
 */
public class TPDFRect {
}
