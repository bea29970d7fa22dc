/*
 * Checks TazaromikazNativeParser.buildVoiceSource one variant at a time, always with content id 7,
 * season 1 and episode 2, and by default with audio metadata that reports Russian audio, one
 * Russian author and one non-Russian track name. Each case parses a literal JSON string into a
 * JsonObject and expects either a whole VoiceSource or null when the variant is rejected.
 */
package com.lormeno.tv

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BuildVoiceSourceTest {
    /**
     * The author and track names are lower-case, while the titles in the cases are capitalised, so
     * the matches in these cases ignore case.
     */
    private val russian = TazaromikazNativeParser.RussianAudioMeta(
        hasRussian = true,
        russianAuthors = setOf("студия рассвет"),
        nonRussianNames = setOf("français"),
    )

    private fun variant(json: String): JsonObject = JsonParser.parseString(json).asJsonObject

    private fun build(json: String, meta: TazaromikazNativeParser.RussianAudioMeta = russian) =
        TazaromikazNativeParser.buildVoiceSource(7, 1, 2, variant(json), meta, null)

    @Test
    fun `a Russian variant becomes a VoiceSource`() {
        // The JSON has no fields for the DASH and MP4 links, qualities or subtitles, so they come
        // out as null or empty; episode 2 and content id 7 come from the arguments, not from the
        // JSON.
        val source = build("""{"id": "v1", "title": "Студия Рассвет", "filepath": "http://127.0.0.1/v1.mp4", "dubbingStudioId": 11, "episodeId": "e2"}""")
        assertEquals(
            VoiceSource(
                "tazaromikaz", "v1", "Студия Рассвет", "http://127.0.0.1/v1.mp4", null, null,
                emptyList(), emptyMap(), emptyList(), 11, "e2", 2, 7,
            ),
            source,
        )
    }

    @Test
    fun `the link is the first non-blank of filepath, file, url, src, link, stream`() {
        // The blank filepath and the empty file are skipped, and link wins over stream although
        // stream comes first in the JSON, so the key order of the JSON plays no part.
        val source = build("""{"title": "Дубляж", "filepath": " ", "file": "", "stream": "http://127.0.0.1/s", "link": "http://127.0.0.1/l"}""")
        assertEquals("http://127.0.0.1/l", source?.hlsUrl)
        // The name key is not one of the link keys, so this variant has no link and gives null.
        assertNull(build("""{"title": "Дубляж", "filepath": "", "name": "http://127.0.0.1/n"}"""))
    }

    @Test
    fun `a blank title becomes Оригинал`() {
        assertEquals("Оригинал", build("""{"title": "  ", "url": "http://127.0.0.1/o"}""")?.title)
    }

    @Test
    fun `non-Russian variants are rejected`() {
        val link = "\"url\": \"http://127.0.0.1/x\""
        // No "rus" audio in the content rejects even a Russian title.
        assertNull(build("""{"title": "Студия Рассвет", $link}""", TazaromikazNativeParser.RussianAudioMeta()))
        // Equal to, containing, or contained in a non-Russian track's name.
        for (title in listOf("Français", "Français dub", "franç")) {
            // The title is passed as the assertion message, so a failure shows which title got
            // through.
            assertNull(build("""{"title": "$title", $link}"""), title)
        }
        // An entry of the obvious-non-Russian list anywhere in the title.
        assertNull(build("""{"title": "Uzbek voice", $link}"""))
        // A title that matches no non-Russian name is kept when the metadata reports Russian
        // audio.
        assertNotNull(build("""{"title": "Дубляж", $link}"""))
    }

    @Test
    fun `without an id the id is built from content, season, episode and the title's hash`() {
        val first = build("""{"title": "Дубляж", "url": "http://127.0.0.1/a"}""")
        val second = build("""{"title": "Дубляж", "url": "http://127.0.0.1/b"}""")
        // The fallback id is "7_1_2_" plus the title's String.hashCode. The link is not part of
        // it, so two variants with the same title and different links get equal ids.
        assertEquals("7_1_2_${"Дубляж".hashCode()}", first?.voiceId)
        assertEquals(first?.voiceId, second?.voiceId)
    }
}
