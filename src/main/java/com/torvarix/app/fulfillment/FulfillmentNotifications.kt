/*
 * Registers the notification channels for pickup journeys, runner availability and runner
 * assignments, and computes which runner assignment ids appeared or disappeared between two
 * offered sets.
 */
package com.torvarix.app.fulfillment

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

const val JOURNEY_CHANNEL_ID = "fulfillment_journey"
const val RUNNER_CHANNEL_ID = "runner_presence"
const val RUNNER_ASSIGNMENT_CHANNEL_ID = "runner_assignments"
const val RUNNER_HOME_DEEP_LINK = "treasurehunter://fulfillment/runner"

fun ensureFulfillmentNotificationChannels(context: Context) {
    // Calling this again is allowed: existing channels keep their importance, and only their name
    // and description are updated.
    val manager = context.getSystemService(NotificationManager::class.java)

    val journeyChannel = NotificationChannel(
        JOURNEY_CHANNEL_ID,
        "Pickup journey",
        NotificationManager.IMPORTANCE_LOW,
    ).apply {
        description = "Visible while Treasure Hunt uses location to estimate pickup arrival"
        setShowBadge(false)
    }

    val runnerChannel = NotificationChannel(
        RUNNER_CHANNEL_ID,
        "Runner availability",
        NotificationManager.IMPORTANCE_LOW,
    ).apply {
        description = "Visible while a Runner is checked in and receiving assignments"
        setShowBadge(false)
    }

    // Uses default importance, while the two ongoing channels stay at low importance and hide
    // badges.
    val assignmentChannel = NotificationChannel(
        RUNNER_ASSIGNMENT_CHANNEL_ID,
        "Runner assignments",
        NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
        description = "Generic alerts when a checked-in Runner has a new assignment"
    }

    manager.createNotificationChannels(listOf(journeyChannel, runnerChannel, assignmentChannel))
}

/**
 * Returns ids offered now but not before. With offered {1,2,3} and previouslyOffered {2,3,4}, the
 * result is {1}.
 */
fun newRunnerAssignmentIDs(
    offered: Set<Long>,
    previouslyOffered: Set<Long>,
): Set<Long> = offered - previouslyOffered

/**
 * Returns the reverse difference, so the same inputs give {4}.
 */
fun expiredRunnerAssignmentIDs(
    offered: Set<Long>,
    previouslyOffered: Set<Long>,
): Set<Long> = previouslyOffered - offered
