package com.torvarix.app.ui

import com.torvarix.app.mapping.SurveyPreviewArchive

/** Delete one live-preview archive. */
internal fun MappingViewModel.deleteSnapshot(snapshot: SurveyPreviewArchive): Boolean = snapshot.delete()
