/*
 * Hosts the app's main screen: a toolbar, a side navigation drawer and one fragment container that
 * shows a directory, management or vacancies screen. Drawer selections either swap the fragment in
 * the container or start another activity, such as an in-app web page, a browser, a store page or
 * another installed app. The back button moves the user back to the forwarders directory before it
 * leaves the activity. A flag shared by all instances makes the splash screen appear once per
 * process.
 */
package com.priratix.priratix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

class MainActivity : AppCompatActivity() {
    /**
     * Request code for launches whose return should re-check the first side-menu item in
     * onActivityResult.
     */
    private val GO_BACK_REQUEST = 455

    companion object {
        /**
         * Lives in the companion object, so it survives activity recreation and stays set until
         * the process dies.
         */
        private var splashHasShown = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.hamburger_icon)
        }

        // The splash starts on top of this activity, which has already set up its own content
        // underneath.
        if (!splashHasShown) {
            startActivity(Intent(this, SplashActivity::class.java))
            splashHasShown = true
        }
        findViewById<NavigationView>(R.id.sideNavigationView).setNavigationItemSelectedListener(sideNavigationItemSelectedListener)
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DirectoryFragment.getForwardersInstance()).commit()
        val headerView = findViewById<NavigationView>(R.id.sideNavigationView).getHeaderView(0)
        headerView?.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DirectoryFragment.getForwardersInstance()).commit()
        }
        // The drawer opens on every onCreate, including recreation after a rotation.
        findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.LEFT, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button, shown as the hamburger icon, toggles the drawer. The call still falls
        // through to super, which gets the same item.
        if (item.itemId == android.R.id.home) {
            if (!findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START)) {
                findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
            } else {
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A non-forwarder directory, management or vacancies screen returns to the forwarders
     * directory. On the forwarders directory, back only clears its search, so the activity is not
     * left from there.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        when {
            fragment == null -> {
                super.onBackPressed()
            }
            fragment is DirectoryFragment -> {
                if (!fragment.isForwarder) {
                    backToDirectory()
                }else{
                    fragment.clearSearch()
                }
            }
            fragment is PriraTixManagementFragment -> {
                backToDirectory()
            }
            fragment is VacanciesFragment -> {
                backToDirectory()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    private fun backToDirectory() {
        // Checks the directory item by hand, because swapping the fragment directly does not
        // update the menu's selection.
        findViewById<NavigationView>(R.id.sideNavigationView).setCheckedItem(R.id.menu_directory)
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DirectoryFragment.getForwardersInstance()).commit()
    }

    private val sideNavigationItemSelectedListener = NavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.menu_directory -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DirectoryFragment.getForwardersInstance()).commit()
            }
            R.id.menu_newletter -> {
                // Launched for a result so that returning re-checks the first menu item, unlike
                // the conference page below.
                startActivityForResult(WebActivity.getIntent(this, getString(R.string.newsletter_url), getString(R.string.newsletter)), GO_BACK_REQUEST)
            }
            R.id.menu_conference_agenda -> {
                startActivity(WebActivity.getIntent(this, getString(R.string.conference_url), getString(R.string.conference_information)))
            }
            R.id.menu_project_management -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, PriraTixManagementFragment()).commit()
            }
            R.id.menu_vacancies -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, VacanciesFragment()).commit()
            }
            R.id.menu_app_website -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(getString(R.string.clc_website))
                startActivityForResult(intent, GO_BACK_REQUEST)
            }
            R.id.menu_cargo_weekly -> {
                //launch PCW app
                val launchIntent = packageManager.getLaunchIntentForPackage("com.priratix.pcw")
                // A null launch intent means the package is not installed. The market URI throws
                // when no app handles it, so the store's web page is opened instead.
                if (launchIntent == null) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.priratix.pcw")))
                    } catch (e: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.priratix.pcw")))
                    }

                } else {
                    startActivity(launchIntent)
                }
            }
            R.id.menu_join_linkedin -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(getString(R.string.linkedin_follow_url))
                startActivity(intent)
            }
            R.id.menu_providers -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DirectoryFragment.getServiceProviderInstance()).commit()
            }
        }
        // The drawer closes for every item, including ones that start another activity. Returning
        // true marks the tapped item as checked.
        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GO_BACK_REQUEST) {
            // Returning from the newsletter or the website leaves the menu showing an item with no
            // matching fragment, so the first item is checked again.
            findViewById<NavigationView>(R.id.sideNavigationView).menu.getItem(0).isChecked = true
        }
    }
}
