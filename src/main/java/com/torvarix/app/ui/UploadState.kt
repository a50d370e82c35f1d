/*
 * Models upload progress as a sealed set of states, so an exhaustive when over UploadState must
 * cover every case below.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ItemRecord

sealed interface UploadState {
    data object Idle : UploadState

    data object Uploading : UploadState

    /**
     * Both hunt ids default to null, so a plain success needs only the record.
     */
    data class Success(
        val record: ItemRecord,
        val submittedHuntId: Long? = null,
        val selfFoundHuntId: Long? = null,
    ) : UploadState

    data class Error(val message: String, val code: String? = null) : UploadState

    data class HuntCloseError(
        val record: ItemRecord,
        val huntId: Long,
        val message: String,
    ) : UploadState

    data class HuntLinkError(
        val record: ItemRecord,
        val huntId: Long,
        val message: String,
    ) : UploadState

    data object LoginRequired : UploadState
}
