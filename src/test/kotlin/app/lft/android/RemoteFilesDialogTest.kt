/*
 * Drives RemoteFilesDialog under Robolectric against a real paired peer. It finds views by their
 * text in the latest dialog and polls the main looper while the dialog's background work talks to
 * the peer. The single test runs in order: fetch with nothing ticked, navigation, an error with
 * tap-to-retry, going up, ticking, choosing the destination and fetching.
 */
package app.lft.android

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.lft.core.TestNode
import app.lft.core.connect
import app.lft.core.file
import app.lft.core.pair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteFilesDialogTest {
    /**
     * Walks depth-first: the view itself first, then each child subtree in child order.
     */
    private fun all(v: View): Sequence<View> =
        sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { all(v.getChildAt(it)) } else emptySequence()

    private fun root() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Throws when no TextView shows exactly s, which fails the test.
     */
    private fun text(s: String) = all(root()).filterIsInstance<TextView>().first { it.text.toString() == s }
    private fun hasText(s: String) = all(root()).filterIsInstance<TextView>().any { it.text.toString() == s }

    /** Idles the main looper until [cond] holds, while the dialog's threads talk to the peer. */
    private fun ui(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Idling runs whatever the background threads posted to the main thread; a condition
            // of true just does this once.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timeout waiting for $what")
            Thread.sleep(50)
        }
    }

    /** The list's rows as the adapter makes them, by the name they show. */
    private fun row(name: String): View {
        // single fails unless the dialog holds exactly one ListView, and first throws if no row
        // shows name.
        val list = all(root()).filterIsInstance<ListView>().single()
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { r -> all(r).filterIsInstance<TextView>().any { it.text.toString() == name } }
    }
    /**
     * Turns row's exceptions into false so it can be polled.
     */
    private fun rowShown(name: String) = runCatching { row(name) }.isSuccess
    /**
     * Clicks the row's "☐" box, which ticks a folder without opening it.
     */
    private fun tick(name: String) = all(row(name)).filterIsInstance<TextView>().first { it.text == "☐" }.performClick()

    @Test
    fun browseTickChooseAndFetch() {
        TestNode("Phone").use { phone -> TestNode("PC").use { pc ->
            connect(phone, pc); pair(phone, pc)
            val share = File(pc.base, "share")
            file(share, "a.txt", "A"); file(share, "b.txt", "B"); file(share, "dir/c.txt", "C")
            File(share, "gone").mkdirs()
            val act = Robolectric.buildActivity(Activity::class.java).setup().get()
            val theme = PickerTheme(Color.WHITE, Color.BLACK, Color.GRAY, Color.BLUE, Color.GREEN, Color.RED)
            val chosen = File(phone.base, "Unduhan")
            var asked: File? = null
            // The picker callback records the start folder it is given and answers at once with
            // chosen.
            RemoteFilesDialog(act, theme, phone.node, pc.id, "PC", File(phone.base, "default"),
                { start, done -> asked = start; done(chosen) }).show()

            // At the top level the peer's base directory appears as a drive row named by its
            // canonical path.
            ui("drive list") { rowShown(pc.base.canonicalPath) }
            text("Ambil").performClick()
            // Gives any request the click might have started time to appear before the checks.
            Thread.sleep(1_000)
            ui("nothing happens") { true }
            assertFalse(all(root()).filterIsInstance<TextView>().any { it.visibility == View.VISIBLE && it.text.startsWith("Mengambil") })
            assertTrue(phone.node.jobs().isEmpty())

            row(pc.base.canonicalPath).performClick()
            ui("drive opened") { rowShown("share") }
            row("share").performClick()
            ui("folder opened") { rowShown("a.txt") && rowShown("dir") }
            // Deleting the folder after it was listed makes opening it fail with the retry
            // message.
            File(share, "gone").delete()
            row("gone").performClick()
            ui("error shown") { all(root()).filterIsInstance<TextView>().any { it.text.endsWith("Ketuk di sini untuk mencoba lagi.") } }
            // The folder is recreated before the retry tap, so the retry succeeds and shows the
            // folder's path.
            File(share, "gone").mkdirs()
            all(root()).filterIsInstance<TextView>().first { it.text.endsWith("mencoba lagi.") }.performClick()
            ui("retried") { hasText(File(share, "gone").canonicalPath) }
            text("‹ Naik").performClick()
            ui("back in share") { rowShown("a.txt") }

            // Clicking a file row ticks it, whereas folder rows open; a.txt plus dir make the 2 in
            // the button.
            row("a.txt").performClick()
            ui("ticked") { true }
            tick("dir")
            ui("button counts") { hasText("Ambil 2 item") }
            text("Ubah…").performClick()
            // The picker starts from the dialog's default destination.
            assertEquals(File(phone.base, "default"), asked)
            ui("destination shown") { hasText(chosen.path) }
            text("Ambil 2 item").performClick()
            ui("fetch started") { hasText("Mengambil 2 item dari PC ke ${chosen.path}. " +
                "Folder besar perlu waktu disiapkan dulu; kemajuan ada di daftar transfer.") }
            ui("files arrive") { File(chosen, "a.txt").isFile && File(chosen, "dir/c.txt").isFile }
            assertEquals("C", File(chosen, "dir/c.txt").readText())
            // b.txt was never ticked, so it must not arrive, while dir arrived with its structure.
            assertFalse(File(chosen, "b.txt").exists())
        } }
    }
}
