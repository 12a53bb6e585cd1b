package com.meldenor.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.models.PosterRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image as SkiaImage

/**
 * A poster: the image at [remoteUrl] (relative to the API server when not absolute), cropped to
 * the size and rounded by [cornerRadius]. While it loads, or when there is none or it fails, a
 * [ProceduralPoster] made from [posterId] and [titleAr]. A [hot] poster stays decoded in memory
 * for the next time it is shown.
 */
@Composable
fun PosterImage(
    posterId: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 6.dp,
    hot: Boolean = true,
    remoteUrl: String? = null,
    titleAr: String? = null,
) {
    // The initial value is read from the cache synchronously, so a cached poster shows on the
    // first frame with no placeholder. Keyed on remoteUrl, so a new URL restarts the load. A blank
    // URL or a failed load leaves null, and the placeholder stays until the URL changes.
    val image by produceState(remember(remoteUrl) { remoteUrl?.let(PosterLoader::cached) }, remoteUrl) {
        value = remoteUrl?.takeIf { it.isNotBlank() }?.let { PosterLoader.cached(it) ?: PosterLoader.load(it, hot) }
    }
    // Copied to a local so the null check smart-casts. A delegated property cannot be smart-cast.
    val bitmap = image
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = titleAr,
            modifier = modifier.clip(RoundedCornerShape(cornerRadius)),
            contentScale = ContentScale.Crop,
        )
    } else {
        ProceduralPoster(remember(posterId, titleAr) { placeholderRef(posterId, titleAr) }, modifier, cornerRadius)
    }
}

/** Three dark colours per poster, picked by its id so a title keeps its colours. */
private val PALETTE = listOf(
    listOf(0xFF5B1A22, 0xFF2A0E14, 0xFF0A0A0B),
    listOf(0xFF1B3A5B, 0xFF0E1E2E, 0xFF0A0A0B),
    listOf(0xFF2F4A1F, 0xFF17250F, 0xFF0A0A0B),
    listOf(0xFF4A3A1B, 0xFF251D0E, 0xFF0A0A0B),
    listOf(0xFF3E1F4F, 0xFF1F0F28, 0xFF0A0A0B),
)

/**
 * floorMod keeps the index in range for negative hash codes. For example, -7 with five palettes
 * gives 3, where % would give -2.
 */
private fun placeholderRef(posterId: String, title: String?): PosterRef =
    PosterRef(PALETTE[Math.floorMod(posterId.hashCode(), PALETTE.size)], title.orEmpty(), "")

/** Fetches and decodes posters, keeping the hot ones in a small memory cache. */
private object PosterLoader {
    private val client by lazy { OkHttpClient() }
    // Access order plus removeEldestEntry makes this an LRU cache of at most 200 bitmaps.
    private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 200
    }

    // Reads take the lock too, because a get on an access-ordered map reorders it.
    fun cached(url: String): ImageBitmap? = synchronized(cache) { cache[url] }

    // Any failure returns null: an unresolvable URL, a non-2xx response, or a network or decode
    // error. Only successful decodes are cached, and only when keep is true.
    suspend fun load(url: String, keep: Boolean): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val full = ApiClient.BASE_URL.toHttpUrl().resolve(url) ?: return@runCatching null
            client.newCall(Request.Builder().url(full).build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                SkiaImage.makeFromEncoded(r.body!!.bytes()).toComposeImageBitmap()
            }
        }.getOrNull()?.also { if (keep) synchronized(cache) { cache[url] = it } }
    }
}
