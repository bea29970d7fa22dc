package com.lormeno.tv

import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Prints a film's voice-overs, or an episode's when a season and an episode follow the kp id:
 * `Example KP_ID [SEASON EPISODE]`. The balancer is the one named by -Dtazaromikaz.baseUrl.
 */
fun main(args: Array<String>) {
    val kpId = args.getOrNull(0)?.toIntOrNull() ?: run {
        System.err.println("usage: Example KP_ID [SEASON EPISODE]")
        exitProcess(2)
    }
    val season = args.getOrNull(1)?.toIntOrNull()
    val episode = args.getOrNull(2)?.toIntOrNull()
    val sources = runBlocking {
        if (season != null && episode != null) TazaromikazNativeParser.getEpisode(kpId, season, episode)
        else TazaromikazNativeParser.getMovie(kpId)
    }
    sources.forEach(::println)
    // The client's and the coroutines' worker threads would otherwise keep the run alive for a while.
    exitProcess(0)
}
