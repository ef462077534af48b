// Stand-in for ML Kit's barcode scanning, whose decoder is native Android code: see README.md.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    /** The ZXing reader behind this stand-in holds no native detector, so there is nothing to free. */
    default void close() {
    }
}
