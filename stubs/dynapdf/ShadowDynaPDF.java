/*
 * Stand-in for the native library dynapdf, which can't be had here: a Robolectric shadow of DynaPDF
 * that implements its native methods with Apache PDFBox. robolectric.properties registers it.
 */
package dynapdf;

import android.graphics.Bitmap;
import io.gallero.dynawrapper.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.io.*;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.*;

@Implements(DynaPDF.class)
public class ShadowDynaPDF {
    /** The page boxes in the order of PageBoundary. */
    private static final COSName[] BOXES = {COSName.ART_BOX, COSName.BLEED_BOX, COSName.CROP_BOX, COSName.TRIM_BOX, COSName.MEDIA_BOX};

    private static class State {
        PDDocument opened;
        PDDocument doc;
        String output;
        PDPage page;
        PDPageContentStream content;
        int savedStates;
        volatile boolean aborted;
    }

    private interface Work<T> { T on(State s) throws Exception; }

    private interface Step { void on(State s) throws Exception; }

    private static final Map<Long, State> INSTANCES = new ConcurrentHashMap<>();
    private static final AtomicLong LAST = new AtomicLong();

    /** Runs work on the live instance of handle; failure for a dead handle, or when work throws. */
    private static <T> T call(long handle, T failure, Work<T> work) {
        State s = INSTANCES.get(handle);
        try {
            return s == null ? failure : work.on(s);
        } catch (Exception e) {
            return failure;
        }
    }

    /** Runs step on the new document, or its open page; false when there is none. */
    private static boolean run(long handle, boolean onPage, Step step) {
        return call(handle, false, s -> {
            if (s.doc == null || onPage && s.page == null) {
                return false;
            }
            step.on(s);
            return true;
        });
    }

