// Stand-in for the barcode scanner library (me.dm7.barcodescanner:zbar, served but built on the native
// zbar decoder and its own R classes, neither of which loads on the JVM): the symbology of a result.
// The stand-in decoder (ZBarScannerView) reads EAN-13 only.
package me.dm7.barcodescanner.zbar;

public class BarcodeFormat {

    public static final BarcodeFormat EAN13 = new BarcodeFormat("EAN13");

    private final String name;

    public BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
