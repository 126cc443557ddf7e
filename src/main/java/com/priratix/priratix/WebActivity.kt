package com.priratix.priratix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_web.*

/**
 * Shows a web page of the network under its title; the home button closes it.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra("TITLE")
        // Links stay in this WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("URL") ?: "")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun getIntent(context: Context?, url: String, title: String): Intent {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("TITLE", title)
            return intent
        }
    }
}
