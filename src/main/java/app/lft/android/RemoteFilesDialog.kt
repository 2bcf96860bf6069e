/*
 * Shows a full-screen dialog for browsing a paired peer's files through node.remote, ticking files
 * and folders, and fetching them into a local destination folder. show builds the views once and
 * wires their listeners. Navigation goes through the local go lambda, which calls browse on a
 * worker thread and posts the page back to the UI thread, where it replaces cur and entries for
 * the adapter. Selections are stored as full remote paths, so they persist while moving between
 * folders. refreshBar rebuilds the labels and the button state from dest, selected and cur
 * whenever they change.
 */
package app.lft.android

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.lft.core.FetchEntry
import app.lft.core.LftNode
import java.io.File
import java.util.UUID

/**
 * "Ambil berkas": jelajah dan pilih berkas atau folder di perangkat pasangan, lalu
 * ambil ke folder tujuan lokal.
 */
class RemoteFilesDialog(
    private val act: Activity,
    private val th: PickerTheme,
    private val node: LftNode,
    private val peerId: UUID,
    private val peerName: String,
    defaultDest: File,
    private val chooseLocalFolder: (start: File, (File) -> Unit) -> Unit,
) {
    /**
     * Local folder that a fetch writes into. Only the chooseLocalFolder callback replaces it, and
     * each fetch reads it once when the fetch starts.
     */
    private var dest = defaultDest
    /**
     * Set from the path the peer returns in each browsed page, not from the path that was
     * requested. A parentOf or child call therefore builds on the peer's form of the path.
     */
    private var cur = ""                                     // "" = akar daftar drive
    /**
     * Replaced as a whole list on each browse result, and emptied when a browse fails. The adapter
     * reads it directly.
     */
    private var entries = emptyList<FetchEntry>()
    /**
     * Holds full paths built with child, so folders visited earlier keep their ticks. The set's
     * insertion order is the order in which paths are sent to fetch.
     */
    private val selected = LinkedHashSet<String>()           // jalur yang dicentang

    /**
     * Converts dp to pixels for the current display density. The result is truncated by toInt, so
     * 1.5 px becomes 1.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), act.resources.displayMetrics).toInt()
    private fun rounded(color: Int, r: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(r).toFloat()
    }
    private fun tv(s: String, sp: Float, color: Int, bold: Boolean = false) = TextView(act).apply {
        text = s; textSize = sp; setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Joins a remote path and an entry name. For example, "" and "C:/" give "C:/", "C:/" and
     * "Users" give "C:/Users", and "C:/Users" and "x" give "C:/Users/x".
     */
    private fun child(parent: String, name: String): String = when {
        parent.isEmpty() -> name
        parent.endsWith("/") -> "$parent$name"
        else -> "$parent/$name"
    }
    /** Naik satu tingkat, tak mundur melewati akar drive. */
    private fun parentOf(p: String): String {
        // A trailing slash is trimmed first, so "C:/" becomes "C:", has no '/', and goes back to
        // the root list. "C:/Users" gives "C:", which gets its slash back as "C:/". "/home" leaves
        // an empty prefix and so also returns the root.
        val t = p.trimEnd('/'); val i = t.lastIndexOf('/')
        if (i < 0) return ""
        val par = t.substring(0, i)
        if (par.isEmpty()) return ""
        return if (par.endsWith(":")) "$par/" else par
    }
    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches GB. For example, 1536
     * gives "1.5 KB", while 500 stays "500 B" without decimals.
     */
    private fun size(b: Long): String {
        val u = arrayOf("B", "KB", "MB", "GB"); var v = b.toDouble(); var i = 0
        while (v >= 1024 && i < u.size - 1) { v /= 1024; i++ }
        return if (i == 0) "$b B" else String.format("%.1f %s", v, u[i])
    }

    fun show() {
        // Uses a no-action-bar theme, and setLayout below makes the window match the screen in
        // both directions.
        val dialog = Dialog(act, android.R.style.Theme_DeviceDefault_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(th.surface)
            setPadding(dp(16), dp(16), dp(16), dp(12))
        }

        // Header
        val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv("Ambil berkas", 20f, th.text, true))
            addView(tv("di $peerName", 12f, th.sub))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(tv("✕", 18f, th.sub).apply {
            gravity = Gravity.CENTER; background = rounded(th.tint(24), 18)
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(dp(36), dp(36)))
        root.addView(head)

        // Bilah jalan
        val path = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, dp(6))
        }
        val drive = tv("Drive", 13f, th.accent, true).apply {
            setPadding(dp(12), dp(8), dp(12), dp(8)); background = rounded(th.tint(26), 16)
        }
        val back = tv("‹ Naik", 13f, th.accent, true).apply {
            setPadding(dp(12), dp(8), dp(12), dp(8)); background = rounded(th.tint(26), 16)
        }
        val where = tv("", 12f, th.sub).apply {
            typeface = Typeface.MONOSPACE; isSingleLine = true
            ellipsize = TextUtils.TruncateAt.START; setPadding(dp(10), 0, 0, 0)
        }
        path.addView(drive)
        path.addView(back, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(6) })
        path.addView(where, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(path)

        // Daftar
        val list = ListView(act).apply {
            // A transparent selector hides the default row highlight, since the rows draw their
            // own state.
            divider = null; selector = ColorDrawable(0)
        }
        val busy = ProgressBar(act).apply { visibility = View.GONE }
        val empty = tv("", 14f, th.sub).apply { gravity = Gravity.CENTER; setPadding(dp(24), dp(16), dp(24), dp(16)); visibility = View.GONE }
        // The list, spinner and empty/error text are stacked in one frame. A height of 0 with
        // weight 1 lets the frame take all space not used by the bars.
        root.addView(FrameLayout(act).apply {
            addView(list, FrameLayout.LayoutParams(-1, -1))
            addView(busy, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
            addView(empty, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }, LinearLayout.LayoutParams(-1, 0, 1f))

        val msg = tv("", 12f, th.ok).apply { visibility = View.GONE; setPadding(0, dp(6), 0, dp(2)) }
        root.addView(msg)

        // Bilah bawah: tujuan + Ambil
        val sheet = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, dp(8)) }
        val destLabel = tv("", 12f, th.sub).apply { typeface = Typeface.MONOSPACE; isSingleLine = true; ellipsize = TextUtils.TruncateAt.START }
        val pick = tv("Ubah…", 13f, th.accent, true).apply {
            setPadding(dp(14), dp(8), dp(14), dp(8)); background = rounded(th.tint(26), 14)
        }
        sheet.addView(tv("Simpan ke: ", 12f, th.sub))
        sheet.addView(destLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        sheet.addView(pick)
        root.addView(sheet)
        val getBtn = tv("Ambil", 15f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; setPadding(dp(16), dp(13), dp(16), dp(13))
        }
        root.addView(getBtn, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Dideklarasi dulu agar adapter & go bisa saling memanggil
        lateinit var go: (String) -> Unit
        // Each row is built fresh on each getView call and conv is not reused. The tick state and
        // listeners therefore always come from the current selected set.
        val adapter = object : BaseAdapter() {
            override fun getCount() = entries.size
            override fun getItem(i: Int) = entries[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, conv: View?, parent: ViewGroup?): View {
                val e = entries[i]
                val full = child(cur, e.name)
                val atRoot = cur.isEmpty()
                return LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(8), dp(10), dp(8), dp(10))
                    // Centang (berkas & folder yang bukan akar bisa dipilih)
                    if (!atRoot) {
                        val on = full in selected
                        addView(tv(if (on) "☑" else "☐", 20f, if (on) th.accent else th.sub).apply {
                            setPadding(dp(6), dp(4), dp(12), dp(4))
                            setOnClickListener {
                                // add returns false when the path is already present, and then it
                                // is removed. This turns one tap into a toggle.
                                if (!selected.add(full)) selected.remove(full)
                                notifyDataSetChanged(); refreshBar(destLabel, getBtn, where, back)
                            }
                        })
                    }
                    addView(tv(when {
                        atRoot -> "▣"; e.dir -> "▤"; else -> "▫"
                    }, 16f, th.accent).apply { setPadding(0, 0, dp(10), 0) })
                    // At the root, the entry named "/storage/emulated/0" is given a readable
                    // label. Every other entry shows its raw name.
                    addView(tv(if (atRoot && e.name == "/storage/emulated/0") "Penyimpanan internal"
                        else e.name, 14f, th.text).apply {
                        isSingleLine = true; ellipsize = TextUtils.TruncateAt.MIDDLE
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    if (e.dir) addView(tv("›", 18f, th.sub).apply { setPadding(dp(8), 0, dp(4), 0) })
                    else addView(tv(size(e.size), 12f, th.sub).apply { setPadding(dp(8), 0, 0, 0) })
                    setOnClickListener {
                        // Root entries already carry a complete drive path, so they are opened as
                        // they are. Deeper folders need child to prefix the current path.
                        if (e.dir) go(if (atRoot) e.name else full)
                        else { // ketuk berkas = centang/lepas
                            if (!selected.add(full)) selected.remove(full)
                            notifyDataSetChanged(); refreshBar(destLabel, getBtn, where, back)
                        }
                    }
                }
            }
        }
        list.adapter = adapter

        // The spinner is shown before the worker thread starts. Nothing stops a second go call
        // while one is still running.
        go = { p ->
            busy.visibility = View.VISIBLE; empty.visibility = View.GONE
            Thread {
                // Any exception from browse is wrapped in a Result, so the UI thread handles
                // success and failure in one place.
                val page = try { Result.success(node.remote.browse(peerId, p)) } catch (e: Exception) { Result.failure(e) }
                act.runOnUiThread {
                    busy.visibility = View.GONE
                    // On success the list scrolls back to the top, and the empty text is shown
                    // only when the folder has no entries.
                    page.fold({ page ->
                        cur = page.path; entries = page.entries
                        adapter.notifyDataSetChanged(); list.setSelection(0)
                        refreshBar(destLabel, getBtn, where, back)
                        empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
                        empty.text = "Folder ini kosong."
                    }, { e ->
                        entries = emptyList(); adapter.notifyDataSetChanged()
                        empty.visibility = View.VISIBLE
                        empty.text = (e.message ?: "Gagal memuat.") + "\n\nKetuk di sini untuk mencoba lagi."
                        empty.setOnClickListener { go(p) }
                    })
                }
            }.start()
        }

        // An empty path asks the peer for its drive list, as on first open.
        drive.setOnClickListener { go("") }
        // Does nothing at the root, and refreshBar dims this button to 0.4 there.
        back.setOnClickListener { if (cur.isNotEmpty()) go(parentOf(cur)) }

        // Ubah tujuan lokal
        pick.setOnClickListener {
            // The picker starts at the current destination. After a new folder is chosen, the
            // label is refreshed.
            chooseLocalFolder(dest) { d -> dest = d; refreshBar(destLabel, getBtn, where, back) }
        }

        getBtn.setOnClickListener {
            if (selected.isEmpty()) return@setOnClickListener
            // The selection and destination are copied here, so later ticks or a new destination
            // do not change a fetch that is already running.
            val paths = selected.toList(); val target = dest
            // Dims and disables the button while the request runs, so a second tap fetches nothing
            // twice. refreshBar restores alpha on success and on failure.
            msg.visibility = View.GONE; getBtn.alpha = 0.5f; getBtn.isEnabled = false
            Thread {
                // Only starting the fetch happens here. The success message says progress is shown
                // in the transfer list.
                val r = try { Result.success(node.remote.fetch(peerId, paths, target)) } catch (e: Exception) { Result.failure(e) }
                act.runOnUiThread {
                    // Enabled again before either branch runs, so a retry is possible after a
                    // failure.
                    getBtn.isEnabled = true
                    r.fold({
                        // Clearing the selection makes refreshBar reset the button to the plain
                        // dimmed "Ambil".
                        selected.clear(); adapter.notifyDataSetChanged(); refreshBar(destLabel, getBtn, where, back)
                        msg.setTextColor(th.ok); msg.visibility = View.VISIBLE
                        msg.text = "Mengambil ${paths.size} item dari $peerName ke ${target.path}. " +
                            "Folder besar perlu waktu disiapkan dulu; kemajuan ada di daftar transfer."
                    }, { e ->
                        msg.setTextColor(th.err); msg.visibility = View.VISIBLE
                        msg.text = e.message ?: "Gagal mengambil"
                        refreshBar(destLabel, getBtn, where, back)
                    })
                }
            }.start()
        }

        dialog.setContentView(root)
        dialog.window?.setLayout(-1, -1)
        dialog.show()
        // Called after the dialog is shown so the bars read correctly before the first browse
        // returns. go("") then loads the drive list.
        refreshBar(destLabel, getBtn, where, back)
        go("")
    }

    /**
     * Derives all bar state from the fields alone. With 3 items selected, the button reads "Ambil
     * 3 item" in the accent colour at full alpha. With none, it falls back to the sub colour at
     * 0.5, and tapping it returns early.
     */
    private fun refreshBar(destLabel: TextView, getBtn: TextView, where: TextView, back: TextView) {
        destLabel.text = dest.path
        val n = selected.size
        getBtn.text = if (n > 0) "Ambil $n item" else "Ambil"
        getBtn.background = rounded(if (n > 0) th.accent else th.sub, 14)
        getBtn.alpha = if (n > 0) 1f else 0.5f
        where.text = if (cur.isEmpty()) "Pilih drive atau penyimpanan" else cur
        back.alpha = if (cur.isEmpty()) 0.4f else 1f
    }
}
