package com.torvarix.app.routing

fun <T> closedRoute(start: T, visits: Iterable<T>, handoff: T = start): List<T> {
    val route = mutableListOf(start)

    // Consecutive duplicate stops are collapsed.
    for (stop in visits) {
        // route always holds start, so last() cannot throw.
        if (stop != route.last()) route.add(stop)
    }

    // The route always ends at the handoff, even when it only holds the start.
    if (route.last() != handoff || route.size == 1) {
        route.add(handoff)
    }

    return route
}


fun <T> ensureFixedEndpoints(path: List<T>, start: T, handoff: T): List<T> {

    // Strip any existing start/handoff endpoints before rebuilding the route.
    val middle = path
        .dropWhile { it == start }
        .dropLastWhile { it == handoff }

    // With start A and handoff H, path A,A,B,H becomes A,B,H.
    return closedRoute(start, middle, handoff)
}
