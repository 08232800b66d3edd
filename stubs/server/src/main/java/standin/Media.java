/*
 * Stand-in server: pictures and archives made on the fly. A picture is a two-colour PNG (one filled
 * circle on a plain background) whose colour is derived from the request; a tar archive (ustar) holds
 * a guide's map tiles in the layout the app extracts.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class Media {
    private Media() {
    }

    /** A colour (0xRRGGBB) derived from a text, e.g. the media id or the tile coordinates. */
    static int colour(String key) {
        int h = key.hashCode() * 0x9E3779B9;
        double hue = ((h >>> 8) & 0xFFFF) / 65536.0 * 6;  // hue, saturation 0.55, brightness 0.85
        double v = 0.85 * 255, lo = v * 0.45, f = hue - Math.floor(hue);
        double[][] rgb = {{v, lo + (v - lo) * f, lo}, {v - (v - lo) * f, v, lo}, {lo, v, lo + (v - lo) * f},
                {lo, v - (v - lo) * f, v}, {lo + (v - lo) * f, lo, v}, {v, lo, v - (v - lo) * f}};
        double[] c = rgb[(int) hue % 6];
        return ((int) c[0] << 16) | ((int) c[1] << 8) | (int) c[2];
    }

    /** A width x height PNG: the background in the given colour, a darker filled circle in the middle. */
    static byte[] png(int width, int height, int rgb) {
        width = Math.max(1, Math.min(width, 2048));
        height = Math.max(1, Math.min(height, 2048));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream hdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(hdr);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{1, 3, 0, 0, 0}); // 1 bit per pixel, palette
            chunk(d, "IHDR", hdr.toByteArray());
            int dark = ((rgb >> 17 & 0x7F) << 16) | ((rgb >> 9 & 0x7F) << 8) | (rgb >> 1 & 0x7F);
            chunk(d, "PLTE", new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb,
                    (byte) (dark >> 16), (byte) (dark >> 8), (byte) dark});
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
                int rowBytes = (width + 7) / 8;
                double cx = width / 2.0, cy = height / 2.0, r = Math.min(width, height) / 3.0;
                byte[] row = new byte[rowBytes + 1];
                for (int y = 0; y < height; y++) {
                    java.util.Arrays.fill(row, (byte) 0);
                    for (int x = 0; x < width; x++) {
                        double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                        if (dx * dx + dy * dy <= r * r) row[1 + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                    z.write(row);
                }
            }
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** Writes a ustar archive entry by entry (a name ending in "/" is a directory). */
    static final class Tar {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final long mtime = System.currentTimeMillis() / 1000;

        void dir(String name) {
            header(name, 0, '5', 0755);
        }

        void file(String name, byte[] data) {
            header(name, data.length, '0', 0644);
            out.write(data, 0, data.length);
            out.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
        }

        byte[] finish() {
            out.write(new byte[1024], 0, 1024);
            return out.toByteArray();
        }

        private void header(String name, long size, char type, int mode) {
            byte[] h = new byte[512];
            put(h, 0, 100, name);
            put(h, 100, 8, String.format("%07o", mode));
            put(h, 108, 8, "0000000");
            put(h, 116, 8, "0000000");
            put(h, 124, 12, String.format("%011o", size));
            put(h, 136, 12, String.format("%011o", mtime));
            java.util.Arrays.fill(h, 148, 156, (byte) ' ');
            h[156] = (byte) type;
            put(h, 257, 6, "ustar");
            put(h, 263, 2, "00");
            int sum = 0;
            for (byte b : h) sum += b & 0xFF;
            put(h, 148, 8, String.format("%06o", sum));
            h[154] = 0;
            h[155] = ' ';
            out.write(h, 0, 512);
        }

        private static void put(byte[] h, int off, int len, String s) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            if (b.length > len) throw new IllegalArgumentException("tar field too long: " + s);
            System.arraycopy(b, 0, h, off, b.length);
        }
    }
}
