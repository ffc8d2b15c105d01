package com.pritador.instasaver

import android.os.Bundle
import com.pritador.instasaver.fragments.DownloadedFilesFragment

/**
 * The saved downloads, on their own screen.
 */
class DownloadedFilesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, DownloadedFilesFragment()).commit()
        }
    }
}
