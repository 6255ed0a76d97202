/*
 * Tests the DynaPDF wrapper under Robolectric, using PDFBox both to make the encrypted input files
 * and to read back what the wrapper writes. Each test gets a fresh temporary folder. writer()
 * starts a document with one open page, out() names the output file, and written() loads that
 * file, so written() works only after closeFile. The tests cover rendering, writing, importing,
 * editing, annotating, text copying and the results each failure gives.
 */
package io.gallero.dynawrapper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.*;
import org.apache.pdfbox.pdmodel.font.*;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynaPDFTest {
    /**
     * Opaque ARGB values, in the form that Bitmap.getPixel and BufferedImage.getRGB return.
     */
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 200 x 100 points, the left half black, "Hello" on the right; passwords "user" and "owner". */
    private String samplePdf(int pages) throws Exception {
        // newFile gives a fresh empty file with a unique name, so every call, even within one
        // test, writes its own sample.
        File file = tmp.newFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(200, 100));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // The filled square covers x 0 to 100, the left half of the 200-wide page, in
                    // the default black; the text starts at x 110, in the white right half.
                    content.addRect(0, 0, 100, 100);
                    content.fill();
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                    content.newLineAtOffset(110, 20);
                    content.showText("Hello");
                    content.endText();
                }
            }
            // A default AccessPermission allows everything; the tests open the file with either
            // password and expect a wrong one to fail.
            doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            doc.save(file);
        }
        return file.getPath();
    }

    /**
     * path may be null when openOutputFile sets it later, or when the file is never saved.
     */
    private DynaPDF writer(String path) throws Exception {
        DynaPDF pdf = new DynaPDF();
        pdf.createNewPdf(path);
        pdf.appendPage();
        return pdf;
    }

    private PDDocument written() throws Exception {
        return Loader.loadPDF(new File(out()));
    }

    private String out() {
        // The same name is used in every test, but each test has its own root folder.
        return tmp.getRoot() + "/out.pdf";
    }

    @Test
    public void rendersPageIntoBitmap() throws Exception {
        DynaPDF pdf = new DynaPDF();
        // openFile returns the page count. Fitting the 200 x 100 page into 100 x 100 keeps its
        // aspect ratio: the scale is min(100/200, 100/100) = 0.5, giving a 100 x 50 bitmap. Pixel
        // (10, 25) lies in the black left half, below x 50, and pixel (95, 5) lies in the white
        // right half.
        assertEquals(2, pdf.openFile(samplePdf(2), DynaPDF.ptOpen, "user"));
        assertTrue(pdf.renderPage(2, 100, 100));
        Bitmap bitmap = pdf.getBitmap();
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        assertEquals(BLACK, bitmap.getPixel(10, 25));
        assertEquals(WHITE, bitmap.getPixel(95, 5));
        // After abort, only the next render fails; the render after it must succeed again.
        pdf.abort();
        assertFalse(pdf.renderPage(1, 100, 100));
        assertTrue(pdf.renderPage(1, 100, 100));
        pdf.onDestroy();
    }

    @Test
    public void writesNewPdf() throws Exception {
        File png = tmp.newFile("black.png");
        // A new TYPE_INT_RGB image starts all zero, so the PNG is solid black.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        DynaPDF pdf = writer(out());
        pdf.setDocumentInfoField(DocumentInfoField.TITLE, "Report");
        // The box is given as left 10, top 800, right 500, bottom 20; the test expects it stored
        // as lower-left (10, 20) and upper-right (500, 800).
        pdf.setBoundingBox(PageBoundary.TRIM_BOX, 10, 800, 500, 20);
        pdf.saveGraphicsState();
        // The translation moves the 200 x 100 image to x 100..300, y 200..300. renderImage draws
        // one pixel per point with y flipped, so point (200, 250) is pixel (200, 842 - 250).
        pdf.applyMatrix(1, 0, 0, 1, 100, 200);
        pdf.insertImage(0, 0, 200, 100, png.getPath());
        pdf.restoreGraphicsState();
        pdf.endPage();
        pdf.closeFile();
        try (PDDocument doc = written()) {
            assertEquals("Report", doc.getDocumentInformation().getTitle());
            assertEquals("[10.0,20.0,500.0,800.0]", doc.getPage(0).getTrimBox().toString());
            BufferedImage shown = new PDFRenderer(doc).renderImage(0);
            assertEquals(BLACK, shown.getRGB(200, 842 - 250));
        }
    }

    @Test
    public void importsPagesAtPositionScaled() throws Exception {
        // Page 1 of the output is a blank page that is ended at once.
        DynaPDF pdf = writer(out());
        pdf.endPage();
        pdf.openFile(samplePdf(2), DynaPDF.ptOpen, "user");
        // Both sample pages are imported before output page 1, scaled by x 0.5 and y 2, so 200 x
        // 100 becomes 100 x 200 and the file has 3 pages. The black half now spans x 0..50, so
        // pixel (25, 100) is black and pixel (75, 100) is white.
        pdf.importPDF(1, 0.5, 2);
        pdf.closeImportedFile();
        pdf.closeFile();
        try (PDDocument doc = written()) {
            assertEquals(3, doc.getNumberOfPages());
            assertEquals("[0.0,0.0,100.0,200.0]", doc.getPage(0).getMediaBox().toString());
            BufferedImage shown = new PDFRenderer(doc).renderImage(0);
            assertEquals(BLACK, shown.getRGB(25, 100));
            assertEquals(WHITE, shown.getRGB(75, 100));
        }
    }

    @Test
    public void editsAndAnnotatesPage() throws Exception {
        // No path yet; openOutputFile supplies one before closeFile.
        DynaPDF pdf = writer(null);
        pdf.endPage();
        // The ended page is opened again for editing; the annotation index 0 shows it is the
        // page's first annotation.
        pdf.editPage(1);
        assertEquals(0, pdf.createTextAnnotation(50, 700, 20, 20, "Caption", "Body", AnnotationIcon.NEW_PARAGRAPH, true));
        assertEquals(595, pdf.getCurrentPageWidth());
        assertEquals(842, pdf.getCurrentPageHeight());
        pdf.endPage();
        pdf.openOutputFile(out());
        pdf.closeFile();
        try (PDDocument doc = written()) {
            PDAnnotationText note = (PDAnnotationText) doc.getPage(0).getAnnotations().get(0);
            assertEquals("Caption", note.getTitlePopup());
            assertEquals("Body", note.getContents());
            // The icon constant NEW_PARAGRAPH is expected to appear as the PDF name NewParagraph.
            assertEquals("NewParagraph", note.getName());
        }
    }

    @Test
    public void copiesTextOntoOpenPage() throws Exception {
        File font = new File(tmp.getRoot(), "font.ttf");
        // The font is copied from PDFBox's bundled resources to a real file, because copyText
        // takes a file path.
        Files.copy(PDFont.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"), font.toPath());
        DynaPDF source = new DynaPDF(), dest = writer(out());
        source.openFile(samplePdf(1), DynaPDF.ptOwner, "owner");
        // The source's extracted text, "Hello", must appear on dest's open page, and the font must
        // be registered under the resource name Copied.
        DynaPDF.copyText(source, dest, font.getPath(), "Copied");
        dest.endPage();
        dest.closeFile();
        try (PDDocument doc = written()) {
            assertEquals("Hello", new PDFTextStripper().getText(doc).trim());
            assertNotNull(doc.getPage(0).getResources().getFont(COSName.getPDFName("Copied")));
        }
    }

    @Test
    public void listsPageAnnotationsWithTypes() throws Exception {
        DynaPDF pdf = writer(out());
        pdf.createTextAnnotation(10, 10, 20, 20, "A", "a", AnnotationIcon.COMMENT, false);
        pdf.createTextAnnotation(40, 10, 20, 20, "B", "b", AnnotationIcon.KEY, false);
        pdf.endPage();
        pdf.appendPage();
        pdf.endPage();
        pdf.closeFile();
        // The same instance reopens its own output after closeFile, so one instance can write and
        // then read.
        assertEquals(2, pdf.openFile(out(), DynaPDF.ptOpen, null));
        String[] types = pdf.getPageAnnotations(1);
        assertEquals(2, types.length);
        for (String type : types) {
            assertEquals(AnnotationType.Text, AnnotationType.selectForString(type));
        }
        assertEquals(0, pdf.getPageAnnotations(2).length);
    }

    @Test
    public void selectForStringTakesLongestMatchingName() {
        // The test expects the longest matching name to win, and a subtype the enum does not list,
        // such as "3D", to give Unknown.
        assertEquals(AnnotationType.PolyLine, AnnotationType.selectForString("PolyLine"));
        assertEquals(AnnotationType.FreeText, AnnotationType.selectForString("FreeText"));
        assertEquals(AnnotationType.Unknown, AnnotationType.selectForString("3D"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        DynaPDF pdf = writer(null);
        String sample = samplePdf(1);
        // The wrong password and a missing file each give a negative result rather than an
        // exception.
        assertTrue(pdf.openFile(sample, DynaPDF.ptOpen, "wrong") < 0);
        assertTrue(pdf.openFile(tmp.getRoot() + "/missing.pdf", DynaPDF.ptOpen, null) < 0);
        assertEquals(1, pdf.openFile(sample, DynaPDF.ptOpen, "user"));
        // The opened sample has only one page, so rendering page 2 fails.
        assertFalse(pdf.renderPage(2, 100, 100));
        // Restoring with no saved graphics state throws.
        assertThrows(PDFException.class, pdf::restoreGraphicsState);
        assertThrows(PDFException.class, () -> pdf.insertImage(0, 0, 10, 10, tmp.getRoot() + "/missing.png"));
        pdf.endPage();
        // After endPage no page is open, so annotating throws; closeFile throws because
        // writer(null) left no output path.
        assertThrows(PDFException.class, () -> pdf.createTextAnnotation(0, 0, 10, 10, "c", "t", AnnotationIcon.NOTE, false));
        assertThrows(PDFException.class, pdf::closeFile);
        pdf.onDestroy();
        // Once onDestroy has run, further calls throw.
        assertThrows(PDFException.class, pdf::appendPage);
    }
}
