/*
 * Draws a backlit character LCD on a JavaFX canvas. The constructor reads a strip of 256 glyphs
 * from /font.png into one bitmask byte per glyph row, derives every drawing size from the
 * requested width, and paints an empty screen. setDisplay stores a row of character codes and
 * repaints on the JavaFX thread, using each code directly as a glyph index, while getChar maps
 * codes to text through a separate 256-entry table.
 */
package com.elbetec.javr.components.lcd;

import com.elbetec.javr.MCUConfig;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

public class LCDDisplay {

    private final Canvas canvas;
    /**
     * Exactly 256 characters, 16 per row of the table, so every code from 0 to 255 has an entry.
     */
    private final String romA00;
    /**
     * One array per glyph with a byte per font row; the five dots sit in the low five bits,
     * leftmost dot highest.
     */
    private final List<byte[]> fontData;

    private final int width;
    private final int height;

    private final float arcw;
    private final float insetX;
    private final float insetY;
    private final float charInsetX;
    private final float charInsetY;
    private final float charPad;
    private final float charWidth;
    private final float charHeight;

    private final int fontCharWidth;
    private final int fontCharHeight;

    // max(key) is number of rows
    private Map<Integer, short[]> lines = new HashMap<>();
    private final int cols;
    private final int rows;

    // Font layout and dimensions
    private final int charsInFont = 256;
    private final int charCols = 5;
    private final int charRows = 7;
    private final float pixelHeight;
    private final float pixelWidth;

    public LCDDisplay(int overallWidth, int cols, int rows) throws IOException {
        // Character ROM, one char per code, 16 per row
        StringBuilder sb = new StringBuilder();

        // 0-F
        sb.append("                ")
                .append("                ");

        // !"$%&' ()*+,-./
        sb.append(" !\"#$%&'()*+,-./");

        // 0-9 :;<=>?
        sb.append("0123456789:;<=>?");

        // @A-Z ]^_
        sb.append("@ABCDEFGHIJKLMNO");

        sb.append("PQRSTUVWXYZ[ ]^_");

        // `a-z{|}
        sb.append("`abcdefghijklmno");
        sb.append("pqrstuvwxyz{|}  ");

        for (int i = 0; i < 8; i++) {
            sb.append("                ");
        }

        romA00 = sb.toString();

        // Initialization
        try (InputStream stream = MCUConfig.class.getResourceAsStream("/font.png")) {
            // If /font.png is absent the stream is null and ImageIO.read throws
            // IllegalArgumentException; the stream is closed either way.
            BufferedImage fontImage = ImageIO.read(stream);

            // Integer division: a 1280-pixel-wide strip gives 5-pixel glyphs, and leftover columns
            // are ignored.
            fontCharWidth = fontImage.getWidth() / charsInFont;
            fontCharHeight = fontImage.getHeight();

            fontData = getFontData(fontImage);
        }

        this.width = overallWidth;
        // Fixed aspect ratio: width 360 gives (int) (360 / 3.9) = 92.
        this.height = (int) (width / 3.9f);

        this.arcw = width * 0.05f;

        this.insetX = width * 0.02f;
        this.insetY = height * 0.09f;
        this.charInsetX = width * 0.033f + insetX;
        this.charInsetY = height * 0.1f + insetY;
        this.charPad = width * 0.01f;

        this.charWidth = width * 0.0465f;
        // A cell is eight dot widths tall but split into seven dot rows; at width 360, charWidth
        // is 16.74, charHeight 26.78 and pixelHeight about 3.83.
        this.charHeight = charWidth / charCols * 8f;

        this.pixelHeight = charHeight / charRows;
        this.pixelWidth = charWidth / charCols;

        this.cols = cols;
        this.rows = rows;

        canvas = new Canvas(width, height);

        // Paints the blank screen now; later repaints come only from setDisplay.
        paintComponent(canvas.getGraphicsContext2D());
    }

