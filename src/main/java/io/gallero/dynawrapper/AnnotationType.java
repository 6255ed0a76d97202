package io.gallero.dynawrapper;

/**
 * selectForString matches by suffix, so renaming constants changes which strings map to which
 * type.
 */
public enum AnnotationType {
    Caret,
    Circle,
    FileLink,
    FreeText,
    Highlight,
    Ink,
    Line,
    PageLink,
    Polygon,
    PolyLine,
    PopUp,
    Square,
    Squiggly,
    Stamp,
    StrikeOut,
    Text,
    Underline,
    WebLink,
    Widget,
    SoundAnnot,
    FileAttach,
    Redact,
    Watermark,
    Unknown,
    MovieAnnot,
    PrinterMark,
    Projection,
    RichMedia,
    Screen,
    TrapNet;

    /**
     * @return the type with the longest name that ends the given string, or Unknown if none matches
     */
    public static AnnotationType selectForString(String name) {
        // When several names are suffixes of the input the longest wins. A null name throws
        // NullPointerException.
        AnnotationType found = Unknown;
        for (AnnotationType type : AnnotationType.values()) {
            if (name.endsWith(type.name()) && (found == Unknown || type.name().length() > found.name().length())) {
                found = type;
            }
        }
        return found;
    }

}
