package com.meldenor.pc.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import com.sun.jna.Pointer
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MipmapMode
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Receives libVLC video output through a callback video surface and draws it
 * into a Compose draw scope. The native frame is copied into a Skia Bitmap and
 * exposed as an Image for drawing.
 *
 * The VLC callbacks run on VLC's threads, draw() on Compose's render thread;
 * the bitmap, pixel buffer and current image are guarded by [lock].
 */
class VideoFrames {
    /** Display counter; also serves as the repaint signal (read in draw()). */
    var frameNo by mutableLongStateOf(0L)
        private set

    /** Source width reported by VLC. */
    var width by mutableIntStateOf(0)
        private set

    /** Source height reported by VLC. */
    var height by mutableIntStateOf(0)
        private set

    /**
     * Visible area set via [setVisible]; values of 0 or larger than the image
     * fall back to the full image size.
     */
    @Volatile private var visibleWidth = 0

    @Volatile private var visibleHeight = 0

    /** VLC's sar_num/sar_den as a float; 1f for square pixels. */
    @Volatile private var pixelAspect = 1f

    /**
     * Time spent inside the native display callback in nanoseconds, the
     * longest single call, and the number of calls.
     */
    @Volatile internal var displayNanos = 0L

    @Volatile internal var displayMax = 0L

    @Volatile internal var displayCount = 0L

    /** Sets the visible area and the sample aspect ratio (sarNum/sarDen). */
    fun setVisible(
        width: Int,
        height: Int,
        sarNum: Int,
        sarDen: Int,
    ) {
        visibleWidth = width
        visibleHeight = height
        pixelAspect = if (sarNum > 0 && sarDen > 0) sarNum.toFloat() / sarDen else 1f
    }

    private val lock = Any()
    private var bitmap: Bitmap? = null
    private var pixels: ByteBuffer? = null
    private var current: Image? = null

    val surface =
        CallbackVideoSurface(
            object : BufferFormatCallback {
                override fun getBufferFormat(
                    sourceWidth: Int,
                    sourceHeight: Int,
                ): BufferFormat {
                    synchronized(lock) {
                        val info = ImageInfo.makeN32(sourceWidth, sourceHeight, ColorAlphaType.OPAQUE)
                        val bmp = Bitmap()
                        if (bmp.allocPixels(info)) {
                            // peekPixels gives the bitmap's own native memory, so VLC's RV32
                            // frames land directly in the Skia bitmap; a null pixmap leaves pixels
                            // null and display() drops every frame.
                            val addr = bmp.peekPixels()?.addr ?: 0L
                            // BGRA byte order == Skia N32 on LE == Compose framebuffer
                            // order, so drawing needs no channel swap.
                            pixels =
                                if (addr != 0L) {
                                    // Sized as rowBytes times rows, so any row padding Skia adds
                                    // is included; RV32 rows must use the same stride for lines to
                                    // line up.
                                    Pointer(addr).getByteBuffer(0, bmp.rowBytes.toLong() * sourceHeight)
                                } else {
                                    null
                                }
                            // The old bitmap is closed only after the new one is ready, and pixels
                            // now points into the new one, so display() never writes into freed
                            // memory while holding the lock.
                            bitmap?.close()
                            bitmap = bmp
                        } else {
                            // On a failed allocation the previous bitmap and buffer stay in place,
                            // so frames of the new size are cut to the old buffer's length by
                            // display().
                            bmp.close()
                        }
                    }
                    width = sourceWidth
                    height = sourceHeight
                    return RV32BufferFormat(sourceWidth, sourceHeight)
                }

                override fun allocatedBuffers(buffers: Array<ByteBuffer>) {
                    // Our own bitmap backs the surface; nothing to pool.
                }
            },
            object : RenderCallback {
                override fun display(
                    mediaPlayer: MediaPlayer,
                    nativeBuffers: Array<ByteBuffer>,
                    bufferFormat: BufferFormat,
                ) {
                    val t0 = System.nanoTime()
                    synchronized(lock) {
                        val dst = pixels ?: return
                        val bmp = bitmap ?: return
                        // duplicate() gives an independent position and limit, so the rewind and
                        // limit below leave VLC's own buffer untouched.
                        val src = nativeBuffers[0].duplicate()
                        src.rewind()
                        dst.clear()
                        // Copies the shorter of the two; for a 1920x1080 RV32 frame with 7680-byte
                        // rows both are 8294400 bytes.
                        val n = minOf(src.remaining(), dst.remaining())
                        src.limit(n) // a full put() would throw if the decoder overran
                        dst.put(src)
                        // Skia may cache the pixel contents; without this call the new Image could
                        // show a stale frame.
                        bmp.notifyPixelsChanged()
                        val next = Image.makeFromBitmap(bmp)
                        // The previous image is closed under the lock, so draw(), which also holds
                        // the lock, never draws a closed image.
                        current?.close()
                        current = next
                    }
                    // Written outside the lock on a VLC thread; as Compose state, it schedules a
                    // redraw of any draw() that read it.
                    frameNo++
                    val took = System.nanoTime() - t0
                    // These counters are read-modify-write on volatile fields, so they are exact
                    // only while one thread calls display().
                    displayNanos += took
                    displayCount++
                    if (took > displayMax) displayMax = took
                }
            },
            true,
            VideoSurfaceAdapters.getVideoSurfaceAdapter(),
        )

