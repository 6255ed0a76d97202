/*
 * Writes a one-page PDF titled Example that holds one image, then opens that file again, renders
 * page 1 into a bitmap and saves the bitmap as a PNG. It prints the paths, openFile's result and
 * the bitmap size. The file is read only after the writer has called closeFile and onDestroy.
 */
package example;

import android.graphics.Bitmap;
import io.gallero.dynawrapper.DocumentInfoField;
import io.gallero.dynawrapper.DynaPDF;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: mvn -q test -Dtest=Example -Dimage=IN.png -Dpdf=OUT.pdf -Dpng=OUT.png */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String image = System.getProperty("image"), pdfPath = System.getProperty("pdf"), pngPath = System.getProperty("png");

        DynaPDF writer = new DynaPDF();
        writer.createNewPdf(pdfPath);
        writer.setDocumentInfoField(DocumentInfoField.TITLE, "Example");
        writer.appendPage();
        // The 495 x 742 box at (50, 50) leaves a 50-point margin on every side of the 595 x 842
        // page that appendPage gives in the tests.
        writer.insertImage(50, 50, 495, 742, image);   // a missing or unreadable image throws PDFException
        writer.endPage();
        writer.closeFile();
        writer.onDestroy();

        DynaPDF reader = new DynaPDF();
        // status is printed but not checked; the tests expect it to be the page count, or negative
        // on failure.
        int status = reader.openFile(pdfPath, DynaPDF.ptOpen, null);
        reader.renderPage(1, 595, 842);
        Bitmap bitmap = reader.getBitmap();
        reader.onDestroy();
        try (FileOutputStream out = new FileOutputStream(pngPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PDF: " + pdfPath + "\nopenFile: " + status + "\nBitmap: " + bitmap.getWidth() + " x " + bitmap.getHeight());
    }
}
