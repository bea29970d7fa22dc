/*
 * Runs getMovie and getEpisode end to end against a MockWebServer. Its dispatcher answers each
 * request with the body stored in routes under the request path, and 404 otherwise. Each test
 * stores an iframe page, a contents JSON with audio tracks and an episodes JSON, runs the parser
 * in runBlocking, and checks the returned sources or the recorded requests. start points the
 * parser at the server through the tazaromikaz.baseUrl system property, and stop clears it, so
 * each test uses its own server.
 */
package com.lormeno.tv

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** getMovie and getEpisode against a local balancer that answers from [routes]. */
class ResolveTest {
    private val server = MockWebServer()
    private val routes = mutableMapOf<String, String>()
    private val api = "/balancer-api/proxy/playlists/catalog-api"
    private val russianAndEnglish =
        """{"audios": [{"code": "RUS", "name": "Русский"}, {"code": "eng", "name": "English"}]}"""

    @BeforeEach
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                // A key also matches a path that continues with "&", so
                // "…/episodes?content-id=5001" answers "…/episodes?content-id=5001&page=1" as
                // well. The first matching entry wins.
                val body = routes.entries.firstOrNull { path == it.key || path.startsWith("${it.key}&") }?.value
                return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
            }
        }
        server.start()
        // server.url("") ends in a slash; it is trimmed so the base ends at the port.
        System.setProperty("tazaromikaz.baseUrl", server.url("").toString().trimEnd('/'))
    }

    @AfterEach
    fun stop() {
        System.clearProperty("tazaromikaz.baseUrl")
        server.shutdown()
    }

    private fun url(path: String) = server.url(path).toString()

    private fun iframe(kp: Int, contentId: Int) {
        // 'ctx-<contentId>' in the page is the session context that the API-calls test later
        // expects as a header.
        routes["/balancer-api/iframe?kp=$kp"] =
            "<script>window.MOVIE_ID = $contentId; const h = {'X-Session-Context': 'ctx-$contentId'};</script>"
    }

    /**
     * takeRequest blocks until a request arrives, so taking exactly requestCount requests returns
     * at once, with all requests recorded so far in arrival order.
     */
    private fun requests() = List(server.requestCount) { server.takeRequest() }

    @Test
    fun `getMovie returns the Russian voices of the season-0 episode-0 entry`() {
        iframe(301, 5001)
        routes["$api/contents/5001"] = russianAndEnglish
        // The episodes list is a bare JSON array here. The getEpisode test wraps it in "data" or
        // "items", and the last test wraps it in "episodes".
        routes["$api/episodes?content-id=5001"] = """[
            {"season": {"order": 1}, "order": 1, "episodeVariants": [{"id": "s", "title": "Русский", "url": "${url("/s.mp4")}"}]},
            {"season": {"order": 0}, "order": 0, "episodeVariants": [
                {"id": "m", "title": "Русский", "filepath": "${url("/m/master.m3u8")}"},
                {"id": "p", "title": "Дубляж", "filepath": "${url("/p/parsed.json")}"},
                {"id": "q", "title": "Дубляж", "filepath": "${url("/q/parsed.json")}"},
                {"id": "e", "title": "English", "filepath": "${url("/e/master.m3u8")}"}]}]"""
        routes["/m/master.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720\n720/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2,RESOLUTION=1920x1080\n1080/index.m3u8\n"
        routes["/p/parsed.json"] = """{"sources": [{"link": "${url("/p/master.m3u8")}", "links": [
            {"quality": "480", "src": "${url("/p/480.mp4")}"}, {"quality": "1080p", "src": "${url("/p/1080.mp4")}"}]}]}"""

        // A blank "link" falls back to the parsed.json URL.
        routes["/q/parsed.json"] = """{"sources": [{"link": "", "links": [{"quality": "720", "src": "${url("/q/720.mp4")}"}]}]}"""

        val sources = runBlocking { TazaromikazNativeParser.getMovie(301) }

        // The season 1 episode 1 entry's "s" is not taken, and the English "e" is rejected. The
        // kept voices follow the order of the variants.
        assertEquals(listOf("m", "p", "q"), sources.map { it.voiceId })
        // The season 0, episode 0 entry is reported as episode 1.
        assertTrue(sources.all { it.episode == 1 && it.contentId == 5001 })
        // The heights come from RESOLUTION and are ordered highest first, although 720 is listed
        // first. The relative "720/index.m3u8" is resolved against /m/master.m3u8 and gives
        // /m/720/index.m3u8.
        assertEquals(listOf(1080, 720), sources[0].qualities)
        assertEquals(
            mapOf("1080p" to url("/m/1080/index.m3u8"), "720p" to url("/m/720/index.m3u8")),
            sources[0].qualityUrls,
        )
        assertEquals(url("/p/master.m3u8"), sources[1].hlsUrl)
        // The qualities "480" and "1080p" both become keys with a "p", and the heights come out as
        // 1080 and 480.
        assertEquals(mapOf("1080p" to url("/p/1080.mp4"), "480p" to url("/p/480.mp4")), sources[1].qualityUrls)
        assertEquals(listOf(1080, 480), sources[1].qualities)
        assertEquals(url("/q/parsed.json"), sources[2].hlsUrl)
    }

    @Test
    fun `getEpisode takes only the asked season and episode, under data or items`() {
        // Builds four episodes, seasons 1–2 by episodes 1–2. Each has one variant with id "s-e"
        // and the link "/se.mp4", so season 2 episode 1 gets id "2-1" and link "/21.mp4".
        val episodes = (1..2).flatMap { s -> (1..2).map { e -> s to e } }.joinToString(",") { (s, e) ->
            """{"season": {"order": $s}, "order": $e, "episodeVariants": [{"id": "$s-$e", "title": "Русский", "url": "${url("/$s$e.mp4")}"}]}"""
        }
        // The kp doubles as the content id. The routes of both iterations stay in the map, but
        // their keys differ by kp.
        for ((kp, key) in listOf(302 to "data", 303 to "items")) {
            iframe(kp, kp)
            routes["$api/contents/$kp"] = russianAndEnglish
            routes["$api/episodes?content-id=$kp"] = """{"$key": [$episodes]}"""

            val sources = runBlocking { TazaromikazNativeParser.getEpisode(kp, 2, 1) }

            assertEquals(listOf("2-1"), sources.map { it.voiceId }, key)
            assertEquals(url("/21.mp4"), sources.single().hlsUrl)
            // Here episode is the asked episode, 1.
            assertEquals(1, sources.single().episode)
        }
    }

    @Test
    fun `API calls carry the token and the iframe's session context`() {
        iframe(301, 5001)
        routes["$api/contents/5001"] = russianAndEnglish
        routes["$api/episodes?content-id=5001"] = "[]"

        runBlocking { TazaromikazNativeParser.getMovie(301) }

        val apiCalls = requests().filter { it.path.orEmpty().startsWith(api) }
        // Only contents and episodes are API calls; the iframe request lies outside the api
        // prefix. The empty episode list leads to no media requests.
        assertEquals(2, apiCalls.size)
        for (call in apiCalls) {
            assertEquals("YOUR_DLE_API_TOKEN", call.getHeader("DLE-API-TOKEN"))
            assertEquals("ctx-5001", call.getHeader("X-Session-Context"))
        }
    }

    @Test
    fun `nothing is found without a kp, a content id or a Russian track`() {
        assertTrue(runBlocking { TazaromikazNativeParser.getMovie(0) }.isEmpty())
        // Kp 0 ends the lookup before any request is sent.
        assertEquals(0, server.requestCount)

        // 404 for an unknown kp.
        assertTrue(runBlocking { TazaromikazNativeParser.getMovie(399) }.isEmpty())

        // A page without window.MOVIE_ID gives no content id.
        routes["/balancer-api/iframe?kp=302"] = "<html>no id here</html>"
        assertTrue(runBlocking { TazaromikazNativeParser.getMovie(302) }.isEmpty())

        iframe(303, 5003)
        routes["$api/contents/5003"] = """{"audios": [{"code": "eng", "name": "English"}]}"""
        routes["$api/episodes?content-id=5003"] = "[]"
        assertTrue(runBlocking { TazaromikazNativeParser.getMovie(303) }.isEmpty())
        // requests() drains every request of this test. No episodes request is recorded, so a
        // content without a "rus" track stops the lookup before episodes are fetched.
        assertTrue(requests().none { it.path.orEmpty().contains("/episodes") })
    }

    @Test
    fun `a failed master playlist keeps the link, and a repeated voice is kept once`() {
        iframe(301, 5001)
        routes["$api/contents/5001"] = russianAndEnglish
        // No route is stored for /gone/master.m3u8, so fetching it gets a 404.
        val master = url("/gone/master.m3u8")
        val variant = """{"id": "m", "title": "Русский", "filepath": "$master"}"""
        // The same variant, with the same id and link, is listed twice in one episode.
        routes["$api/episodes?content-id=5001"] =
            """{"episodes": [{"season": {"order": 0}, "order": 0, "episodeVariants": [$variant, $variant]}]}"""

        val sources = runBlocking { TazaromikazNativeParser.getMovie(301) }

        assertEquals(1, sources.size)
        assertEquals(master, sources.single().hlsUrl)
        assertTrue(sources.single().qualityUrls.isEmpty() && sources.single().qualities.isEmpty())
    }
}
