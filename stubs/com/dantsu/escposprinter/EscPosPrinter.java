// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints formatted text on an ESC/POS printer.
 *
 * <p>Formatted text is made of lines separated by "\n". A line may start with [L] or [C] for
 * left or centre alignment (no prefix means left). Inside a line these lower-case tags are
 * understood: {@code <b>...</b>} for bold, {@code <font size='normal|wide|tall|big'>...</font>}
 * for character size, and {@code <img>HEX</img>} holding a ready-made raster image command in
 * hexadecimal. Any other text is sent in ISO-8859-1; characters outside it become '?'.
 */
public class EscPosPrinter extends EscPosPrinterSize {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    private static final byte[] INIT = {ESC, '@'};
    private static final byte[] BOLD_ON = {ESC, 'E', 1};
    private static final byte[] BOLD_OFF = {ESC, 'E', 0};
    private static final byte[] SIZE_NORMAL = {GS, '!', 0x00};
    private static final byte[] SIZE_WIDE = {GS, '!', 0x10};
    private static final byte[] SIZE_TALL = {GS, '!', 0x01};
    private static final byte[] SIZE_BIG = {GS, '!', 0x11};
    // Print and feed 3 lines, so the last line clears the cutter.
    private static final byte[] FEED = {ESC, 'd', 3};
    // Partial cut (GS V 1).
    private static final byte[] CUT = {GS, 'V', 1};

    private static final Pattern FONT_SIZE = Pattern.compile("size\\s*=\\s*(['\"])(.*?)\\1");

    private DeviceConnection printerConnection;

    /**
     * Connects the printer if needed and queues the initialise command (ESC @). Nothing is sent
     * until something is printed.
     */
    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) throws EscPosConnectionException {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        if (!printerConnection.isConnected()) {
            printerConnection.connect();
        }
        this.printerConnection = printerConnection;
        this.printerConnection.write(INIT);
    }

    /**
     * Prints the formatted text, feeds 3 lines, cuts the paper and sends everything.
     */
    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException, EscPosParserException {
        byte[] bytes = parseFormattedText(text);
        this.printerConnection.write(bytes);
        this.printerConnection.write(FEED);
        this.printerConnection.write(CUT);
        this.printerConnection.send();
        return this;
    }

    public void disconnectPrinter() {
        if (this.printerConnection != null) {
            this.printerConnection.disconnect();
            this.printerConnection = null;
        }
    }

    private static byte[] parseFormattedText(String text) throws EscPosParserException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] lines = text.split("\n", -1);
        // A final "\n" ends the last line; it does not start a new one.
        int lineCount = lines.length;
        if (text.isEmpty() || text.endsWith("\n")) {
            lineCount--;
        }
        for (int i = 0; i < lineCount; i++) {
            parseLine(lines[i], out);
            out.write(LF);
        }
        return out.toByteArray();
    }

    private static void parseLine(String line, ByteArrayOutputStream out) throws EscPosParserException {
        if (line.isEmpty()) {
            return;
        }
        int alignment = 0;
        if (line.startsWith("[L]")) {
            line = line.substring(3);
        } else if (line.startsWith("[C]")) {
            alignment = 1;
            line = line.substring(3);
        }
        writeBytes(out, new byte[]{ESC, 'a', (byte) alignment});

        StringBuilder plain = new StringBuilder();
        int pos = 0;
        while (pos < line.length()) {
            char c = line.charAt(pos);
            if (c != '<') {
                plain.append(c);
                pos++;
            } else if (startsWithTag(line, pos, "<b>")) {
                flushText(plain, out);
                writeBytes(out, BOLD_ON);
                pos += 3;
            } else if (startsWithTag(line, pos, "</b>")) {
                flushText(plain, out);
                writeBytes(out, BOLD_OFF);
                pos += 4;
            } else if (startsWithTag(line, pos, "</font>")) {
                flushText(plain, out);
                writeBytes(out, SIZE_NORMAL);
                pos += 7;
            } else if (isFontOpening(line, pos)) {
                flushText(plain, out);
                int end = line.indexOf('>', pos);
                if (end < 0) {
                    throw new EscPosParserException("Unclosed <font> tag.");
                }
                writeBytes(out, fontSize(line.substring(pos + 5, end)));
                pos = end + 1;
            } else if (startsWithTag(line, pos, "<img>")) {
                flushText(plain, out);
                int start = pos + 5;
                int end = line.indexOf("</img>", start);
                if (end < 0) {
                    throw new EscPosParserException("Missing </img> closing tag.");
                }
                writeBytes(out, hexToBytes(line.substring(start, end).trim()));
                pos = end + 6;
            } else {
                // A '<' that starts no known tag is printed as it is.
                plain.append(c);
                pos++;
            }
        }
        flushText(plain, out);
    }

    private static byte[] fontSize(String attributes) throws EscPosParserException {
        Matcher matcher = FONT_SIZE.matcher(attributes);
        if (!matcher.find()) {
            throw new EscPosParserException("The <font> tag has no size attribute.");
        }
        String size = matcher.group(2).trim();
        switch (size) {
            case "normal":
                return SIZE_NORMAL;
            case "wide":
                return SIZE_WIDE;
            case "tall":
                return SIZE_TALL;
            case "big":
                return SIZE_BIG;
            default:
                throw new EscPosParserException("Unknown font size: " + size);
        }
    }

    private static boolean isFontOpening(String line, int pos) {
        if (!startsWithTag(line, pos, "<font")) {
            return false;
        }
        if (pos + 5 >= line.length()) {
            return true;
        }
        char next = line.charAt(pos + 5);
        return next == '>' || Character.isWhitespace(next);
    }

    private static boolean startsWithTag(String line, int pos, String tag) {
        return line.startsWith(tag, pos);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static void flushText(StringBuilder plain, ByteArrayOutputStream out) {
        if (plain.length() > 0) {
            writeBytes(out, plain.toString().getBytes(StandardCharsets.ISO_8859_1));
            plain.setLength(0);
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
