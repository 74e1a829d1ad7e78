/*
 * Draws a text string into a fixed-size RGBA pixel array. init sets the size, alignment and font,
 * and allocates the byte array, bitmap and canvas that every rasterize call reuses, so init must
 * run first. Each rasterize clears the bitmap, lays out the text with a cached layout, centres it
 * vertically, flips it and copies the pixels into the array that getData returns.
 */
package com.obvovel.chefscore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

public class TextRasterizer {

    private String lastText;
    private int height;
    private int width;
    private StaticLayout layout;

    private int alignment;

    private TextPaint paint;
    private Canvas canvas;
    private ByteBuffer buffer;
    private byte[] bytes;
    private Bitmap bitmap;


    /**
     * Allocates 4 bytes per pixel to match ARGB_8888. For example, 256×64 gives 65,536 bytes. Each
     * call replaces all buffers.
     */
    public void init(int width, int height, int alignment, String fontString, int renderSize)
    {
        this.width = width;
        this.height = height;
        this.alignment = alignment;

        bytes = new byte[width * height * 4];
        buffer = ByteBuffer.wrap(bytes);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        paint = new TextPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setLinearText(true);
        paint.setTextSize(renderSize);
        paint.setTextScaleX(0.8f);
        int textStyle = 0;

        // The font string is "family" or "family|style"
        if (fontString != null && !fontString.isEmpty()) {
            String[] fontData = fontString.split("\\|");
            if (fontData.length > 1) {
                // Matching ignores case. Any other style leaves textStyle at 0, which is normal.
                switch (fontData[1].toLowerCase()) {
                    case "bold":
                        textStyle = Typeface.BOLD;
                        break;
                    case "italic":
                        textStyle = Typeface.ITALIC;
                        break;
                    case "bold_italic":
                        textStyle = Typeface.BOLD_ITALIC;
                        break;
                }
            }
            paint.setTypeface(Typeface.create(fontData[0], textStyle));
        } else {
            paint.setTypeface(Typeface.create((String) null, Typeface.NORMAL));
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public boolean rasterize(final String text, int[] color)
    {
        // color is read as {r, g, b, a}, each 0–255, and reordered for Color.argb.
        paint.setColor(Color.argb(color[3], color[0], color[1], color[2]));

        // CLEAR mode makes every pixel transparent no matter which color is passed.
        canvas.drawColor(0x00FFFFFF, PorterDuff.Mode.CLEAR);

        initLayout(text);

        // For example, height 64 and layout height 40 give offset 12. A layout taller than the
        // bitmap gets 0 and is drawn from the top.
        float offset = Math.max((float) (height - layout.getHeight()) / 2, 0);

        canvas.save();
        canvas.translate(0, offset);
        layout.draw(canvas);
        canvas.restore();

        // Flip vertically before copying the pixels out
        Matrix m = new Matrix();
        m.preScale(1.0f, -1.0f);
        // Because buffer wraps bytes, the copy fills the array that getData returns. The rewinds
        // make the copy start at index 0.
        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        ((Buffer) buffer).rewind();
        flipped.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).rewind();

        return true;
    }

    public byte[] getData()
    {
        return bytes;
    }

    private void initLayout(String text)
    {
        // The layout is rebuilt only when the text changes. Color does not change layout metrics.
        if (layout != null && Objects.equals(text, this.lastText)) {
            return;
        }

        this.lastText = text;

        layout = new StaticLayout(this.lastText, 0, lastText.length(), paint, width, findLayoutAlignment(), 1.0f, 0.0f, false, TextUtils.TruncateAt.END, width);

        int lines = layout.getLineCount();
        int lineHeight = layout.getHeight();

        // Drop lines until the text fits the height
        while (lineHeight > height && lines > 1) {

            // For example, 4 lines of 20 px total 80 > 64, so the layout is rebuilt with at most 3
            // lines (60 px), and the last one is ellipsized. The loop stops at one line even if
            // that still does not fit.
            layout = StaticLayout.Builder
                    .obtain(this.lastText, 0, lastText.length(), paint, width)
                    .setAlignment(findLayoutAlignment())
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setMaxLines(--lines)
                    .build();

            lines = layout.getLineCount();
            lineHeight = layout.getHeight();
        }
    }

    private Layout.Alignment findLayoutAlignment()
    {
        // 1 centres, 2 uses the opposite edge, and any other value uses the normal edge.
        switch (alignment) {
            default:
                return Layout.Alignment.ALIGN_NORMAL;
            case 1:
                return Layout.Alignment.ALIGN_CENTER;
            case 2:
                return Layout.Alignment.ALIGN_OPPOSITE;
        }
    }
}
