/*
 * Runs game-file verification end to end. Before each test the launcher is started and the served
 * files folder is refilled with four files. verify() starts a quick or full run and waits for the
 * shared download state to reach Completed or Error. Tests compare local copies with served ones,
 * read the stored hash rows and count the file requests the server saw.
 */
package com.ixvitec.online.download

import com.ixvitec.online.LauncherTestBase
import com.ixvitec.online.download.database.GameFilesDatabase
import com.ixvitec.online.robohost.LauncherHost
import com.ixvitec.online.stub.LauncherStubServer
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Game files through DownloadService and the managers, against the stand-in CDN. */
class DownloadServiceTest : LauncherTestBase() {

    private val cdn get() = LauncherHost.gameFilesDir
    private val local get() = app.getExternalFilesDir(null)!!
    /**
     * Seeded, so the pack has the same 8208 bytes (16 + 8 × 1024) on every run.
     */
    private val vrpk = Random(7).nextBytes(16 + 8 * 1024)

    @Before
    fun serveAFewFiles() {
        LauncherHost.startLauncher()
        cdn.deleteRecursively()
        cdn.mkdirs()
        write(cdn, "data/text.txt", "crc32 file".toByteArray())
        write(cdn, "lib/libgame.so", "sha256 file".toByteArray())
        write(cdn, "pack/world.vrpk", vrpk)
        // A zero-byte file checks that empty files are downloaded and recorded too.
        write(cdn, "data/empty.dat", ByteArray(0))
    }

    private fun write(root: File, path: String, bytes: ByteArray) =
        File(root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun verify(full: Boolean = false): DownloadServiceState {
        // Requests are cleared first, so downloads() sees only this run's requests.
        server.requests.clear()
        if (full) GameFilesUtils.startFullVerification(app) else GameFilesUtils.startVerification(app)
        LauncherHost.waitUntil(30_000) {
            DownloadStateManager.downloadState.value.let { it is DownloadServiceState.Completed || it is DownloadServiceState.Error }
        }
        return DownloadStateManager.downloadState.value
    }

    /**
     * Counts file downloads only: requests under files_v2, excluding the .vchunks index requests.
     */
    private fun downloads() = server.requests.filter { "/files_v2/" in it && ".vchunks" !in it }

    @Test
    fun quickVerificationDownloadsEveryFileAndRecordsIt() {
        assertTrue(verify() is DownloadServiceState.Completed)
        for (path in listOf("data/text.txt", "lib/libgame.so", "pack/world.vrpk", "data/empty.dat")) {
            assertArrayEquals(path, File(cdn, path).readBytes(), File(local, path).readBytes())
        }
        assertTrue(File(local, "pack/world.vrpk.vchunks").isFile)
        val rows = runBlocking { GameFilesDatabase.getDatabase(app).fileHashDao().getAllHashes() }.associateBy { it.filePath }
        // The text file's row holds the CRC32 of its content, and the library's row records sha256
        // as its algorithm.
        assertEquals(LauncherStubServer.crc32("crc32 file".toByteArray()), rows["data/text.txt"]!!.hash)
        assertEquals("sha256", rows["lib/libgame.so"]!!.hashAlgorithm)
    }

    @Test
    fun onlyChangedFilesAreFetchedAgainAndUnlistedOnesDeleted() {
        verify()
        write(cdn, "data/text.txt", "changed crc32 file".toByteArray())
        val stray = write(local, "data/stray.txt", "not in the list".toByteArray())
        verify()
        // Only the changed file is requested again, and a local file absent from the served list
        // is deleted.
        assertEquals(listOf("GET /cdn/files_v2/data/text.txt"), downloads())
        assertEquals("changed crc32 file", File(local, "data/text.txt").readText())
        assertFalse(stray.exists())
    }

    @Test
    fun changedVrpkIsRebuiltFetchingOnlyTheMissingRanges() {
        verify()
        // One byte at offset 16 + 3 × 1024 + 5 = 3093 is changed, so only part of the pack
        // differs.
        val changed = vrpk.copyOf().also { it[16 + 3 * 1024 + 5] = (it[16 + 3 * 1024 + 5] + 1).toByte() }
        write(cdn, "pack/world.vrpk", changed)
        verify()
        assertArrayEquals(changed, File(local, "pack/world.vrpk").readBytes())
        // The rebuild makes exactly two requests for the pack file.
        assertEquals(List(2) { "GET /cdn/files_v2/pack/world.vrpk" }, downloads())
    }

    @Test
    fun fullVerificationRehashesCrc32Files() {
        verify()
        val file = File(local, "data/text.txt")
        val modified = file.lastModified()
        file.writeText("corrupt!!!")
        // Restoring the modification time hides the corruption from the quick run, which leaves
        // the file as it is; only the full run rehashes it and fetches it back.
        file.setLastModified(modified)
        verify()
        assertEquals("corrupt!!!", file.readText())
        verify(full = true)
        assertEquals("crc32 file", file.readText())
    }

    @Test
    fun cancelStopsTheRun() {
        // A 4 MiB file keeps the run busy long enough to cancel it while it is Downloading.
        write(cdn, "data/big.bin", Random(1).nextBytes(4 * 1024 * 1024))
        GameFilesUtils.startVerification(app)
        LauncherHost.waitUntil { DownloadStateManager.downloadState.value is DownloadServiceState.Downloading }
        GameFilesUtils.cancelVerification(app)
        LauncherHost.waitUntil { DownloadStateManager.downloadState.value is DownloadServiceState.Cancelled }
    }

    @Test
    fun newerBrowserBuildIsInstalled() {
        server.cefBuildTime = 5
        server.cefBuild = LauncherStubServer.zip(mapOf("index.html" to "<p>new build</p>"))
        try {
            // The config is reloaded so that the raised build time is seen before verifying.
            configReload()
            verify()
            val archive = CefArchiveStorage.archiveFile(app)
            assertEquals(File(app.filesDir, "ixvitec_ui"), archive)
            assertEquals("<p>new build</p>", java.util.zip.ZipFile(archive).use { zip -> zip.getInputStream(zip.getEntry("index.html")).reader().readText() })
        } finally {
            server.cefBuildTime = 1
        }
    }

    private fun configReload() {
        // configData is cleared by reflection so that loadConfig fetches the config again rather
        // than keeping the loaded one.
        val field = com.ixvitec.online.core.config.AppConfig::class.java.getDeclaredField("configData")
        field.isAccessible = true
        field.set(com.ixvitec.online.core.config.AppConfig, null)
        runBlocking { com.ixvitec.online.core.config.AppConfig.loadConfig() }
    }
}
