/*
 * Wraps one native PDF instance whose handle, m_Instance, is created in the constructor and
 * released by onDestroy; every public method hands that handle to a matching static native
 * function. Calls that return a boolean are turned into a PDFException on false, while openFile,
 * abort, getPageAnnotations, closeImportedFile and the page-size getters return or ignore the
 * native result as is. Rendering is a two-step native sequence: PrepareForRender reports the
 * output size, then RenderPage draws into a new bitmap kept for getBitmap. The static copyText
 * joins two wrappers by passing both handles.
 */
package io.gallero.dynawrapper;

import android.graphics.Bitmap;

/**
 * Java wrapper for DynaPDF library.
 */

public class DynaPDF {
    static {
        // A load failure is caught here, so the class still initializes even when the native
        // library is missing.
        try {
            System.loadLibrary("dynapdf");
        } catch(UnsatisfiedLinkError e) {
            // Ignored
        }
    }

    /* Page size drawing */
    public static final int psFitWidth = 0;
    /**
     * Values for m_DefScale, passed as DefScale to both native render calls.
     */
    public static final int psFitHeight = 1;
    public static final int psFitBest = 2;
    public static final int psFitZoom = 3;

    /* Password types */
    public static final int ptOpen = 0;
    /**
     * Values for the pwdType argument of openFile.
     */
    public static final int ptOwner = 1;
    public static final int ptForceRepair = 2;
    
    /* Render flags */
    public static final int rfDefault = 0;
    /**
     * Render flags are separate bits and can be ORed, e.g. rfExclAnnotations | rfRotate90 = 32 +
     * 256 = 288; rfDefault sets no bit.
     */
    public static final int rfScaleToMediaBox = 1;
    public static final int rfIgnoreCropBox = 2;
    public static final int rfClipToArtBox = 4;
    public static final int rfClipToBleedBox = 8;
    public static final int rfClipToTrimBox = 16;
    public static final int rfExclAnnotations = 32;
    public static final int rfExclFormFields = 64;
    public static final int rfSkipUpdateBG = 128;

    public static final int rfRotate90 = 256;
    public static final int rfRotate180 = 512;
    public static final int rfRotate270 = 1024;

    /**
     * Native handle; 0 means none, and onDestroy writes 0 back so a second call does not delete
     * the same instance again.
     */
    private long m_Instance;
    
    /* Vars */
    private Bitmap m_Bitmap = null;
    /**
     * Render settings passed unchanged to PrepareForRender, with m_DefScale and m_Scale also going
     * to RenderPage so both steps agree.
     */
    private int m_Flags, m_DefScale;
    private float m_Scale;
    
    /* Native functions */
    private static native long CreateInstance();
    private static native void DeleteInstance(long Instance);
    private static native void Abort(long Instance);
    private static native int OpenPDFFile(long Instance, String FileName, int pwdType, String Password);
    /**
     * Fills RetVal with the bitmap width at index 0 and height at index 1, which renderPage uses
     * to size the bitmap.
     */
    private static native boolean PrepareForRender(long Instance, int PageNo,
                                                   int DefScale, float Scale, int DestWidth, int DestHeight,
                                                   int Flags, int RetVal[]);
    private static native boolean RenderPage(long Instance, int PageNo, int X, int Y,
                                             float Scale, int DefScale, Bitmap BitmapRef);
    private static native boolean CreateNewPdf(long instance, String filepath);
    private static native boolean SetDocInfo(long instance, int field, String data);
    private static native boolean Append(long instance);
    private static native boolean SetBBox(long instance, int boundary, double left, double top, double right, double bottom);
    private static native boolean InsertImageEx(long instance, double x, double y, double scaleWidth, double scaleHeight, String filepath);
    private static native boolean SetMatrix(long instance, double scale_x, double tan_y, double tan_x, double scale_y, double x_offset, double y_offset);
    private static native boolean SaveGraphicsState(long instance);
    private static native boolean RestoreGraphicsState(long instance);
    private static native boolean EndPage(long instance);
    private static native boolean CloseFile(long instance);
    private static native boolean ImportPDFFile(long instance, int sourceStartPage, double xScale, double yScale);
    private static native int TextAnnot(long instance, double x1, double y1, double width, double height, String caption, String text, int icon, boolean open);
    private static native void CloseImportFile(long instance);
    private static native boolean EditPage(long instance, int pageNumber);
    private static native boolean OpenOutputFile(long instance, String path);
    private static native int GetPageWidth(long instance);
    private static native int GetPageHeight(long instance);
    private static native boolean CopyText(long src, long dst, String fontFile, String resname);
    private static native String[] GetPageAnnotations(long instance, int pageNumber);

    public void onDestroy() {
        if (m_Instance != 0) {
            DeleteInstance(m_Instance);
            m_Instance = 0;
        }
    }
    
    /**
     * Passes the handle as is, including 0 after onDestroy.
     */
    public void abort() {
        Abort(m_Instance);
    }
    
    /* Get the bitmap */
    public Bitmap getBitmap() {
        return m_Bitmap;
    }
    
    /* Constructor */
    public DynaPDF() throws PDFException {
        // Defaults are set before CreateInstance so the fields hold known values when it fails.
        m_Bitmap = null;
        m_DefScale = psFitBest;
        m_Flags = rfDefault;
        m_Instance = 0;
        m_Scale = 1.0f;
        
        /* Create Instance */
        m_Instance = CreateInstance();
        
        /* Check memory */
        if (m_Instance == 0)
            throw new OutOfMemoryError("Out of memory!");
    }
    
