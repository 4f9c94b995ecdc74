/*
 * Removes a flat light or dark background from a logo's ARGB pixels. clean requires an opaque,
 * near-white or near-black top-left pixel that matches the other three corners. It then
 * flood-fills from every border pixel close to that colour and sets the filled pixels to 0.
 * Same-coloured areas not joined to the border stay.
 */
package com.sysalin.tv.aura;

public final class LogoPixels {
    /**
     * Each RGB channel must differ by less than 25; alpha is ignored.
     */
    private static boolean near(int a, int b) {
        return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) < 25
                && Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) < 25
                && Math.abs((a & 255) - (b & 255)) < 25;
    }
    public static int[] clean(int[] pixels, int width, int height) {
        int[] result = pixels.clone();
        // The input array is never changed; a too-small image or a length that does not match
        // width × height returns an unchanged copy.
        if (width < 2 || height < 2 || result.length != width * height) return result;
        int c = result[0], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        boolean light = r > 225 && g > 225 && b > 225, dark = r < 35 && g < 35 && b < 35;
        // The copy is returned as is when alpha is below 240, the colour is mid-tone, or any
        // corner differs. For example, a white logo with a grey bottom-right corner is kept whole.
        if (c >>> 24 < 240 || (!light && !dark) || !near(c, result[width - 1]) || !near(c, result[(height - 1) * width]) || !near(c, result[width * height - 1])) return result;
        // seen lets each index enter the queue at most once, so a queue the size of the image
        // cannot overflow.
        int[] queue = new int[result.length]; boolean[] seen = new boolean[result.length]; int tail = 0;
        for (int x = 0; x < width; x++) {
            int top = x, bottom = (height - 1) * width + x;
            if (!seen[top] && near(result[top], c)) { queue[tail++] = top; seen[top] = true; }
            if (!seen[bottom] && near(result[bottom], c)) { queue[tail++] = bottom; seen[bottom] = true; }
        }
        for (int y = 0; y < height; y++) {
            int left = y * width, right = left + width - 1;
            if (!seen[left] && near(result[left], c)) { queue[tail++] = left; seen[left] = true; }
            if (!seen[right] && near(result[right], c)) { queue[tail++] = right; seen[right] = true; }
        }
        // tail grows as neighbours are offered, giving a breadth-first fill over four-way
        // neighbours.
        for (int head = 0; head < tail; head++) {
            int index = queue[head];
            // A cleared pixel is already marked seen, so its new value of 0 is never compared
            // again.
            result[index] = 0;
            int x = index % width, y = index / width;
            if (x > 0) tail = offer(index - 1, result, c, seen, queue, tail);
            if (x < width - 1) tail = offer(index + 1, result, c, seen, queue, tail);
            if (y > 0) tail = offer(index - width, result, c, seen, queue, tail);
            if (y < height - 1) tail = offer(index + width, result, c, seen, queue, tail);
        }
        return result;
    }

    /**
     * Appends a neighbour that is unseen and near the background, and returns the new tail.
     */
    private static int offer(int index, int[] pixels, int color, boolean[] seen, int[] queue, int tail) {
        if (!seen[index] && near(pixels[index], color)) { queue[tail++] = index; seen[index] = true; }
        return tail;
    }

    private LogoPixels() {}
}
