// Part of the replacement of the streaming service's API server (see ApiServer.kt): the
// catalogue, read from the one data file stubs/catalog.json, and its search.
package com.meldenor.stub

import com.meldenor.app.data.api.dto.CastDto
import com.meldenor.app.data.api.dto.HomeItemDto
import com.meldenor.app.data.api.dto.NotificationDto
import com.meldenor.app.data.api.dto.SceneSegmentDto
import com.meldenor.app.data.api.dto.SearchResponse
import com.meldenor.app.data.api.dto.SearchResultDto
import com.meldenor.app.data.api.dto.SearchUnderstoodDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The data file: app release, demo accounts, people, titles, home rows, categories, reviews. */
@Serializable
class CatalogFile(
    val app: AppRelease,
    val plans: Map<String, String> = emptyMap(),
    val accounts: List<SeedAccount> = emptyList(),
    val people: List<Person> = emptyList(),
    val titles: List<Title> = emptyList(),
    val rows: List<RowDef> = emptyList(),
    val categories: List<CategoryDef> = emptyList(),
    val reviews: List<SeedReview> = emptyList(),
    val notifications: List<NotificationDto> = emptyList(),
)

/** The newest release and the oldest one still served (version code 1004 is "1.0.4"). */
@Serializable
class AppRelease(
    @SerialName("latest_version_code") val latestVersionCode: Int,
    @SerialName("min_version_code") val minVersionCode: Int,
    val notes: String? = null,
)

@Serializable
class SeedAccount(
    val email: String,
    val password: String,
    val name: String,
)

/** An account's subscription; [expiresAt] is an ISO date (yyyy-mm-dd) after which it has ended. */
@Serializable
data class Subscription(
    val active: Boolean = false,
    val plan: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)

@Serializable
class Person(val name: String, @SerialName("name_en") val nameEn: String)

@Serializable
class Title(
    val id: Int,
    @SerialName("content_type") val contentType: String = "tv",
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_en") val titleEn: String,
    @SerialName("title_ko") val titleKo: String? = null,
    val description: String? = null,
    val tagline: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    @SerialName("age_rating") val ageRating: String? = null,
    val quality: String? = null,
    val genres: List<String> = emptyList(),
    @SerialName("genres_en") val genresEn: List<String> = emptyList(),
    val cast: List<CastDto> = emptyList(),
    @SerialName("is_featured") val isFeatured: Boolean = false,
    val seasons: List<SeasonDef> = emptyList(),
) {
    val episodes: List<EpisodeDef> get() = seasons.flatMap { it.episodes }

    fun item(badge: String? = null, rank: Int? = null) = HomeItemDto(
        id = id, titleAr = titleAr, titleEn = titleEn, description = description, badge = badge, rank = rank,
    )

    fun result() = SearchResultDto(id, titleAr, null, if (contentType == "movie") "movie" else "tv", year, rating)
}

@Serializable
class SeasonDef(
    val id: Int,
    @SerialName("season_number") val seasonNumber: Int,
    val title: String? = null,
    val episodes: List<EpisodeDef> = emptyList(),
)

@Serializable
class EpisodeDef(
    val id: Int,
    @SerialName("episode_number") val episodeNumber: Int,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_en") val titleEn: String? = null,
    val description: String? = null,
    @SerialName("duration_minutes") val durationMinutes: Int? = null,
    @SerialName("air_date") val airDate: String? = null,
    val scenes: List<SceneSegmentDto> = emptyList(),
)

/** A home row: [kind] "continue" is filled from the account's history, the others list [items]. */
@Serializable
class RowDef(
    val id: Int,
    val kind: String = "standard",
    val title: String,
    @SerialName("title_en") val titleEn: String = "",
    val items: List<RowItem> = emptyList(),
)

@Serializable
class RowItem(val id: Int, val badge: String? = null, val rank: Int? = null)

/** A category lists every title of one genre (Arabic genre name, as in the titles). */
@Serializable
class CategoryDef(val key: String, val title: String, val genre: String)

@Serializable
class SeedReview(
    @SerialName("series_id") val seriesId: Int,
    val rating: Int,
    val text: String,
)

/** Lookups and search over the loaded [file]. */
class Catalog(val file: CatalogFile) {
    val titles: Map<Int, Title> = file.titles.associateBy { it.id }
    private val seasonOwner = file.titles.flatMap { t -> t.seasons.map { it.id to t } }.toMap()
    private val episodeOwner = file.titles.flatMap { t -> t.seasons.flatMap { s -> s.episodes.map { it.id to (t to s) } } }.toMap()

    fun season(id: Int): Pair<Title, SeasonDef>? = seasonOwner[id]?.let { t -> t to t.seasons.first { it.id == id } }
    fun episode(id: Int): Triple<Title, SeasonDef, EpisodeDef>? =
        episodeOwner[id]?.let { (t, s) -> Triple(t, s, s.episodes.first { it.id == id }) }

    fun topRated(): List<Title> = file.titles.sortedByDescending { it.rating ?: 0.0 }

    fun person(name: String): Person? {
        val n = normalize(name)
        return file.people.firstOrNull { normalize(it.name) == n || normalize(it.nameEn) == n }
    }

    fun worksOf(p: Person): List<Title> = file.titles.filter { t -> t.cast.any { it.name == p.name || it.name == p.nameEn } }

