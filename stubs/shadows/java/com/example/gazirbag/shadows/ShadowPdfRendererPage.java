// Robolectric shadow of android.graphics.pdf.PdfRenderer.Page, written for this project (a stand-in
// for the platform's native page renderer; not Android's code). Size comes from the page's MediaBox;
// render draws the page image that ShadowPdfRenderer read, mapped as the real one maps the page:
// through the given transform, or else stretched over the clip (or the whole destination).
package com.example.gazirbag.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * renderMode is ignored in this stub, unlike Android, which throws IllegalArgumentException for
 * any mode other than RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.renderer = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return page().width;
    }

    @Implementation
    protected int getHeight() {
        return page().height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        ShadowPdfRenderer.PageData page = page();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        int left = destClip != null ? destClip.left : 0;
        int top = destClip != null ? destClip.top : 0;
        int right = destClip != null ? destClip.right : destination.getWidth();
        int bottom = destClip != null ? destClip.bottom : destination.getHeight();
        if (left < 0 || top < 0 || right > destination.getWidth() || bottom > destination.getHeight()
                || left >= right || top >= bottom) {
            throw new IllegalArgumentException("destBounds not in destination");
        }
        float[] m = new float[9];
        // Only the six affine entries are read and the perspective row is ignored, unlike Android,
        // which throws IllegalArgumentException when the transform is not affine.
        if (transform != null) {
            transform.getValues(m);
        } else {
            m[Matrix.MSCALE_X] = (float) (right - left) / page.width;
            m[Matrix.MSCALE_Y] = (float) (bottom - top) / page.height;
            m[Matrix.MTRANS_X] = left;
            m[Matrix.MTRANS_Y] = top;
        }
        int[] image = page.pixels();
        float a = m[Matrix.MSCALE_X], b = m[Matrix.MSKEW_X], c = m[Matrix.MTRANS_X];
        float d = m[Matrix.MSKEW_Y], e = m[Matrix.MSCALE_Y], f = m[Matrix.MTRANS_Y];
        float det = a * e - b * d;
        if (image == null || det == 0) return;
        int width = right - left;
        int[] row = new int[width];
        for (int y = top; y < bottom; y++) {
            destination.getPixels(row, 0, width, left, y, width, 1);
            for (int x = left; x < right; x++) {
                // Inverse of the page-to-bitmap transform, at the pixel's centre.
                float dx = x + 0.5f - c;
                float dy = y + 0.5f - f;
                float px = (e * dx - b * dy) / det;
                float py = (a * dy - d * dx) / det;
                if (px >= 0 && py >= 0 && px < page.width && py < page.height) {
                    int ix = Math.min(page.imageWidth - 1, (int) (px * page.imageWidth / page.width));
                    int iy = Math.min(page.imageHeight - 1, (int) (py * page.imageHeight / page.height));
                    row[x - left] = image[iy * page.imageWidth + ix];
                }
            }
            destination.setPixels(row, 0, width, left, y, width, 1);
        }
    }

    @Implementation
    protected void close() {
        page();
        doClose();
    }

    @Implementation
    protected void doClose() {
        closed = true;
    }

    private ShadowPdfRenderer.PageData page() {
        if (closed) throw new IllegalStateException("Already closed");
        return renderer.pages().get(index);
    }
}
