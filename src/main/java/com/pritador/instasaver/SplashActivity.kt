package com.pritador.instasaver

import android.content.Intent
import android.os.Bundle
import com.pritador.instasaver.utils.PreferenceStore
import xyz.foxinia.igdownloader.R

/**
 * The launcher: sign-in when no account is stored, else the main screen (the navigation graph,
 * starting at the account list).
 */
class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PreferenceStore(this).loadString("InstaCookies", "").isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else {
            setContentView(R.layout.activity_splash)
        }
    }
}
