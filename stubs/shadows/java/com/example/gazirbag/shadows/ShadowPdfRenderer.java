// Robolectric shadow of android.graphics.pdf.PdfRenderer, written for this project (a stand-in for
// the platform's native PDF renderer, which Robolectric lacks; not Android's code). It reads back the
// files ShadowPdfDocument writes: pages with a MediaBox and one 8-bit DeviceRGB FlateDecode image
// drawn at full page size, found through the xref table. Like the real one, it owns the descriptor.
package com.example.gazirbag.shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The constructor parses the whole file once into PageData entries. getPageCount, openPage and
 * pages() read these until close or doClose sets the list to null, and a parse failure closes the
 * descriptor before rethrowing.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private List<PageData> pages; // null once closed

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("File descriptor cannot be null!");
        this.input = input;
        try {
            pages = parse(readAll(input));
        } catch (IOException | RuntimeException e) {
            doClose();
            throw new IOException("file not in PDF format or corrupted", e);
        }
    }

    @Implementation
    protected int getPageCount() {
        return pages().size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike PdfRenderer, this neither checks for nor records an already open page, so opening
        // a second page without closing the first does not throw IllegalStateException here.
        if (index < 0 || index >= pages().size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        // Android's close also throws while a page is still open; here only the closed check runs.
        pages();
        doClose();
    }

    @Implementation
    protected void doClose() {
        pages = null;
        if (input != null) {
            try {
                input.close();
            } catch (IOException | RuntimeException e) {
                Log.w("PdfRenderer", "close operation failed.");
            }
            input = null;
        }
    }

    List<PageData> pages() {
        if (pages == null) throw new IllegalStateException("Document already closed");
        return pages;
    }

    /** Reads the whole file from offset 0 without moving or closing the caller's descriptor. */
    private static byte[] readAll(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        long position = 0;
        int n;
        while ((n = channel.read(buffer, position)) > 0) {
            out.write(buffer.array(), 0, n);
            position += n;
            buffer.clear();
        }
        return out.toByteArray();
    }

    private static List<PageData> parse(byte[] data) throws IOException {
        String s = new String(data, StandardCharsets.ISO_8859_1);
        if (!s.startsWith("%PDF-")) throw new IOException("not a PDF");
        String[] tail = s.substring(s.lastIndexOf("startxref") + 9).trim().split("\\s+");
        int xref = Integer.parseInt(tail[0]);
        if (!s.startsWith("xref", xref)) throw new IOException("bad startxref");
        int trailer = s.indexOf("trailer", xref);
        String[] t = s.substring(xref + 4, trailer).trim().split("\\s+");
        Map<Integer, Integer> offsets = new HashMap<>();
        for (int i = 0; i + 1 < t.length; ) {
            int first = Integer.parseInt(t[i]);
            int count = Integer.parseInt(t[i + 1]);
            i += 2;
            for (int k = 0; k < count; k++, i += 3) {
                if (t[i + 2].equals("n")) offsets.put(first + k, Integer.parseInt(t[i]));
            }
        }
        // Only the last classic xref section and a flat /Kids list are read. /Prev sections and
        // nested /Pages nodes are not followed, and a cross-reference stream fails the xref check,
        // whereas PdfRenderer on a device opens such files.
        String catalog = dictionary(s, offsets, ref(s.substring(trailer), "/Root"));
        String tree = dictionary(s, offsets, ref(catalog, "/Pages"));
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(tree);
        if (!kids.find()) throw new IOException("no /Kids");
        List<PageData> pages = new ArrayList<>();
        Matcher kid = REF.matcher(kids.group(1));
        while (kid.find()) {
            String page = dictionary(s, offsets, Integer.parseInt(kid.group(1)));
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)")
                    .matcher(page);
            if (!box.find()) throw new IOException("page without /MediaBox");
            PageData p = new PageData();
            p.width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            p.height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
            Matcher xobject = Pattern.compile("/XObject\\s*<<\\s*/\\S+\\s+(\\d+)\\s+\\d+\\s+R").matcher(page);
            // Only the first XObject entry is looked at, and only 8-bit DeviceRGB Flate images are
            // kept; other page content, which the device renderer would draw, leaves deflated
            // null.
            if (xobject.find()) {
                int image = Integer.parseInt(xobject.group(1));
                String d = dictionary(s, offsets, image);
                if (d.contains("/DeviceRGB") && d.matches("(?s).*/BitsPerComponent\\s+8\\b.*")
                        && d.contains("/FlateDecode")) {
                    p.imageWidth = integer(d, "/Width");
                    p.imageHeight = integer(d, "/Height");
                    p.deflated = stream(data, s, offsets.get(image), d);
                }
            }
            pages.add(p);
        }
        return pages;
    }

    private static int ref(String dictionary, String key) throws IOException {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dictionary);
        if (!m.find()) throw new IOException("no " + key);
        return Integer.parseInt(m.group(1));
    }

    private static int integer(String dictionary, String key) throws IOException {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)").matcher(dictionary);
        if (!m.find()) throw new IOException("no " + key);
        return Integer.parseInt(m.group(1));
    }

    /** The object's outermost << ... >>. */
    private static String dictionary(String s, Map<Integer, Integer> offsets, int object) throws IOException {
        Integer offset = offsets.get(object);
        if (offset == null) throw new IOException("object " + object + " not in xref");
        int start = s.indexOf("<<", offset);
        int depth = 0;
        for (int i = start; i >= 0 && i + 1 < s.length(); i++) {
            if (s.startsWith("<<", i)) {
                depth++;
                i++;
            } else if (s.startsWith(">>", i)) {
                depth--;
                i++;
                if (depth == 0) return s.substring(start, i + 1);
            }
        }
        throw new IOException("object " + object + " unterminated");
    }

    private static byte[] stream(byte[] data, String s, int offset, String dictionary) throws IOException {
        int at = s.indexOf(dictionary, offset) + dictionary.length();
        at = s.indexOf("stream", at) + "stream".length();
        if (s.charAt(at) == '\r') at++;
        if (s.charAt(at) == '\n') at++;
        int length = integer(dictionary, "/Length");
        byte[] bytes = new byte[length];
        System.arraycopy(data, at, bytes, 0, length);
        return bytes;
    }

    /** One page: its size in points and, if any, its full-page image. */
    static final class PageData {
        int width;
        int height;
        int imageWidth;
        int imageHeight;
        byte[] deflated;
        private int[] argb;

        /** The image as ARGB pixels, top row first, or null when the page has none. */
        int[] pixels() {
            if (argb == null && deflated != null) {
                byte[] rgb = new byte[imageWidth * imageHeight * 3];
                Inflater inflater = new Inflater();
                try {
                    inflater.setInput(deflated);
                    int n = 0;
                    while (n < rgb.length && !inflater.finished()) {
                        int got = inflater.inflate(rgb, n, rgb.length - n);
                        if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                        n += got;
                    }
                } catch (DataFormatException e) {
                    throw new IllegalStateException("corrupt page image", e);
                } finally {
                    inflater.end();
                }
                int[] pixels = new int[imageWidth * imageHeight];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = 0xff000000 | (rgb[3 * i] & 0xff) << 16 | (rgb[3 * i + 1] & 0xff) << 8
                            | (rgb[3 * i + 2] & 0xff);
                }
                argb = pixels;
            }
            return argb;
        }
    }
}
