/*
 * Resolves Russian-language stream sources for a movie or a series episode from its kp id. Both
 * public entry points call resolve, which loads an iframe page to get a numeric content id and an
 * optional session value, then fetches the catalog contents and episodes JSON with
 * apiRequestBuilder. parseRussianAudioMeta turns the contents audio list into a RussianAudioMeta,
 * and buildVoiceSource uses it through isRussianVariant to drop variants that are not Russian.
 * Each kept variant's stream URL and quality map come either from a parsed.json document
 * (resolveParsedVariant, then parseParsedJson) or from the variant's own path, with
 * parseMasterQualities reading an HLS master when no qualities are known. Errors are logged and
 * become empty lists, empty maps or null instead of propagating.
 */
package com.lormeno.tv

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object TazaromikazNativeParser {
    private const val TAG = "Tazaromikaz"
    /**
     * Read from the tazaromikaz.baseUrl system property on every access, so changing the property
     * redirects later requests; without it the built-in host is used.
     */
    private val BASE_URL: String get() = System.getProperty("tazaromikaz.baseUrl", "https://tazaromikaz.link")
    private const val API_PREFIX = "/balancer-api/proxy/playlists/catalog-api"
    /**
     * Sent as the DLE-API-TOKEN header on catalog calls and as the token query parameter of the
     * iframe request.
     */
    private const val DLE_API_TOKEN = "YOUR_DLE_API_TOKEN"
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/153.0.0.0 Safari/537.36 Edg/153.0.0.0"

    /**
     * hasRussian is set when any audio track has code "rus". russianAuthors holds the normalized
     * voiceAuthor, name and language strings of those tracks, and nonRussianNames holds the same
     * strings of all other tracks. The all-default value means "no Russian audio" and is what
     * parse failures return.
     */
    data class RussianAudioMeta(
        val hasRussian: Boolean = false,
        val russianAuthors: Set<String> = emptySet(),
        val nonRussianNames: Set<String> = emptySet()
    )

    /**
     * The getter builds a new OkHttpClient on each access, so each request gets its own client
     * with these redirect and timeout settings.
     */
    private val client: OkHttpClient
        get() = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    /**
     * Returns the trimmed text of a field, or null when the key is absent or holds JSON null; a
     * numeric value comes back as its text, e.g. 5 becomes "5".
     */
    private fun JsonObject.jsonStringField(key: String): String? {
        val el = get(key) ?: return null
        if (el.isJsonNull) return null
        return el.asString?.trim()
    }

    /**
     * Returns a builder, not a request, so callers must call build(). The session header is added
     * only when a non-blank value was found on the iframe page.
     */
    private fun apiRequestBuilder(url: String, sessionContext: String?): Request.Builder {
        val b = Request.Builder()
            .url(url)
            .header("Accept", "application/json,text/plain,*/*")
            .header("User-Agent", USER_AGENT)
            .header("DLE-API-TOKEN", DLE_API_TOKEN)
        if (!sessionContext.isNullOrBlank()) {
            b.header("X-Session-Context", sessionContext)
        }
        return b
    }

    /**
     * Makes matching case- and spacing-insensitive, e.g. "  Voice   Studio\n" becomes "voice
     * studio". Titles and the stored track names both pass through it before comparison.
     */
    private fun normalizeVoiceText(value: String): String {
        return value.lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * A missing audios array gives the default (no Russian) result, and entries that are not
     * objects or lack a code are skipped. Any exception, such as malformed JSON or a non-object
     * root, is logged and also yields the default, which resolve treats as no Russian audio.
     */
    private fun parseRussianAudioMeta(contentJson: String): RussianAudioMeta {
        return try {
            val audios = JsonParser.parseString(contentJson).asJsonObject
                .getAsJsonArray("audios") ?: return RussianAudioMeta()
            var hasRussian = false
            val authors = linkedSetOf<String>()
            val nonRussian = linkedSetOf<String>()
            for (el in audios) {
                if (!el.isJsonObject) continue
                val audio = el.asJsonObject
                val code = audio.jsonStringField("code")?.lowercase(Locale.ROOT) ?: continue
                val voiceAuthor = audio.jsonStringField("voiceAuthor").orEmpty()
                val name = audio.jsonStringField("name").orEmpty()
                val language = audio.get("language")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                if (code == "rus") {
                    hasRussian = true
                    if (voiceAuthor.isNotBlank()) authors.add(normalizeVoiceText(voiceAuthor))
                    if (name.isNotBlank()) authors.add(normalizeVoiceText(name))
                    if (language.isNotBlank()) authors.add(normalizeVoiceText(language))
                } else {
                    if (voiceAuthor.isNotBlank()) nonRussian.add(normalizeVoiceText(voiceAuthor))
                    if (name.isNotBlank()) nonRussian.add(normalizeVoiceText(name))
                    if (language.isNotBlank()) nonRussian.add(normalizeVoiceText(language))
                }
            }
            RussianAudioMeta(hasRussian, authors, nonRussian)
        } catch (e: Exception) {
            PlayerLog.w(TAG, "contents audio parse error: ${e.message}")
            RussianAudioMeta()
        }
    }

    /**
     * Accepts a title only when the content has a rus track and the normalized title is non-blank.
     * It rejects the title if it equals, contains or is contained in any non-Russian track name,
     * e.g. name "english" and title "English Original" give "english original", which contains it.
     * It then rejects titles containing any fixed marker below; everything else counts as Russian.
     */
    private fun isRussianVariant(title: String, meta: RussianAudioMeta): Boolean {
        if (!meta.hasRussian) return false
        val t = normalizeVoiceText(title)
        if (t.isBlank()) return false
        if (meta.nonRussianNames.any { it.isNotBlank() && (t == it || t.contains(it) || it.contains(t)) }) return false
        val obviousNonRussian = listOf(
            "uzbek", "узбек", "uzb",
            "казах", "казахский", "kazakh",
            "ukrain", "украин",
            "english", "англий", "eng",
            "deutsch", "немец", "german",
            "turk", "турец",
            "polish", "польск"
        )
        if (obviousNonRussian.any { t.contains(it) }) return false
        return true
    }

    /**
     * Returns null when the variant has no usable file path, is not Russian, or ends with no
     * stream URL. The path is the first non-blank value among the listed keys, tried in order. A
     * blank title becomes "Оригинал" and is still checked by isRussianVariant.
     */
    fun buildVoiceSource(
        contentId: Int,
        season: Int,
        episode: Int,
        variantObj: JsonObject,
        russianMeta: RussianAudioMeta,
        sessionContext: String?,
    ): VoiceSource? {
        val filepath = listOf("filepath", "file", "url", "src", "link", "stream")
            .firstNotNullOfOrNull { key -> variantObj.jsonStringField(key)?.takeIf { it.isNotBlank() } }
            .orEmpty()
        if (filepath.isBlank()) return null

        val title = variantObj.jsonStringField("title").orEmpty().ifBlank { "Оригинал" }
        if (!isRussianVariant(title, russianMeta)) {
            PlayerLog.d(TAG, "skip non-russian variant S=$season E=$episode title=$title")
            return null
        }
        // Without an id, a synthetic one is built, e.g. content 42, season 1, episode 3 gives
        // "42_1_3_" followed by the title's hash code.
        val variantId = variantObj.get("id")?.takeIf { !it.isJsonNull }?.asString
            ?: "${contentId}_${season}_${episode}_${title.hashCode()}"

        // A parsed.json path is fetched to get a master link and per-quality links. Any other path
        // is used as-is with no qualities.
        val resolved = when {
            filepath.contains("parsed.json", ignoreCase = true) -> resolveParsedVariant(filepath, sessionContext)
            else -> Pair(filepath, emptyMap<String, String>())
        }

        val masterUrl = resolved.first.takeIf { it.isNotBlank() }
        val qualities = LinkedHashMap(resolved.second)
        // Both resolution branches return the file path when nothing better is found, so hlsUrl is
        // normally the resolved master or the variant path itself.
        val hlsUrl = masterUrl ?: if (filepath.contains(".m3u8", ignoreCase = true)) filepath else null

        // The master playlist is fetched only when parsed.json gave no qualities and the URL looks
        // like HLS.
        if (qualities.isEmpty() && hlsUrl != null && hlsUrl.contains(".m3u8", ignoreCase = true)) {
            qualities.putAll(parseMasterQualities(hlsUrl))
        }

        if (hlsUrl.isNullOrBlank()) return null

        // Orders keys by numeric height, highest first, e.g. 720p, 1080p, 480p become 1080p, 720p,
        // 480p; a key that does not parse counts as 0 and sorts last. associate keeps this order.
        val sortedQualities = qualities.entries
            .sortedByDescending { it.key.removeSuffix("p").toIntOrNull() ?: 0 }
            .associate { it.key to it.value }

        PlayerLog.d(
            TAG,
            "variant S=$season E=$episode title=$title hls=${hlsUrl.take(120)} qualities=${sortedQualities.keys}",
        )

        // Gives the heights as integers in the same order, e.g. [1080, 720, 480]; keys that are
        // not numeric are dropped.
        val normalizedQualities = sortedQualities.keys
            .mapNotNull { it.removeSuffix("p").toIntOrNull() }
        // Arguments are positional in VoiceSource's constructor order. dubbingStudioId and
        // episodeId come from the variant when present and non-null. The episode passed is the one
        // chosen by resolve, which is 1 for movies.
        return VoiceSource(
            "tazaromikaz",
            variantId,
            title,
            hlsUrl,
            null,
            null,
            normalizedQualities,
            sortedQualities,
            emptyList(),
            variantObj.get("dubbingStudioId")?.takeIf { !it.isJsonNull }?.asInt,
            variantObj.get("episodeId")?.takeIf { !it.isJsonNull }?.asString,
            episode,
            contentId,
        )
    }

    /**
     * Fetches the master playlist without the session header and maps "<height>p" to an absolute
     * variant URI. The map stays empty on HTTP failure, a blank body or any exception. When two
     * variants share a height, the later one replaces the earlier.
     */
    private fun parseMasterQualities(masterUrl: String): Map<String, String> {
        val qualities = linkedMapOf<String, String>()
        try {
            val request = Request.Builder()
                .url(masterUrl)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/vnd.apple.mpegurl,application/x-mpegURL,*/*")
                .build()
            client.newCall(request).execute().use { response ->
                val m3u = response.body?.string().orEmpty()
                // This return leaves parseMasterQualities itself; use still closes the response.
                if (!response.isSuccessful || m3u.isBlank()) return qualities
                // A variant URI is the first non-blank, non-tag line after an #EXT-X-STREAM-INF tag
                var streamInf: String? = null
                for (rawLine in m3u.lines()) {
                    val line = rawLine.trim()
                    if (line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) {
                        streamInf = line
                        continue
                    }
                    val info = streamInf ?: continue
                    if (line.isBlank() || line.startsWith("#")) continue
                    // Clearing the tag means further URI lines are ignored until the next
                    // STREAM-INF tag.
                    streamInf = null
                    val absolute = when {
                        line.startsWith("http://", ignoreCase = true) ||
                            line.startsWith("https://", ignoreCase = true) -> line
                        else -> masterUrl.toHttpUrlOrNull()?.resolve(line)?.toString()
                    }
                    // Height comes from the second number of RESOLUTION, e.g. RESOLUTION=1920x1080
                    // gives 1080. Otherwise it comes from a known height in the URI path, e.g.
                    // ".../720/index.m3u8" gives 720. Variants matching neither are skipped.
                    val height = Regex("RESOLUTION=(\\d+)x(\\d+)", RegexOption.IGNORE_CASE)
                        .find(info)
                        ?.groupValues
                        ?.getOrNull(2)
                        ?.toIntOrNull()
                        ?: Regex("(?:^|/)(2160|1440|1080|720|576|540|480|360)(?:p)?(?:/|\\?|$)", RegexOption.IGNORE_CASE)
                            .find(line)
                            ?.groupValues
                            ?.getOrNull(1)
                            ?.toIntOrNull()
                    if (height != null && !absolute.isNullOrBlank()) {
                        qualities["${height}p"] = absolute
                    }
                }
            }
        } catch (e: Exception) {
            PlayerLog.w(TAG, "master quality parse error: ${e.message}")
        }
        return qualities
    }

    /**
     * The master becomes the first non-blank "link" across sources. Each links entry with a
     * numeric quality and non-blank src adds a key, so "720" and "720p" both become "720p", and
     * later duplicates overwrite earlier ones. A missing sources array or a parse error returns
     * the fallback with no qualities.
     */
    private fun parseParsedJson(parsedJson: String, fallbackMaster: String): Pair<String, Map<String, String>> {
        try {
            val payload = JsonParser.parseString(parsedJson).asJsonObject
            val sources = payload.getAsJsonArray("sources") ?: return Pair(fallbackMaster, emptyMap())
            val qualities = linkedMapOf<String, String>()
            var master: String? = null
            for (el in sources) {
                if (!el.isJsonObject) continue
                val obj = el.asJsonObject
                if (master.isNullOrBlank()) {
                    master = obj.jsonStringField("link")
                }
                val links = obj.getAsJsonArray("links") ?: continue
                for (linkEl in links) {
                    if (!linkEl.isJsonObject) continue
                    val link = linkEl.asJsonObject
                    val quality = link.jsonStringField("quality") ?: continue
                    val url = link.jsonStringField("src").orEmpty()
                    if (url.isBlank()) continue
                    val height = quality.removeSuffix("p").toIntOrNull() ?: continue
                    qualities["${height}p"] = url
                }
            }
            // With no non-blank "link" in any source, the parsed.json URL itself is returned as the master.
            val hls = master?.takeIf { it.isNotBlank() } ?: fallbackMaster
            return Pair(hls, qualities)
        } catch (e: Exception) {
            PlayerLog.w(TAG, "parsed.json parse error: ${e.message}")
            return Pair(fallbackMaster, emptyMap())
        }
    }

    /**
     * Runs the blocking HTTP chain on the IO dispatcher: iframe page, contents, episodes, then
     * per-variant resolution. A kp id of 0 or less returns an empty list with no request made.
     */
    private suspend fun resolve(kpId: Int, requestedSeason: Int, requestedEpisode: Int): List<VoiceSource> = withContext(Dispatchers.IO) {
        if (kpId <= 0) return@withContext emptyList()
        try {
            val iframeUrl = "$BASE_URL/balancer-api/iframe".toHttpUrlOrNull()
                ?.newBuilder()
                ?.addQueryParameter("kp", kpId.toString())
                ?.addQueryParameter("token", DLE_API_TOKEN)
                ?.addQueryParameter("episode", requestedEpisode.takeIf { it > 0 }?.toString() ?: "1")
                ?.build()
                ?: return@withContext emptyList()

            PlayerLog.d(TAG, "iframe request kp=$kpId S=$requestedSeason E=$requestedEpisode")
            val iframeReq = Request.Builder()
                .url(iframeUrl)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("User-Agent", USER_AGENT)
                .build()

            val iframeHtml = client.newCall(iframeReq).execute().use { response ->
                val html = response.body?.string().orEmpty()
                if (!response.isSuccessful || html.isBlank()) {
                    PlayerLog.w(TAG, "iframe HTTP=${response.code} empty=${html.isBlank()}")
                    // Leaves resolve entirely with an empty list; use closes the response first.
                    return@withContext emptyList()
                }
                html
            }

            // Patterns are tried in order, and the first one whose digits parse as Int wins, e.g.
            // window.MOVIE_ID = "12345" gives 12345. With no match, the whole resolution returns
            // an empty list.
            val contentId = listOf(
                """window\.MOVIE_ID\s*=\s*["']?(\d+)""",
                """(?:MOVIE_ID|contentId|content_id|movieId|movie_id)\s*[:=]\s*["']?(\d+)""",
                """data-(?:movie|content)-id\s*=\s*["'](\d+)["']""",
            ).firstNotNullOfOrNull { pattern ->
                Regex(pattern, RegexOption.IGNORE_CASE)
                    .find(iframeHtml)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
            } ?: return@withContext emptyList()

            // Optional: it matches a quoted header key in a script object, e.g.
            // 'X-Session-Context': 'abc' gives abc. When absent, catalog and parsed.json requests
            // are sent without that header.
            val sessionContext = Regex("""['"]X-Session-Context['"]\s*:\s*['"]([^'"]+)['"]""")
                .find(iframeHtml)
                ?.groupValues
                ?.getOrNull(1)

            PlayerLog.d(TAG, "iframe resolved contentId=$contentId session=${sessionContext?.take(12)}...")

            val contentsUrl = "$BASE_URL$API_PREFIX/contents/$contentId"
            val contentsReq = apiRequestBuilder(contentsUrl, sessionContext).build()
            val contentJson = client.newCall(contentsReq).execute().use { response ->
                val body = response.body?.string().orEmpty()
                PlayerLog.d(TAG, "contents HTTP=${response.code} bytes=${body.length}")
                if (!response.isSuccessful || body.isBlank()) return@withContext emptyList()
                body
            }
            val russianMeta = parseRussianAudioMeta(contentJson)
            // Without any rus track, the episodes list is never fetched.
            if (!russianMeta.hasRussian) {
                PlayerLog.w(TAG, "contents has no code=rus, skip tazaromikaz")
                return@withContext emptyList()
            }
            PlayerLog.d(
                TAG,
                "rus audio detected authors=${russianMeta.russianAuthors} nonRus=${russianMeta.nonRussianNames}",
            )

            val episodesUrl = "$BASE_URL$API_PREFIX/episodes?content-id=$contentId"
            val episodesReq = apiRequestBuilder(episodesUrl, sessionContext).build()
            val episodesBody = client.newCall(episodesReq).execute().use { response ->
                val body = response.body?.string().orEmpty()
                PlayerLog.d(TAG, "episodes HTTP=${response.code} bytes=${body.length}")
                if (!response.isSuccessful || body.isBlank()) return@withContext emptyList()
                body
            }

            // The root may be a bare array or an object holding the array under the first present
            // key among episodes, data, items and results. Any other shape, a non-array value
            // under those keys, or invalid JSON gives an empty list.
            val episodesArray = runCatching {
                val root = JsonParser.parseString(episodesBody)
                when {
                    root.isJsonArray -> root.asJsonArray
                    root.isJsonObject -> root.asJsonObject
                        .getAsJsonArray("episodes")
                        ?: root.asJsonObject.getAsJsonArray("data")
                        ?: root.asJsonObject.getAsJsonArray("items")
                        ?: root.asJsonObject.getAsJsonArray("results")
                    else -> null
                }
            }.getOrNull() ?: return@withContext emptyList()

            val sources = mutableListOf<VoiceSource>()
            for (episodeEl in episodesArray) {
                if (!episodeEl.isJsonObject) continue
                val episodeObj = episodeEl.asJsonObject
                // A missing season object or order counts as 0. A non-numeric value throws, and
                // the outer catch then returns an empty list for the whole call.
                val seasonOrder = episodeObj.getAsJsonObject("season")
                    ?.get("order")
                    ?.takeIf { !it.isJsonNull }
                    ?.asInt
                    ?: 0
                val order = episodeObj.get("order")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                // A movie is stored as season 0, episode 0
                if (requestedEpisode > 0) {
                    if (seasonOrder != requestedSeason || order != requestedEpisode) continue
                } else if (seasonOrder != 0 || order != 0) continue

                val variants = episodeObj.getAsJsonArray("episodeVariants") ?: continue
                for (variantEl in variants) {
                    if (!variantEl.isJsonObject) continue
                    // Movie sources are reported as season 0, episode 1.
                    val sourceSeason = if (requestedEpisode > 0) requestedSeason else 0
                    val sourceEpisode = if (requestedEpisode > 0) requestedEpisode else 1
                    val source = buildVoiceSource(
                        contentId = contentId,
                        season = sourceSeason,
                        episode = sourceEpisode,
                        variantObj = variantEl.asJsonObject,
                        russianMeta = russianMeta,
                        sessionContext = sessionContext,
                    )
                    if (source != null) sources.add(source)
                }
                // Stops after the first matching entry, so variants of any later entry with the
                // same season and order are ignored.
                break
            }

            PlayerLog.d(
                TAG,
                "resolved kp=$kpId S=$requestedSeason E=$requestedEpisode voices=${sources.size} names=${sources.joinToString { it.title }}",
            )
            // Removes duplicates on the voiceId and title pair, keeping the first occurrence in
            // episodeVariants order.
            sources.distinctBy { "${it.voiceId}_${it.title}" }
        } catch (e: Exception) {
            // Any exception in the chain is logged with its stack trace and yields an empty list.
            PlayerLog.e(TAG, "resolve error kp=$kpId S=$requestedSeason E=$requestedEpisode", e)
            emptyList()
        }
    }

    /**
     * Sends the session header when present. A failed request, a blank body or an exception
     * returns the parsed.json URL itself with no qualities, which buildVoiceSource then uses as
     * the stream URL.
     */
    private fun resolveParsedVariant(filepath: String, sessionContext: String?): Pair<String, Map<String, String>> {
        return try {
            val req = Request.Builder()
                .url(filepath)
                .header("Accept", "application/json,text/plain,*/*")
                .header("User-Agent", USER_AGENT)
                .apply {
                    if (!sessionContext.isNullOrBlank()) header("X-Session-Context", sessionContext)
                }
                .build()
            client.newCall(req).execute().use { response ->
                val json = response.body?.string().orEmpty()
                if (!response.isSuccessful || json.isBlank()) Pair(filepath, emptyMap())
                else parseParsedJson(json, filepath)
            }
        } catch (e: Exception) {
            PlayerLog.w(TAG, "parsed variant request failed: ${e.message}")
            Pair(filepath, emptyMap())
        }
    }

    /**
     * A non-positive episode makes this follow the movie path in resolve.
     */
    suspend fun getEpisode(kpId: Int, season: Int, episode: Int): List<VoiceSource> =
        resolve(kpId, season, episode)

    /**
     * Season 0 and episode 0 select the catalog entry stored as the movie.
     */
    suspend fun getMovie(kpId: Int): List<VoiceSource> =
        resolve(kpId, 0, 0)
}
