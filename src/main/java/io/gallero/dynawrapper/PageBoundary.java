package io.gallero.dynawrapper;

/**
 * setBoundingBox passes the ordinal to native code, so the constant order is part of the native
 * contract.
 */
public enum PageBoundary {
    /** Rectangle describing the extent of the page's meaningful content (including potential white space) */
    ART_BOX,
    /** Rectangle describing the page's region to which its contents should be clipped when output in a production environment */
    BLEED_BOX,
    /** Rectangle describing the region to which the contents of the page should be clipped when presented on a display screen, or printed on paper */
    CROP_BOX,
    /** Rectangle describing the intended dimensions of the page after trimming */
    TRIM_BOX,
    /** Rectangle describing the boundaries of the physical medium on which the page is displayed or printed */
    MEDIA_BOX,
}