    /**
     * Draws the current frame, aspect-fit (or fill-scaled + cropped when [fill]).
     */
    fun draw(
        scope: DrawScope,
        fill: Boolean,
    ) {
        // Reading the state makes the draw observe new frames.
        frameNo
        synchronized(lock) {
            val img = current ?: return
            // Visible size if valid, else the full image; width corrected for pixel aspect. It sets
            // only the aspect: VLC scales the whole picture into the (padded) buffer, so the source
            // is the whole image.
            val sw = if (visibleWidth in 1..img.width) visibleWidth else img.width
            val sh = if (visibleHeight in 1..img.height) visibleHeight else img.height
            // Only width is scaled by the aspect: 720x576 with SAR 16:15 gives 768x576.
            val vw = sw * pixelAspect
            val vh = sh.toFloat()
            if (vw <= 0f || vh <= 0f) return
            // Fit takes the smaller axis ratio so the whole frame shows; fill takes the larger and
            // centres it, so the overflow on the other axis is cropped by the canvas edge.
            val scale = if (fill) max(scope.size.width / vw, scope.size.height / vh) else min(scope.size.width / vw, scope.size.height / vh)
            val dstW = (vw * scale).roundToInt()
            val dstH = (vh * scale).roundToInt()
            // A negative offset is expected in fill mode and centres the crop.
            val dstX = ((scope.size.width - dstW) / 2f).roundToInt()
            val dstY = ((scope.size.height - dstH) / 2f).roundToInt()
            // Linear filtering, with mipmaps when the frame is scaled down strongly.
            val sampling =
                FilterMipmap(
                    FilterMode.LINEAR,
                    if (scale < 0.75f) MipmapMode.NEAREST else MipmapMode.NONE,
                )
            scope.drawContext.canvas.nativeCanvas.drawImageRect(
                img,
                org.jetbrains.skia.Rect
                    .makeWH(img.width.toFloat(), img.height.toFloat()),
                org.jetbrains.skia.Rect
                    .makeXYWH(dstX.toFloat(), dstY.toFloat(), dstW.toFloat(), dstH.toFloat()),
                sampling,
                null,
                true,
            )
        }
    }

    val hasFrame: Boolean get() = frameNo > 0

    /** An image made from the current bitmap, for one-off consumers. */
    fun snapshot(): Image? =
        synchronized(lock) {
            bitmap?.let { Image.makeFromBitmap(it) }
        }

    fun clear() {
        synchronized(lock) {
            pixels = null
            current?.close()
            current = null
            bitmap?.close()
            bitmap = null
        }
        // Reset after releasing the lock, so hasFrame turns false and draw() is asked to run
        // again; it then finds no current image and draws nothing.
        frameNo = 0
    }
}
