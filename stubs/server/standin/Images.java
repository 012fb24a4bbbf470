// Part of the stand-in back-end server: the plain image work that stands in for its renderers.
package standin;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Arrays;
import java.util.Base64;
import javax.imageio.ImageIO;

/** Renderer stand-in: decode, posterise, sharpen, cut out, placeholder covers, average hash. */
final class Images {
    /** 3x5 block digits (rows top to bottom), so no font is needed on a headless machine. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private interface Channel { int at(int x, int y, int shift); }

    private Images() {}

    /** Base64 (MIME: line breaks allowed; spaces read as '+') to an image, or null if it is not one. */
    static BufferedImage decode(String b64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64.replace(' ', '+'))));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int ch(BufferedImage img, int x, int y, int shift) { return (img.getRGB(x, y) >> shift) & 255; }

    /** New RGB image whose red, green and blue (shift 16, 8, 0) come from f, clamped to 0..255. */
    private static BufferedImage map(BufferedImage img, Channel f) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = 0;
                for (int sh = 0; sh <= 16; sh += 8) p |= Math.max(0, Math.min(255, f.at(x, y, sh))) << sh;
                out.setRGB(x, y, p);
            }
        }
        return out;
    }

    /** Cartoon stand-in: every channel reduced to the given number of levels. */
    static BufferedImage posterise(BufferedImage img, int levels) {
        float step = 255f / (levels - 1);
        return map(img, (x, y, sh) -> Math.round(Math.round(ch(img, x, y, sh) / step) * step));
    }

    /** Repair stand-in: 3x3 sharpen kernel (centre 5, neighbours -1); the border is kept. */
    static BufferedImage sharpen(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        return map(img, (x, y, sh) -> x == 0 || y == 0 || x == w - 1 || y == h - 1 ? ch(img, x, y, sh)
                : 5 * ch(img, x, y, sh) - ch(img, x - 1, y, sh) - ch(img, x + 1, y, sh) - ch(img, x, y - 1, sh) - ch(img, x, y + 1, sh));
    }

    /** Cut-out stand-in: pixels near the border's average colour, or near white, become transparent. */
    static BufferedImage cutOut(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight(), n = 2 * (w + h);
        double[] bg = new double[3];
        for (int c = 0, sh = 16; c < 3; c++, sh -= 8) {
            for (int x = 0; x < w; x++) bg[c] += (double) (ch(img, x, 0, sh) + ch(img, x, h - 1, sh)) / n;
            for (int y = 0; y < h; y++) bg[c] += (double) (ch(img, 0, y, sh) + ch(img, w - 1, y, sh)) / n;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = ch(img, x, y, 16), g = ch(img, x, y, 8), b = ch(img, x, y, 0);
                boolean clear = Math.hypot(Math.hypot(r - bg[0], g - bg[1]), b - bg[2]) < 60 || Math.min(r, Math.min(g, b)) > 235;
                out.setRGB(x, y, clear ? 0 : 0xff000000 | img.getRGB(x, y));
            }
        }
        return out;
    }

    /** Placeholder cover: a solid colour picked from the index, with the index in white block digits. */
    static BufferedImage cover(int w, int h, String index) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(Math.abs(index.hashCode() * 0.137f) % 1f, 0.45f, 0.85f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int len = index.length(), cell = Math.max(2, w / (len * 8 + 2)), x0 = (w - len * 4 * cell) / 2, y0 = (h - 5 * cell) / 2;
        for (int k = 0; k < len; k++) {
            int d = Character.digit(index.charAt(k), 10);
            for (int i = 0; d >= 0 && i < 15; i++) {
                if (DIGITS[d].charAt(i) == '1') g.fillRect(x0 + (k * 4 + i % 3) * cell, y0 + i / 3 * cell, cell, cell);
            }
        }
        g.dispose();
        return img;
    }

    /** Average hash: the image area-averaged to 8x8 grey, one bit per cell brighter than the mean. */
    static long averageHash(BufferedImage img) {
        BufferedImage g = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
        g.createGraphics().drawImage(img.getScaledInstance(8, 8, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        int[] v = g.getRaster().getPixels(0, 0, 8, 8, (int[]) null);
        double mean = Arrays.stream(v).average().orElse(0);
        long bits = 0;
        for (int i = 0; i < 64; i++) if (v[i] > mean) bits |= 1L << i;
        return bits;
    }
}
