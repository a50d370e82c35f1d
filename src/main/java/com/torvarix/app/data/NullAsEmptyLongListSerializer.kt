/*
 * Decodes a JSON list of longs and turns an explicit null into an empty list, so the property
 * never holds null. Encoding writes through the same delegate.
 */
package com.torvarix.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object NullAsEmptyLongListSerializer : KSerializer<List<Long>> {
    /**
     * Making the delegate nullable lets decoding accept a null token, which the plain list
     * serializer would reject.
     */
    private val delegate = ListSerializer(Long.serializer()).nullable

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): List<Long> =
        decoder.decodeSerializableValue(delegate).orEmpty()

    override fun serialize(encoder: Encoder, value: List<Long>) {
        encoder.encodeSerializableValue(delegate, value)
    }
}
