// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter;

/**
 * Holds the geometry of a printer: its resolution, printable width and characters per line.
 */
public class EscPosPrinterSize {
    protected int printerDpi;
    protected float printerWidthMM;
    protected int printerNbrCharactersPerLine;

    public EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
    }

    public int getPrinterDpi() {
        return this.printerDpi;
    }

    public float getPrinterWidthMM() {
        return this.printerWidthMM;
    }

    public int getPrinterNbrCharactersPerLine() {
        return this.printerNbrCharactersPerLine;
    }
}