    /**
     * Resets the scale to 1.0 for each newly opened file; the native int result is returned
     * without being mapped to an exception.
     */
    public int openFile(String FileName, int pwdType, String Password) {
        /* Reset vars */
        m_Scale = 1.0f;
        
        /* Open file */
        return OpenPDFFile(m_Instance, FileName, pwdType, Password);
    }
    
    /* Render a page into a new bitmap */
    public boolean renderPage(int PageNo, int DestWidth, int DestHeight) {
        /* Get width and height */
        int RetVal[] = new int[2];
        // On this failure m_Bitmap keeps the previous page's bitmap.
        if (!PrepareForRender(m_Instance, PageNo, m_DefScale, m_Scale, DestWidth, DestHeight, m_Flags, RetVal))
            return false;
        
        /* Create a new bitmap */
        m_Bitmap = Bitmap.createBitmap(RetVal[0], RetVal[1], Bitmap.Config.ARGB_8888);
        
        /* Render page */
        if (!RenderPage(m_Instance, PageNo, 0, 0, m_Scale, m_DefScale, m_Bitmap))
            return false;
        
        /* Done */
        return true;
    }

  /**
   The subtypes of the annotations on a page of the opened file; null when there is no such page.
  */
    public String[] getPageAnnotations(int pageNumber) {
        return GetPageAnnotations(m_Instance, pageNumber);
    }

    public void createNewPdf(String filepath) throws PDFException {
        if (!CreateNewPdf(m_Instance, filepath))
            throw new PDFException();
    }

    public void setDocumentInfoField(DocumentInfoField field, String value) throws PDFException {
        // The enum ordinal selects the field, e.g. TITLE is sent as 5; reordering
        // DocumentInfoField changes which field is written.
        if (!SetDocInfo(m_Instance, field.ordinal(), value))
            throw new PDFException();
    }

    /* Request to insert a new page */
    public void appendPage() throws PDFException {
        if (!Append(m_Instance))
            throw new PDFException();
    }

    /* Set the bounding box */
    public void setBoundingBox(PageBoundary box, double left, double top, double right, double bottom) throws PDFException {
        // The boundary is sent by ordinal: ART_BOX 0 through MEDIA_BOX 4.
        if (!SetBBox(m_Instance, box.ordinal(), left, top, right, bottom))
            throw new PDFException();
    }

    /* Insert an image */
    public void insertImage(double x, double y, double scaleWidth, double scaleHeight, String filepath) throws PDFException {
        if (!InsertImageEx(m_Instance, x, y, scaleWidth, scaleHeight, filepath))
            throw new PDFException();
    }

    /* Set the matrix */
    public void applyMatrix(double scale_x, double tan_y, double tan_x, double scale_y, double x_offs, double y_offs) throws PDFException {
        // The six values reach the native call in the same order as the parameters.
        if (!SetMatrix(m_Instance, scale_x, tan_y, tan_x, scale_y, x_offs, y_offs))
            throw new PDFException();
    }

    /* Save the current graphics state */
    public void saveGraphicsState() throws PDFException {
        // Pairs with restoreGraphicsState, which brings back the state saved here.
        if (!SaveGraphicsState(m_Instance))
            throw new PDFException();
    }

    public void restoreGraphicsState() throws PDFException {
        if (!RestoreGraphicsState(m_Instance))
            throw new PDFException();
    }

    public void endPage() throws PDFException {
        if (!EndPage(m_Instance))
            throw new PDFException();
    }

    public void closeFile() throws PDFException {
        if (!CloseFile(m_Instance))
            throw new PDFException();
    }

    /* Import pages from another PDF file */
    public void importPDF(int insertAtPage, double xscale, double yscale) throws PDFException {
        if (!ImportPDFFile(m_Instance, insertAtPage, xscale, yscale))
            throw new PDFException();
    }

    public void closeImportedFile() {
        // The native call returns nothing, so this method never throws.
        CloseImportFile(m_Instance);
    }

    /* Open a specific page for editing */
    public void editPage(int pageNumber) throws PDFException {
        if (!EditPage(m_Instance, pageNumber))
            throw new PDFException();
    }

    /* Insert a simple text annotation */
    public int createTextAnnotation(double x, double y, double width, double height, String caption, String text, AnnotationIcon icon, boolean open) throws PDFException {
        // The icon is sent by ordinal, e.g. NOTE as 5; a negative result means failure, while zero
        // and any positive value are returned to the caller.
        int ret = TextAnnot(m_Instance, x, y, width, height, caption, text, icon.ordinal(), open);
        if (ret < 0) {
            throw new PDFException();
        }
        return ret;
    }

    /* Open the output file and make it avaiable for writing */
    public void openOutputFile(String path) throws PDFException {
        if (!OpenOutputFile(m_Instance, path))
            throw new PDFException();
    }

    /* Get the page width and height */
    public int getCurrentPageWidth() {
        // Returns the raw native int with no failure check, unlike the boolean wrappers above.
        return GetPageWidth(m_Instance);
    }

    public int getCurrentPageHeight() {
        return GetPageHeight(m_Instance);
    }

    /* Copy text from the source document to the destination document */
    static public void copyText(DynaPDF source, DynaPDF dest, String fontFile, String resname) throws PDFException {
        // Both wrappers must still hold live handles, since their m_Instance values are read
        // directly.
        if (!CopyText(source.m_Instance, dest.m_Instance, fontFile, resname))
            throw new PDFException();
    }
}