    /** Titles sharing a genre with [t], most shared genres first, then by rating. */
    fun similar(t: Title): List<Title> = file.titles.filter { it.id != t.id }
        .map { it to it.genres.count(t.genres::contains) }.filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<Title, Int>> { it.second }.thenByDescending { it.first.rating ?: 0.0 })
        .map { it.first }

    /**
     * Reads a year, a type word, a genre and an actor out of [q], and matches what is left against
     * the titles (Arabic letters normalised). Nothing exact: the titles one typo away, with the
     * nearest title as the suggestion, else the other filters alone, else none; both
     * answer relaxed. A blank query lists the top rated (the client's browse mode).
     */
    fun search(q: String): SearchResponse {
        if (q.isBlank()) return SearchResponse(topRated().map { it.result() })
        var rest = " " + normalize(q) + " "
        val year = Regex("""\b(19|20)\d\d\b""").find(rest)?.value?.toInt()
        if (year != null) rest = rest.replace(year.toString(), " ")
        var type: String? = null
        for ((word, t) in TYPE_WORDS) if (rest.contains(" $word ")) { type = t; rest = rest.replace(" $word ", " ") }
        val genre = (file.titles.flatMap { it.genres.zip(it.genresEn.ifEmpty { it.genres }) }).distinct()
            .firstOrNull { (ar, en) -> rest.contains(" ${normalize(ar)} ") || rest.contains(" ${normalize(en)} ") }
        genre?.let { (ar, en) -> rest = rest.replace(" ${normalize(ar)} ", " ").replace(" ${normalize(en)} ", " ") }
        val actor = file.people.firstOrNull { p ->
            listOf(p.name, p.nameEn).any { rest.contains(" ${normalize(it)} ") }
        }
        actor?.let { p -> listOf(p.name, p.nameEn).forEach { rest = rest.replace(" ${normalize(it)} ", " ") } }
        val text = rest.trim().replace(Regex("\\s+"), " ")
        val understood = SearchUnderstoodDto(text.ifEmpty { null }, actor?.name, genre?.first, year, type)

        fun filtered(titles: List<Title>) = titles.filter { t ->
            (year == null || t.year == year) && (type == null || t.result().type == type) &&
                (genre == null || genre.first in t.genres) && (actor == null || t in worksOf(actor))
        }
        val byRating = topRated()
        val exact = filtered(byRating).filter { t -> text.isEmpty() || names(t).any { it.contains(text) } }
        if (exact.isNotEmpty()) return SearchResponse(exact.distinctBy { it.id }.map { it.result() }, understood)

        // One typo per word (two in long words) between the query's words and a title's words.
        val distances = if (text.isEmpty()) emptyList() else filtered(byRating)
            .map { t -> t to names(t).minOf { name -> wordDistance(text, name) } }.sortedBy { it.second }
        val near = distances
            .filter { it.second <= text.split(' ').size * 2 && it.second <= (text.length / 3).coerceAtLeast(1) }
            .map { it.first }
        // Nothing near: the titles that the recognised filters alone match, if the query had any.
        val anyFilter = year != null || type != null || genre != null || actor != null
        val relaxed = near.ifEmpty { if (anyFilter) filtered(byRating) else emptyList() }
        val arabic = q.any { it in '\u0600'..'\u06FF' }
        // With no result at all, a title up to half the query's length away is still offered.
        val closest = near.firstOrNull() ?: distances.firstOrNull { it.second <= text.length / 2 }?.first
        val suggestion = closest?.let { if (arabic) it.titleAr else it.titleEn }
        if (relaxed.isEmpty()) return SearchResponse(emptyList(), understood, suggestion)
        return SearchResponse(relaxed.distinctBy { it.id }.map { it.result() }, understood, suggestion, relaxed = true)
    }

    private fun names(t: Title) = listOfNotNull(t.titleAr, t.titleEn, t.titleKo).map(::normalize)

    /** Sum over the query's words of the edit distance to the closest word of [name]. */
    private fun wordDistance(query: String, name: String): Int {
        val words = name.split(' ')
        return query.split(' ').sumOf { w -> words.minOf { levenshtein(w, it) } }
    }

    companion object {
        private val TYPE_WORDS = listOf(
            "افلام" to "movie", "فيلم" to "movie", "movies" to "movie", "movie" to "movie", "film" to "movie",
            "مسلسلات" to "tv", "مسلسل" to "tv", "series" to "tv", "tv" to "tv",
        )

        /**
         * Lower case, Arabic-Indic digits as ASCII, diacritics and tatweel dropped, alef forms as
         * a bare alef, ta marbuta as ha, alef maksura as ya, hamza on waw/ya as the bare letter.
         */
        fun normalize(s: String): String = buildString {
            for (c in s.lowercase()) when (c) {
                in '\u064B'..'\u0652', '\u0640', '\u0670' -> {}
                'أ', 'إ', 'آ', 'ٱ' -> append('ا')
                'ة' -> append('ه')
                'ى', 'ئ' -> append('ي')
                'ؤ' -> append('و')
                in '٠'..'٩' -> append('0' + (c - '٠'))
                else -> append(if (c.isLetterOrDigit()) c else ' ')
            }
        }.trim().replace(Regex("\\s+"), " ")

        fun levenshtein(a: String, b: String): Int {
            var prev = IntArray(b.length + 1) { it }
            for (i in a.indices) {
                val cur = IntArray(b.length + 1).also { it[0] = i + 1 }
                for (j in b.indices) cur[j + 1] = minOf(prev[j + 1] + 1, cur[j] + 1, prev[j] + if (a[i] == b[j]) 0 else 1)
                prev = cur
            }
            return prev[b.length]
        }
    }
}
