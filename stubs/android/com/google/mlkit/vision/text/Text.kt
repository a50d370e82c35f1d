// Stand-in for ML Kit's Text (text-recognition): the text that the TextRecognizer stand-in read.
package com.google.mlkit.vision.text

class Text internal constructor(val text: String)
