package com.lormeno.tv

/**
 * One voice-over of a film or an episode, as a player source.
 * [qualities] are heights, highest first; [qualityUrls] maps "1080p" to its URL.
 */
data class VoiceSource(
    val provider: String,
    val voiceId: String,
    val title: String,
    val hlsUrl: String,
    val dashUrl: String?,
    val mp4Url: String?,
    val qualities: List<Int>,
    val qualityUrls: Map<String, String>,
    val subtitles: List<String>,
    val dubbingStudioId: Int?,
    val episodeId: String?,
    val episode: Int,
    val contentId: Int,
)
