/*
 * Fetches the store map for a sighting through StoreMapsApi and exposes the map, a loading flag
 * and an error message as Compose state. requestedMap holds the store and map id pair of the
 * latest request, and retry clears it so the same pair is fetched again.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreMapsApi
import kotlinx.coroutines.launch

class SightingDetailViewModel(
  private val mapsApi: StoreMapsApi = StoreMapsApi(),
) : ViewModel() {
  var map by mutableStateOf<StoreMapRecord?>(null)
    private set

  var loading by mutableStateOf(false)
    private set

  var error by mutableStateOf<String?>(null)
    private set

  private var requestedMap: Pair<Long, Long>? = null

  fun load(sighting: ItemRecord) {
    val storeId = sighting.storeId
    val storeMapId = sighting.storeMapId
    // A missing id means no map exists, so all state is cleared, and nulling the key also discards
    // any running request's result.
    if (storeId == null || storeMapId == null) {
      requestedMap = null
      map = null
      loading = false
      error = null
      return
    }

    val key = storeId to storeMapId
    // Skips a repeat call for the same pair, even after an error.
    if (requestedMap == key) return
    requestedMap = key
    map = null
    loading = true
    error = null
    viewModelScope.launch {
      // Results of an outdated request are dropped once another map was requested.
      try {
        val loaded = mapsApi.getMap(storeId, storeMapId)
        if (requestedMap == key) map = loaded
      } catch (exception: Exception) {
        if (requestedMap == key) error = exception.message ?: "Could not load the store map."
      } finally {
        if (requestedMap == key) loading = false
      }
    }
  }

  fun retry(sighting: ItemRecord) {
    requestedMap = null
    load(sighting)
  }
}
