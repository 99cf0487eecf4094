// Robolectric shadow of android.graphics.pdf.PdfDocument, written for this project (a stand-in for
// the platform's native PDF writer, which Robolectric lacks; not Android's code). Each page's canvas
// draws into a white bitmap of the page size; writeTo writes a PDF 1.4 file whose pages (MediaBox =
// page size) each show that bitmap as a full-page RGB image. ShadowPdfRenderer reads such files.
package com.example.gazirbag.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Page bitmaps move from startPage (currentPage) to nativeFinishPage (finishedPages), are
 * serialized by writePdf when the real writeTo calls nativeWriteTo, and are dropped by
 * nativeClose. The real PdfDocument methods still run their own checks and call these natives in
 * that order.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument realDocument;
    private final List<Bitmap> finishedPages = new ArrayList<>();
    private Bitmap currentPage;

    /** Any non-zero handle: the real methods treat the document as open until close(). */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        ReflectionHelpers.callInstanceMethod(realDocument, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(realDocument, "throwIfCurrentPageNotFinished");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        // Unlike the platform writer, which records canvas calls as vector PDF content, this
        // rasterizes each page at one pixel per point, so text and paths come out as pixels.
        Bitmap bitmap = Bitmap.createBitmap(
                pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE); // as the platform's PDF canvas: bitmaps are not rescaled
        Rect content = pageInfo.getContentRect();
        canvas.translate(content.left, content.top);
        canvas.clipRect(0, 0, content.width(), content.height());
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        ReflectionHelpers.setField(realDocument, "mCurrentPage", page);
        currentPage = bitmap;
        return page;
    }

    /** Called by the real finishPage once it has checked the page. */
    @Implementation
    protected void nativeFinishPage(long nativeDocument) {
        finishedPages.add(currentPage);
        currentPage = null;
    }

    /** Called by the real writeTo once it has checked the document. */
    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        // The chunk buffer that the real native uses for copying is ignored; the whole file is
        // built in memory and written in one call.
        writePdf(finishedPages, out);
        out.flush();
    }

    @Implementation
    protected void nativeClose(long nativeDocument) {
        finishedPages.clear();
        currentPage = null;
    }

    /** Objects: 1 catalog, 2 page tree, then per page: page, content stream, image. */
    static void writePdf(List<Bitmap> pages, OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        ascii(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>", null);
        for (Bitmap bitmap : pages) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int page = offsets.size() + 1;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                    + " /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >>"
                    + " /Contents " + (page + 1) + " 0 R >>", null);
            byte[] content = ("q\n" + w + " 0 0 " + h + " 0 0 cm\n/Im0 Do\nQ\n")
                    .getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, "<< /Length " + content.length + " >>", content);
            byte[] image = deflateRgb(bitmap);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length "
                    + image.length + " >>", image);
        }
        int xref = pdf.size();
        ascii(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) ascii(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        ascii(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n"
                + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary,
            byte[] stream) throws IOException {
        offsets.add(pdf.size());
        ascii(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");
        if (stream != null) {
            ascii(pdf, "stream\n");
            pdf.write(stream);
            ascii(pdf, "\nendstream\n");
        }
        ascii(pdf, "endobj\n");
    }

    private static void ascii(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The bitmap's pixels as 8-bit RGB rows, top row first, composited over white, deflated. */
    private static byte[] deflateRgb(Bitmap bitmap) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] row = new int[w];
        byte[] rgb = new byte[w * 3];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Deflater deflater = new Deflater();
        try (DeflaterOutputStream z = new DeflaterOutputStream(data, deflater)) {
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    int a = c >>> 24;
                    rgb[3 * x] = (byte) overWhite((c >> 16) & 0xff, a);
                    rgb[3 * x + 1] = (byte) overWhite((c >> 8) & 0xff, a);
                    rgb[3 * x + 2] = (byte) overWhite(c & 0xff, a);
                }
                z.write(rgb);
            }
        } finally {
            deflater.end();
        }
        return data.toByteArray();
    }

    private static int overWhite(int channel, int alpha) {
        return (channel * alpha + 255 * (255 - alpha) + 127) / 255;
    }
}
