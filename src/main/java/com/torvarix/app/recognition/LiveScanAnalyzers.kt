package com.torvarix.app.recognition

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode

// Retail product barcode formats only.
internal val RETAIL_FORMATS = BarcodeScannerOptions.Builder()
    .setBarcodeFormats(
        Barcode.FORMAT_EAN_13,
        Barcode.FORMAT_EAN_8,
        Barcode.FORMAT_UPC_A,
        Barcode.FORMAT_UPC_E,
        Barcode.FORMAT_ITF,
    )
    .build()

// Retail formats plus the 2D and linear formats used on fulfillment codes.
internal val FULFILLMENT_FORMATS = BarcodeScannerOptions.Builder()
    .setBarcodeFormats(
        Barcode.FORMAT_QR_CODE,
        Barcode.FORMAT_CODE_128,
        Barcode.FORMAT_CODE_39,
        Barcode.FORMAT_DATA_MATRIX,
        Barcode.FORMAT_AZTEC,
        Barcode.FORMAT_EAN_13,
        Barcode.FORMAT_EAN_8,
        Barcode.FORMAT_UPC_A,
        Barcode.FORMAT_UPC_E,
        Barcode.FORMAT_ITF,
    )
    .build()

// Length 4..200 with no control characters (scanner noise).
internal fun isValidOpaqueFulfillmentCode(value: String): Boolean =
    value.length in 4..200 && value.none { it.isISOControl() }

// Price-shaped text: optional dollar sign, digits, then a separator and two decimals.
internal val PRICE = Regex("""\$?\d+[.,]\d{2}""")
