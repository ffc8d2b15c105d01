package com.pritador.instasaver

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.room.Room
import com.pritador.instasaver.database.AppDatabase
import com.pritador.instasaver.database.DownloadEntity
import com.pritador.instasaver.database.MediaEntity
import com.pritador.instasaver.models.Post
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient
import java.io.File

/**
 * Base of the app's activities: the Room database, the downloads (files in the app's downloads
 * folder, rows in the database), sharing, and work that waits until the activity is in front.
 */
open class BaseActivity : AppCompatActivity() {
    val database: AppDatabase by lazy {
        Room.databaseBuilder(applicationContext, AppDatabase::class.java, "instasaver").build()
    }
    private var pendingCallback: Callback? = null

    abstract class Callback {
        abstract fun onReady()
    }

    fun runCallback(callback: Callback) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) callback.onReady()
        else pendingCallback = callback
    }

    override fun onResume() {
        super.onResume()
        pendingCallback?.onReady()
        pendingCallback = null
    }

    private val fetch: Fetch by lazy {
        Fetch.Impl.getInstance(
            FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .setNamespace("InstaStorySaver")
                .setHttpDownloader(OkHttpDownloader(OkHttpClient()))
                .build()
        )
    }

    fun downloader(): Fetch = fetch

    private fun downloadsFolder() = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    /** Tells whether the file of this name (or of this url's name) is saved. */
    fun checkFileExists(fileName: String?, callback: (Boolean) -> Unit) =
        callback(File(downloadsFolder(), Post.fileNameOf(fileName).orEmpty()).exists())

    /** Downloads the post's media files and stores the post and its media rows. */
    fun downloadPost(post: Post) {
        val medias = post.medias ?: listOf(Post.Media().apply { type = post.type; url = post.mediaUrl })
        val rows = medias.map {
            val file = File(downloadsFolder(), Post.fileNameOf(it.url).orEmpty())
            val request = Request(it.url.orEmpty(), file.path)
            fetch.enqueue(request)
            MediaEntity(null, request.id, null, it.type, FileProvider.getUriForFile(this, "$packageName.files", file).toString())
        }
        database.downloadDao().insert(DownloadEntity(null, rows.firstOrNull()?.downloadId, post.shortcode, post.type,
            post.ownerUsername ?: post.username, post.caption, post.picUrl, post.timestamp), rows)
    }

    fun shareImage(uri: Uri?, toInstagram: Boolean, title: String?) = share("image/*", uri, toInstagram, title)

    fun shareVideo(uri: Uri?, toInstagram: Boolean, title: String?) = share("video/*", uri, toInstagram, title)

    /** Sends the file with ACTION_SEND, to Instagram's app when reposting. */
    private fun share(type: String, uri: Uri?, toInstagram: Boolean, title: String?) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = type
        if (title != null) share.putExtra(Intent.EXTRA_TEXT, title)
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (toInstagram) share.setPackage("com.instagram.android")
        startActivity(Intent.createChooser(share, "Share to"))
    }
}
