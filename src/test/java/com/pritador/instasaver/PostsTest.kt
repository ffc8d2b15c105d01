/*
 * Opens bob's profile from alice's account and checks four things: the post grid's paging, a post
 * preview, selecting and downloading posts, and a highlight's items and download bar. openBob
 * steps the main looper by hand until the post grid has an adapter. Each test then lays grids out
 * through grid before tapping, so that view holders exist. Downloads are checked both as files in
 * the downloads folder and as Room rows through saved.
 */
package com.pritador.instasaver

import agency.ratin.ratinads.Robo
import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.pritador.instasaver.adapters.PostGridAdapter
import com.pritador.instasaver.fragments.HighlightFragment
import com.pritador.instasaver.fragments.PagerPostFragment
import com.pritador.instasaver.fragments.PostViewFragment
import com.pritador.instasaver.fragments.UserDetailFragment
import com.pritador.instasaver.models.Post
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.foxinia.igdownloader.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostsTest : AppTestBase() {
    private fun saved() = db().downloadDao().getAll()

    private fun current(main: SplashActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /** Bob's account, opened from Alice's main screen, once its first page of posts is shown. */
    private fun openBob(): Pair<SplashActivity, UserDetailFragment> {
        signIn("alice", "alice-pass")
        val main = mainScreen()
        grid(main, R.id.userListRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // one task at a time, up to the one that shows the first page: the test lays it out itself
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10000
        while (main.findViewById<RecyclerView>(R.id.userStoryItemsRecyclerView)?.adapter == null) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // An idle looper still waits on other threads to post the next task, so the loop
            // sleeps 10 ms rather than spinning. Otherwise it runs exactly one task and checks
            // again.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        assertEquals(R.id.userDetailFragment, destination(main))
        return main to current(main) as UserDetailFragment
    }

    /**
     * Lays the list out again on each call, so rows added since the last layout get holders.
     */
    private fun grid(main: SplashActivity, id: Int) = main.findViewById<RecyclerView>(id).apply {
        measure(0, 0)
        layout(0, 0, 320, 4000)
    }

    @Test
    fun postsPageInPreviewAndTwoSelectedAreDownloadedOnce() {
        val (main, detail) = openBob()
        assertEquals("Bob Baker", text(main, R.id.txt_fullname))
        // the end of the first page is bound twice before the next page arrives: that page is fetched once
        val posts = main.findViewById<RecyclerView>(R.id.userStoryItemsRecyclerView)
        val adapter = posts.adapter as PostGridAdapter
        val last = adapter.createViewHolder(posts, 0)
        // Position 2 is the last of a first page of three, so binding it twice asks for the next
        // page twice. With that page, the count becomes 5.
        repeat(2) { adapter.bindViewHolder(last, 2) }
        Robo.waitFor { grid(main, R.id.userStoryItemsRecyclerView).adapter!!.itemCount == 5 }
        Robo.pause(300)
        grid(main, R.id.userStoryItemsRecyclerView)
        // After the pause and a new layout the count is still 5, so the repeated bind added no
        // second copy of the page.
        assertEquals(5, posts.adapter!!.itemCount)

        tapItem(posts, 1)
        Robo.waitFor { detail.childFragmentManager.findFragmentByTag("PostViewFragment") != null }
        val preview = detail.childFragmentManager.findFragmentByTag("PostViewFragment") as PostViewFragment
        assertEquals("Waves", preview.view!!.findViewById<TextView>(R.id.txt_caption).text.toString())
        preview.dismiss()

        main.findViewById<View>(R.id.btn_select).performClick()
        val pager = detail.childFragmentManager.findFragmentById(R.id.posts_container) as PagerPostFragment
        assertTrue(pager.isSelectionMode())
        // Rows 0 and 2 are B3 and B1. That makes two rows but three files, since B3 saves as
        // b3a.png and b3b.mp4.
        tapItem(grid(main, R.id.userStoryItemsRecyclerView), 0)
        tapItem(grid(main, R.id.userStoryItemsRecyclerView), 2)
        main.findViewById<LinearLayout>(R.id.btn_download).performClick()
        Robo.waitFor { saved().size == 2 && File(downloads, "b3b.mp4").exists() && File(downloads, "b1.png").exists() }
        assertTrue(File(downloads, "b3a.png").exists())
        // Selection mode ends on its own after the download and hides the bar.
        Robo.waitFor { !pager.isSelectionMode() }
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_download).visibility)

        main.findViewById<View>(R.id.btn_select).performClick()
        // B3 again, which is already saved: the rows stay the same two, with no duplicate.
        tapItem(grid(main, R.id.userStoryItemsRecyclerView), 0)
        main.findViewById<LinearLayout>(R.id.btn_download).performClick()
        Robo.waitFor { !pager.isSelectionMode() }
        Robo.pause(300)
        assertEquals(listOf("B3", "B1"), saved().map { it.shortcode })
    }

    @Test
    fun highlightOpensItsItemsPreviewsAndSavesThoseNotSaved() {
        val (main, _) = openBob()
        val strip = main.findViewById<LinearLayout>(R.id.lyt_highlights)
        Robo.waitFor { strip.childCount == 1 }
        strip.getChildAt(0).performClick()
        // Runs the pending navigation at once, so the tap below lands on the highlight screen
        // before its items arrive.
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
        // tapped before the items have arrived: nothing happens
        main.findViewById<View>(R.id.nav_file_download).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_download).visibility)
        Robo.pause(50)
        assertEquals(R.id.highlightFragment, destination(main))
        val highlight = current(main) as HighlightFragment
        val bar = highlight.view!!.findViewById<LinearLayout>(R.id.btn_download)
        assertEquals("Travel", text(main, R.id.tv_highlight_reel_title))
        Robo.waitFor { main.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView).adapter?.itemCount == 2 }

        tapItem(grid(main, R.id.userHighlightItemsRecyclerView), 1)
        // Unlike a post preview, this one is added to the highlight's parent manager.
        val preview = highlight.parentFragmentManager.findFragmentByTag("PostViewFragment") as PostViewFragment
        assertTrue((preview.arguments!!.getSerializable("post") as Post).picUrl!!.endsWith("/media/h2.png"))

        // Feeds a denied storage permission straight to the fragment with request code 100, as the
        // system would answer it.
        highlight.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_denied_warning), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, bar.visibility)

        // h1.png is put in place with known text before downloading, so its unchanged content
        // shows that the download left it alone.
        File(downloads, "h1.png").apply { parentFile!!.mkdirs(); writeText("saved before") }
        main.findViewById<View>(R.id.nav_file_download).performClick()
        // The download tap shows the row checkboxes, which puts the grid in selection mode.
        assertTrue(grid(main, R.id.userHighlightItemsRecyclerView).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<CheckBox>(R.id.chk_select).visibility == View.VISIBLE)
        // No item is ticked, and the bar saves only what is not yet on disk. So h2 alone is
        // fetched, and one row is written.
        bar.performClick()
        Robo.waitFor { File(downloads, "h2.png").exists() && saved().size == 1 }
        assertEquals("saved before", File(downloads, "h1.png").readText())
        Robo.waitFor { bar.visibility == View.GONE }

        main.findViewById<View>(R.id.nav_downloads).performClick()
        assertEquals(DownloadedFilesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