    /**
     * Expects 5-pixel glyphs with four samples per pixel to fill the 20-entry buffer; glyph i
     * starts at x = i * fontCharWidth.
     */
    private List<byte[]> getFontData(BufferedImage fontImage) {
        List<byte[]> list = new ArrayList<>();

        // one row of 5 pixels, 4 samples per pixel
        int[] pixels = new int[20];

        // Get bounds of each "charsInFont" character
        for (int charIndex = 0; charIndex < charsInFont; charIndex++) {
            byte[] rows = new byte[fontCharHeight];

            // Current character to process
            final int pixelX = fontCharWidth * charIndex;

            // Get pixels for each row of char
            for (int y = 0; y < fontCharHeight; y++) {
                // Get data one char-width at a time (at current y position)
                fontImage.getData().getPixels(pixelX, y, fontCharWidth, 1, pixels);

                rows[y] = convertToBitMask(pixels, 4);
            }

            list.add(rows);
        }

        return list;
    }

    /**
     * Builds the mask high bit first from samples 3, 7, 11, 15 and 19; the loop shifts once too
     * many and the final right shift undoes it. With only the first and last dots set the value
     * runs 1, 2, 4, 8, 16, 17, 34, then shifts back to 17 (0b10001).
     */
    private byte convertToBitMask(int[] pixels, int stride) {
        byte bitmask = 0;

        for (int i = 3; i < pixels.length; i += stride) {
            int pixel = pixels[i];

            // fourth sample of each pixel: nonzero means the pixel is set
            if (pixel != 0) {
                bitmask |= 1;
            }

            bitmask <<= 1;
        }

        bitmask >>= 1;

        return bitmask;
    }

    public char getChar(short code) {
        // Codes outside 0 to 255 throw StringIndexOutOfBoundsException.
        return romA00.charAt(code);
    }

    public void setDisplay(int lineNumber, short[] data) {
        // The update and repaint run later on the JavaFX application thread, so other threads
        // never touch the canvas, and the canvas is wiped and fully redrawn each time.
        Platform.runLater(() -> {
            lines.put(lineNumber, data);

            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
            paintComponent(gc);
        });
    }

    private void paintComponent(GraphicsContext gc) {
        gc.setFill(Color.BLACK);
        gc.fillRoundRect(0, 0, width, height, arcw, arcw);

        gc.setFill(Color.rgb(216, 250, 6));
        gc.fillRoundRect(insetX, insetY, width - insetX * 2f, height - (insetY * 2f), arcw, arcw);

        gc.setFill(Color.rgb(206, 234, 5));

        float strideX = charWidth + charPad;
        float strideY = charHeight + charPad;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // always draw the slate
                float xCoord = x * strideX + charInsetX;
                float yCoord = y * strideY + charInsetY;

                gc.setFill(Color.rgb(206, 234, 5));
                gc.fillRect(xCoord, yCoord, charWidth, charHeight);

                // draw the character of this line, if any
                short[] line = lines.get(y);

                // Rows without an entry stay blank; only keys 0 to rows - 1 are ever read.
                if (line != null) {
                    // The row array needs at least cols codes, each a valid fontData index from 0
                    // to 255.
                    int charToRender = line[x];
                    byte[] data = fontData.get(charToRender);
                    gc.setFill(Color.BLACK);

                    for (int pY = 0; pY < fontCharHeight; pY++) {
                        byte row = data[pY];

                        // Walks columns right to left because the row's lowest bit is its
                        // rightmost dot.
                        for (int pX = charCols - 1; pX >= 0; pX--) {
                            if ((row & 1) > 0) {
                                gc.fillRect(xCoord + pX * pixelWidth, yCoord + pY * pixelHeight, pixelWidth, pixelHeight);
                            }

                            row >>= 1;
                        }
                    }
                }
            }
        }
    }

    public Canvas getCanvas() {
        return canvas;
    }
}
