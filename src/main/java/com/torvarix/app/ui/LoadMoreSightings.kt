package com.torvarix.app.ui

import com.torvarix.app.data.LoginRequiredException

internal suspend fun ShopperViewModel.loadMoreSightings(
    sessionToken: String,
    offset: Int,
    sightingsRequestVersionAtStart: Int,
) {
    try {
        val nextSightings = api.mySightings(
            sessionToken = sessionToken,
            limit = 50,
            offset = offset,
        )
        // The page is dropped if a newer sightings request started or the session changed during
        // the call.
        if (sightingsRequestVersionAtStart != sightingRequestVersion || session.token != sessionToken) return
        // Items already shown are skipped by id, so overlapping offset pages add no duplicates.
        val existingIds = mySightings.mapTo(mutableSetOf()) { it.id }
        mySightings = mySightings + nextSightings.filter { it.id !in existingIds }
        // Only a full page of 50 implies more. For example, 37 returned ends paging.
        sightingsHasMore = nextSightings.size == 50
        sightingsError = null
    } catch (error: LoginRequiredException) {
        if (sightingsRequestVersionAtStart == sightingRequestVersion) {
            session.clear()
            mySightings = emptyList()
            sightingsHasMore = false
            sightingsError = error.message
        }
    } catch (error: Exception) {
        if (sightingsRequestVersionAtStart == sightingRequestVersion && session.token == sessionToken) {
            sightingsError = error.message ?: "Could not load more sightings."
        }
    } finally {
        // Only the current request clears the flag, so a stale one cannot end a newer load.
        if (sightingsRequestVersionAtStart == sightingRequestVersion) {
            sightingsLoadingMore = false
        }
    }
}
