/*
 * Rebuilds only the moov box and copies the bytes before and after it unchanged, so every repeat
 * reads the one mdat. Container boxes are rebuilt child by child. The durations in mvhd, mdhd,
 * tkhd and elst are multiplied by the repeat count, capped at the integer maximum in the first
 * three. Each sample table lists its entries that many times, with sync-sample and first-chunk
 * numbers advanced on each repeat. Chunk offsets shift by how much moov grew, which of() measures
 * with a first trial build at zero shift.
 */
package com.sysalin.tv.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Part of the portal stand-in (PortalHost): a movie stream as long as the catalog says, made from
 * the small MP4 clip by listing its samples again and again in the sample tables (every repeat
 * points at the same media bytes), so a player can seek through minutes of a 4 s clip.
 */
final class RepeatedClip {
    private RepeatedClip() {}

    /** [mp4] (ftyp, moov, then mdat) played [times] times in a row. */
    static byte[] of(byte[] mp4, int times) {
        int moovAt = find(mp4, 0, mp4.length, "moov");
        int moovSize = ByteBuffer.wrap(mp4, moovAt, 4).getInt();
        byte[] trial = box(mp4, moovAt, times, 0);
        // Chunk offsets move by the growth of moov, which sits before mdat.
        byte[] moov = box(mp4, moovAt, times, trial.length - moovSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mp4, 0, moovAt);
        out.write(moov, 0, moov.length);
        out.write(mp4, moovAt + moovSize, mp4.length - moovAt - moovSize);
        return out.toByteArray();
    }

    private static int find(byte[] b, int from, int end, String type) {
        for (int p = from; p + 8 <= end; p += ByteBuffer.wrap(b, p, 4).getInt())
            if (new String(b, p + 4, 4, java.nio.charset.StandardCharsets.US_ASCII).equals(type)) return p;
        throw new IllegalArgumentException("no " + type);
    }

    private static byte[] box(byte[] b, int at, int n, int shift) {
        int size = ByteBuffer.wrap(b, at, 4).getInt();
        String type = new String(b, at + 4, 4, java.nio.charset.StandardCharsets.US_ASCII);
        ByteBuffer in = ByteBuffer.wrap(b, at, size).slice();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        switch (type) {
            case "moov": case "trak": case "mdia": case "minf": case "stbl": case "edts":
                for (int p = 8; p < size; p += in.getInt(p)) {
                    byte[] child = box(b, at + p, n, shift);
                    body.write(child, 0, child.length);
                }
                return wrap(type, body.toByteArray());
            case "mvhd": case "mdhd": return scaled(b, at, size, 24, n);
            case "tkhd": return scaled(b, at, size, 28, n);
            case "elst": {
                byte[] copy = java.util.Arrays.copyOfRange(b, at, at + size);
                ByteBuffer c = ByteBuffer.wrap(copy);
                for (int i = 0; i < c.getInt(12); i++) c.putInt(16 + 12 * i, c.getInt(16 + 12 * i) * n);
                return copy;
            }
            case "stts": case "ctts": return table(in, type, 8, n, (entry, r) -> entry);
            case "stss": {
                int samples = samples(b, at);
                return table(in, type, 4, n, (entry, r) -> entry.putInt(0, entry.getInt(0) + r * samples));
            }
            case "stsc": {
                int chunks = ByteBuffer.wrap(b, find(b, stbl(b, at), end(b, at), "stco") + 12, 4).getInt();
                return table(in, type, 12, n, (entry, r) -> entry.putInt(0, entry.getInt(0) + r * chunks));
            }
            case "stco": return table(in, type, 4, n, (entry, r) -> entry.putInt(0, entry.getInt(0) + shift));
            case "stsz": {
                ByteBuffer head = ByteBuffer.allocate(12);
                head.putInt(0, in.getInt(8)).putInt(4, in.getInt(12)).putInt(8, in.getInt(16) * n);
                body.write(head.array(), 0, 12);
                int count = in.getInt(16);
                if (in.getInt(12) == 0) for (int r = 0; r < n; r++) body.write(b, at + 20, count * 4);
                return wrap(type, body.toByteArray());
            }
            default: return java.util.Arrays.copyOfRange(b, at, at + size);
        }
    }

    private interface Entry { ByteBuffer move(ByteBuffer entry, int repeat); }

    /** A full box of version/flags, a count and fixed-size entries, its entries listed [n] times. */
    private static byte[] table(ByteBuffer in, String type, int width, int n, Entry move) {
        int count = in.getInt(12);
        ByteBuffer out = ByteBuffer.allocate(8 + count * n * width);
        out.putInt(in.getInt(8)).putInt(count * n);
        for (int r = 0; r < n; r++)
            for (int i = 0; i < count; i++) {
                ByteBuffer entry = ByteBuffer.allocate(width);
                for (int k = 0; k < width; k++) entry.put(k, in.get(16 + i * width + k));
                out.put(move.move(entry, r).array());
            }
        return wrap(type, out.array());
    }

    private static int samples(byte[] b, int at) {
        return ByteBuffer.wrap(b, find(b, stbl(b, at), end(b, at), "stsz") + 16, 4).getInt();
    }

    /** The stbl holding the box at [at]: its sample tables sit side by side. */
    private static int stbl(byte[] b, int at) {
        int stbl = b.length;
        for (int p = at; p >= 4; p--)
            if (b[p] == 's' && b[p + 1] == 't' && b[p + 2] == 'b' && b[p + 3] == 'l') { stbl = p - 4; break; }
        return stbl + 8;
    }

    private static int end(byte[] b, int at) {
        int start = stbl(b, at) - 8;
        return start + ByteBuffer.wrap(b, start, 4).getInt();
    }

    private static byte[] scaled(byte[] b, int at, int size, int offset, int n) {
        byte[] copy = java.util.Arrays.copyOfRange(b, at, at + size);
        ByteBuffer c = ByteBuffer.wrap(copy);
        c.putInt(offset, (int) Math.min(Integer.MAX_VALUE, (c.getInt(offset) & 0xFFFFFFFFL) * n));
        return copy;
    }

    private static byte[] wrap(String type, byte[] body) {
        ByteBuffer out = ByteBuffer.allocate(8 + body.length);
        out.putInt(8 + body.length).put(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII)).put(body);
        return out.array();
    }
}
