/*
 * Runs downloadInstaller against a JDK HttpServer on a free loopback port that serves four bodies:
 * a 5 MiB file starting with MZ, one exactly a byte shorter, a full-size body without MZ, and a
 * response that announces more bytes than it writes. The tests check the saved file's name, size,
 * header and final progress value, and that each of the other three raises IOException.
 */
package com.meldenor.pc.ui

import com.sun.net.httpserver.HttpServer

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

import kotlinx.coroutines.runBlocking

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DownloadInstallerTest {
    /**
     * 5 MiB is the smallest size the tests expect to be accepted: /small.exe falls exactly one
     * byte under it.
     */
    private val floor = 5 * 1024 * 1024
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        serve("/setup.exe", installer(floor))
        serve("/small.exe", installer(floor - 1))
        serve("/page.html", ByteArray(floor) { 'x'.code.toByte() })
        // announces more bytes than it sends
        createContext("/cut.exe") { ex ->
            ex.sendResponseHeaders(200, floor + 1024L)
            // Half the size is written, then the exchange closes short of the announced length;
            // runCatching keeps an I/O error on the server's side from escaping the handler.
            runCatching { ex.responseBody.write(installer(floor / 2)); ex.responseBody.flush() }
            ex.close()
        }
        start()
    }

    private fun installer(size: Int) = ByteArray(size).also { it[0] = 'M'.code.toByte(); it[1] = 'Z'.code.toByte() }

    private fun HttpServer.serve(path: String, body: ByteArray) = createContext(path) { ex ->
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun url(path: String) = "http://${server.address.hostString}:${server.address.port}$path"

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `a whole installer lands in the update folder with progress to the end`() = runBlocking {
        var last = 0f
        val f = downloadInstaller(url("/setup.exe"), "1.0.9") { last = it }
        assertEquals("KOVI-Setup-1.0.9.exe", f.name)
        assertEquals(floor.toLong(), f.length())
        assertContentEquals(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte()), f.readBytes().copyOf(2))
        assertEquals(1f, last)
    }

    @Test
    fun `a small file, a non-installer and a cut download are refused`() = runBlocking {
        for (path in listOf("/small.exe", "/page.html")) {
            val e = assertFailsWith<IOException>(path) { downloadInstaller(url(path), "1.0.9") {} }
            assertEquals("not an installer", e.message)
        }
        // the body ends before its announced length
        assertFailsWith<IOException> { downloadInstaller(url("/cut.exe"), "1.0.9") {} }
        Unit
    }
}
