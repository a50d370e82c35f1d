// Stand-in for ML Kit's BarcodeScanning (barcode-scanning): hands out the BarcodeScanner stand-in,
// which decodes with ZXing.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
