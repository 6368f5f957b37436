/*
 * Turns an icon resource into a Drawable that draws only the visible part of the artwork, cropped
 * from a separate image or from one cell of a 4x4 atlas for designs 1 and 2. create finds the
 * icon's cell index, loads the source bitmap, finds the opaque region by alpha threshold and, for
 * atlases, by the largest connected blob, then pads the box. The bitmap and crop are cached per
 * design and resource id in static SparseArrays. Every drawable for that key shares them, while
 * each drawable has its own Paint for alpha and colour filter.
 */
package com.zalmetro.mycalendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

final class CenteredIconDrawable extends Drawable {
    private static final SparseArray<Artwork> cache = new SparseArray<>();
    private static final SparseArray<Artwork> moon = new SparseArray<>();
    private static final SparseArray<Artwork> field = new SparseArray<>();
    private static final Bitmap[] atlases = new Bitmap[3];
    /**
     * The position in this list is the icon's cell in the atlases, read left to right and top to
     * bottom.
     */
    private static final int[] icons = {
        R.drawable.ic_flower, R.drawable.ic_calendar, R.drawable.ic_add, R.drawable.ic_care,
        R.drawable.ic_analysis, R.drawable.ic_settings, R.drawable.ic_bell, R.drawable.ic_note,
        R.drawable.ic_flow, R.drawable.ic_sun, R.drawable.ic_water, R.drawable.ic_weight,
        R.drawable.ic_temperature, R.drawable.ic_medicine
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Artwork artwork;

    private CenteredIconDrawable(Artwork artwork) { this.artwork = artwork; }

    static Drawable create(Context context, int resId) {
        return create(context, resId, Ui.design);
    }

    static Drawable create(Context context, int resId, int design) {
        int index = -1;
        for (int i = 0; i < icons.length; i++) if (icons[i] == resId) index = i;
        // ic_heart is not in the list, so it is given cell 3, the same cell as ic_care.
        if (resId == R.drawable.ic_heart) index = 3;
        // Design 0, and any resource not in the list, use the resource's own bitmap and the shared
        // cache; otherwise design 1 uses the moon cache and every other design uses the field
        // cache.
        boolean atlas = design > 0 && index >= 0;
        SparseArray<Artwork> artworks = atlas ? (design == 1 ? moon : field) : cache;
        Artwork artwork = artworks.get(resId);
        if (artwork == null) {
            Bitmap source;
            if (atlas) {
                if (atlases[design] == null) atlases[design] = BitmapFactory.decodeResource(context.getResources(),
                        design == 1 ? R.drawable.icons_moonlight : R.drawable.icons_field_notes);
                source = atlases[design];
            } else source = BitmapFactory.decodeResource(context.getResources(), resId);
            // If decoding gives no bitmap, the platform's own drawable is returned and nothing is
            // cached.
            if (source == null) return context.getDrawable(resId);
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            // Atlases hold the icons in a 4x4 grid.
            int sourceLeft = atlas ? (index % 4) * sourceWidth / 4 : 0;
            int sourceTop = atlas ? (index / 4) * sourceHeight / 4 : 0;
            int sourceRight = atlas ? ((index % 4) + 1) * sourceWidth / 4 : sourceWidth;
            int sourceBottom = atlas ? ((index / 4) + 1) * sourceHeight / 4 : sourceHeight;
            int sourceWidthCell = sourceRight - sourceLeft;
            int sourceHeightCell = sourceBottom - sourceTop;
            int[] sourcePixels = new int[sourceWidthCell * sourceHeightCell];
            source.getPixels(sourcePixels, 0, sourceWidthCell, sourceLeft, sourceTop, sourceWidthCell, sourceHeightCell);
            // left and top start past the cell and right and bottom start at -1, so if no pixel
            // has alpha above 80, right < left marks the cell as empty.
            int left = sourceWidth, top = sourceHeight, right = -1, bottom = -1;
            for (int y = sourceTop; y < sourceBottom; y++) for (int x = sourceLeft; x < sourceRight; x++) {
                int pixel = sourcePixels[(y - sourceTop) * sourceWidthCell + x - sourceLeft];
                if ((pixel >>> 24) > 80) {
                    left = Math.min(left, x); top = Math.min(top, y);
                    right = Math.max(right, x); bottom = Math.max(bottom, y);
                }
            }
            if (atlas) {
                Rect component = largestArtwork(sourcePixels, sourceWidthCell, sourceHeightCell);
                if (component != null) {
                    // largestArtwork returns cell-local bounds with exclusive right and bottom, so
                    // the cell origin is added and 1 is subtracted to match the inclusive box
                    // above.
                    left = sourceLeft + component.left; top = sourceTop + component.top;
                    right = sourceLeft + component.right - 1; bottom = sourceTop + component.bottom - 1;
                }
            }
            Rect clean;
            // The clean rect is exclusive on the right and bottom: 2 pixels of margin are added on
            // each side, clamped to the whole bitmap rather than to the cell.
            if (right < left) clean = new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom);
            else clean = new Rect(Math.max(0, left - 2), Math.max(0, top - 2),
                Math.min(sourceWidth, right + 3), Math.min(sourceHeight, bottom + 3));
            artwork = new Artwork(source, clean);
            artworks.put(resId, artwork);
        }
        return new CenteredIconDrawable(artwork);
    }

    // Bounds of the largest 8-connected group of opaque pixels, found by flood fill.
    private static Rect largestArtwork(int[] pixels, int width, int height) {
        boolean[] visited = new boolean[pixels.length];
        int[] queue = new int[pixels.length];
        Rect best = null;
        int bestCount = 0;
        for (int start = 0; start < pixels.length; start++) {
            if (visited[start] || (pixels[start] >>> 24) <= 80) continue;
            int count = 0, left = width, top = height, right = 0, bottom = 0;
            visited[start] = true; queue[count++] = start;
            for (int index = 0; index < count; index++) {
                int pixel = queue[index], x = pixel % width, y = pixel / width;
                left = Math.min(left, x); right = Math.max(right, x);
                top = Math.min(top, y); bottom = Math.max(bottom, y);
                for (int yy = -1; yy <= 1; yy++) for (int xx = -1; xx <= 1; xx++) {
                    int px = x + xx, py = y + yy;
                    if (px < 0 || px >= width || py < 0 || py >= height) continue;
                    int neighbor = py * width + px;
                    if (visited[neighbor] || (pixels[neighbor] >>> 24) <= 80) continue;
                    visited[neighbor] = true; queue[count++] = neighbor;
                }
            }
            if (count > bestCount) { bestCount = count; best = new Rect(left, top, right + 1, bottom + 1); }
        }
        return best;
    }

    @Override public void draw(Canvas canvas) {
        // The visible crop is scaled into whatever bounds the view sets; the intrinsic size below
        // reports the crop's own size.
        canvas.drawBitmap(artwork.bitmap, artwork.visible, getBounds(), paint);
    }
    @Override public int getIntrinsicWidth() { return artwork.visible.width(); }
    @Override public int getIntrinsicHeight() { return artwork.visible.height(); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    private static final class Artwork {
        final Bitmap bitmap;
        final Rect visible;
        Artwork(Bitmap bitmap, Rect visible) {
            this.bitmap = bitmap; this.visible = visible;
        }
    }
}