    /** CREATION_DATE is CreationDate. */
    private static String pdfName(Enum<?> constant) {
        StringBuilder name = new StringBuilder();
        for (String word : constant.name().split("_")) {
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return name.toString();
    }

    private static void closePage(State s) throws Exception {
        if (s.page != null) {
            s.content.close();
            s.page = null;
        }
    }

    private static void openPage(State s, PDPage page) throws Exception {
        closePage(s);
        s.content = new PDPageContentStream(s.doc, page, AppendMode.APPEND, true, true);
        s.page = page;
        s.savedStates = 0;
    }

    /** The shown size of page pageNo of the opened file: its crop box, turned by its rotation. */
    private static float[] shownSize(State s, int pageNo) {
        PDPage page = s.opened.getPage(pageNo - 1);
        float width = page.getCropBox().getWidth(), height = page.getCropBox().getHeight();
        return page.getRotation() % 180 == 0 ? new float[] {width, height} : new float[] {height, width};
    }

    @Implementation
    protected static long CreateInstance() {
        long handle = LAST.incrementAndGet();
        INSTANCES.put(handle, new State());
        return handle;
    }

    @Implementation
    protected static void DeleteInstance(long Instance) {
        State s = INSTANCES.remove(Instance);
        if (s != null) {
            IOUtils.closeQuietly(s.opened);
            IOUtils.closeQuietly(s.doc);
        }
    }

    @Implementation
    protected static void Abort(long Instance) {
        call(Instance, false, s -> s.aborted = true);
    }

    @Implementation
    protected static int OpenPDFFile(long Instance, String FileName, int pwdType, String Password) {
        CloseImportFile(Instance);
        return call(Instance, -1, s -> {
            s.opened = new PDFParser(new RandomAccessReadBufferedFile(FileName), Password).parse((pwdType & DynaPDF.ptForceRepair) != 0);
            return s.opened.getNumberOfPages();
        });
    }

    @Implementation
    protected static boolean PrepareForRender(long Instance, int PageNo, int DefScale, float Scale,
            int DestWidth, int DestHeight, int Flags, int RetVal[]) {
        return call(Instance, false, s -> {
            float[] size = shownSize(s, PageNo);
            float fit = Math.min(DestWidth / size[0], DestHeight / size[1]);
            RetVal[0] = Math.round(size[0] * fit);
            RetVal[1] = Math.round(size[1] * fit);
            return true;
        });
    }

    @Implementation
    protected static boolean RenderPage(long Instance, int PageNo, int X, int Y, float Scale, int DefScale, Bitmap BitmapRef) {
        return call(Instance, false, s -> {
            float[] size = shownSize(s, PageNo);
            int width = BitmapRef.getWidth(), height = BitmapRef.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(Color.WHITE);
            graphics.translate(X, Y);
            new PDFRenderer(s.opened).renderPageToGraphics(PageNo - 1, graphics, width / size[0], height / size[1]);
            if (s.aborted) {
                s.aborted = false;
                return false;
            }
            BitmapRef.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
            return true;
        });
    }

    @Implementation
    protected static boolean CreateNewPdf(long instance, String filepath) {
        return call(instance, false, s -> {
            s.doc = new PDDocument();
            s.output = filepath;
            s.page = null;
            return true;
        });
    }

    @Implementation
    protected static boolean OpenOutputFile(long instance, String path) {
        return run(instance, false, s -> s.output = path);
    }

    @Implementation
    protected static boolean SetDocInfo(long instance, int field, String data) {
        return run(instance, false, s -> s.doc.getDocumentInformation().setCustomMetadataValue(pdfName(DocumentInfoField.values()[field]), data));
    }

    @Implementation
    protected static boolean Append(long instance) {
        return run(instance, false, s -> {
            PDPage page = new PDPage(new PDRectangle(595, 842));
            s.doc.addPage(page);
            openPage(s, page);
        });
    }

    @Implementation
    protected static boolean EditPage(long instance, int pageNumber) {
        return run(instance, false, s -> openPage(s, s.doc.getPage(pageNumber - 1)));
    }

    @Implementation
    protected static boolean EndPage(long instance) {
        return run(instance, true, ShadowDynaPDF::closePage);
    }

    @Implementation
    protected static boolean SetBBox(long instance, int boundary, double left, double top, double right, double bottom) {
        PDRectangle box = new PDRectangle((float) Math.min(left, right), (float) Math.min(top, bottom),
                (float) Math.abs(right - left), (float) Math.abs(top - bottom));
        return run(instance, true, s -> s.page.getCOSObject().setItem(BOXES[boundary], box));
    }

    @Implementation
    protected static boolean InsertImageEx(long instance, double x, double y, double scaleWidth, double scaleHeight, String filepath) {
        return run(instance, true, s -> s.content.drawImage(PDImageXObject.createFromFile(filepath, s.doc),
                (float) x, (float) y, (float) scaleWidth, (float) scaleHeight));
    }

    @Implementation
    protected static boolean SetMatrix(long instance, double scale_x, double tan_y, double tan_x, double scale_y, double x_offset, double y_offset) {
        return run(instance, true, s -> s.content.transform(new Matrix((float) scale_x, (float) tan_y, (float) tan_x,
                (float) scale_y, (float) x_offset, (float) y_offset)));
    }

    @Implementation
    protected static boolean SaveGraphicsState(long instance) {
        return run(instance, true, s -> {
            s.content.saveGraphicsState();
            s.savedStates++;
        });
    }

    @Implementation
    protected static boolean RestoreGraphicsState(long instance) {
        return run(instance, true, s -> {
            if (s.savedStates == 0) {
                throw new IllegalStateException("no graphics state saved");
            }
            s.content.restoreGraphicsState();
            s.savedStates--;
        });
    }

    @Implementation
    protected static boolean CloseFile(long instance) {
        return run(instance, false, s -> {
            closePage(s);
            s.doc.save(s.output);
            s.doc.close();
            s.doc = null;
        });
    }

    @Implementation
    protected static boolean ImportPDFFile(long instance, int sourceStartPage, double xScale, double yScale) {
        float xs = (float) xScale, ys = (float) yScale;
        return run(instance, false, s -> {
            PDPageTree pages = s.doc.getPages();
            int count = pages.getCount();
            PDPage next = sourceStartPage <= count ? pages.get(sourceStartPage - 1) : null;
            new PDFMergerUtility().appendDocument(s.doc, s.opened);
            for (int i = count; i < pages.getCount(); i++) {
                PDPage page = pages.get(i);
                for (COSName name : BOXES) {
                    COSArray array = page.getCOSObject().getCOSArray(name);
                    if (array != null) {
                        PDRectangle box = new PDRectangle(array);
                        page.getCOSObject().setItem(name, new PDRectangle(box.getLowerLeftX() * xs, box.getLowerLeftY() * ys,
                                box.getWidth() * xs, box.getHeight() * ys));
                    }
                }
                try (PDPageContentStream content = new PDPageContentStream(s.doc, page, AppendMode.PREPEND, true)) {
                    content.transform(Matrix.getScaleInstance(xs, ys));
                }
                if (next != null) {
                    pages.remove(page);
                    pages.insertBefore(page, next);
                }
            }
        });
    }

    @Implementation
    protected static int TextAnnot(long instance, double x1, double y1, double width, double height, String caption, String text, int icon, boolean open) {
        return call(instance, -1, s -> {
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle((float) x1, (float) y1, (float) width, (float) height));
            note.setTitlePopup(caption);
            note.setContents(text);
            note.setName(pdfName(AnnotationIcon.values()[icon]));
            note.setOpen(open);
            List<PDAnnotation> annotations = s.page.getAnnotations();
            annotations.add(note);
            s.page.setAnnotations(annotations);
            return annotations.size() - 1;
        });
    }

    @Implementation
    protected static void CloseImportFile(long instance) {
        call(instance, false, s -> {
            IOUtils.closeQuietly(s.opened);
            s.opened = null;
            return true;
        });
    }

    @Implementation
    protected static int GetPageWidth(long instance) {
        return call(instance, -1, s -> Math.round(s.page.getMediaBox().getWidth()));
    }

    @Implementation
    protected static int GetPageHeight(long instance) {
        return call(instance, -1, s -> Math.round(s.page.getMediaBox().getHeight()));
    }

    @Implementation
    protected static boolean CopyText(long src, long dst, String fontFile, String resname) {
        PDDocument source = call(src, null, s -> s.opened);
        return source != null && run(dst, true, s -> {
            PDType0Font font = PDType0Font.load(s.doc, new File(fontFile));
            s.page.getResources().put(COSName.getPDFName(resname), font);
            s.content.beginText();
            s.content.setFont(font, 12);
            s.content.newLineAtOffset(36, s.page.getMediaBox().getUpperRightY() - 48);
            for (String line : new PDFTextStripper().getText(source).split("\\R")) {
                s.content.showText(line);
                s.content.newLineAtOffset(0, -14);
            }
            s.content.endText();
        });
    }

    @Implementation
    protected static String[] GetPageAnnotations(long instance, int pageNumber) {
        return call(instance, null, s -> s.opened.getPage(pageNumber - 1).getAnnotations().stream()
                .map(PDAnnotation::getSubtype).toArray(String[]::new));
    }
}
