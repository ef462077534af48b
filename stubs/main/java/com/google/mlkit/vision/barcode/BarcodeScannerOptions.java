// Stand-in for ML Kit's barcode scanning, whose decoder is native Android code: see README.md.
package com.google.mlkit.vision.barcode;

import com.google.mlkit.vision.barcode.common.Barcode;

/** Which barcode formats a scanner looks for; this stand-in reads QR codes only. */
public final class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) formats |= more;
            return this;
        }

        public BarcodeScannerOptions build() {
            if ((formats & ~Barcode.FORMAT_QR_CODE) != 0) {
                throw new IllegalArgumentException("Only QR codes are read here");
            }
            return new BarcodeScannerOptions(formats);
        }
    }
}
