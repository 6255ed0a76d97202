package io.gallero.dynawrapper;

/**
 * Simple class with annotation properties.
 */

public class Annotation {
    public int                  pageNumber;             // The page number
    public AnnotationType       type = AnnotationType.Unknown;         // The annotation type
    public boolean		        deleted = false;
    public float               opacity;
    public String              author;
    public String               subject;
    public String               name;
    public String               textContent;
    public TPDFRect             bbox;           // The annotation's bounding box
    
    /**
     * The constructor sets only page number, type and deleted flag; the other fields keep Java
     * defaults (0, null) until assigned.
     */
    public Annotation(int number, AnnotationType type, boolean deleted) {
        super();
        this.type = type;
        this.pageNumber = number;
        this.deleted = deleted;
    }
}
