/*
 * Gives every subclass a navigation drawer tied to the toolbar, a drawer header that shows the
 * Google sign-in state, and drawer items that open NavUtils targets. onCreate looks up the drawer
 * views and builds the toggle, fills the header from the account stored in AppContext, and creates
 * the sign-in client. onResume registers the toggle as a drawer listener and onPause removes it.
 * The header sign-in button starts sign-in with request code 3698; onActivityResult passes the
 * result through handleSignInResult to updateLoggedInUI, which saves the account in AppContext and
 * switches the header views.
 */
package com.solterix.mobile.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.solterix.android.R
import com.solterix.mobile.statics.AppContext
import com.solterix.mobile.statics.NavUtils

abstract class BaseDrawerActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    private var mNavHeader: View? = null
    private lateinit var mNavigationView: NavigationView
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Menu item id that onResume marks as checked; it starts at 0.
     */
    private var mSelectedDrawerItem = 0

    /**
     * This only stores the id, and nothing changes on screen until the next onResume, so a
     * subclass sets it in onCreate to have its item checked when the activity first appears.
     */
    fun setSelectedNavigation(mSelectedDrawerItem: Int) {
        this.mSelectedDrawerItem = mSelectedDrawerItem
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content view must already contain drawer_layout, nav_view and toolbar; a missing
        // drawer or navigation view throws here.
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mNavigationView = findViewById(R.id.nav_view)
        mDrawerLayout.setFadingEdgeLength(4)

        // Initialize the Toolbar
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)

        // Initializing Toggle Button
        mDrawerToggle = object : ActionBarDrawerToggle(this, mDrawerLayout, myToolbar, R.string.drawer_open,
                R.string.drawer_close) {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, which turns the drawer
            // indicator back on, and syncState then redraws the toolbar icon for the new open or
            // closed state.
            override fun onDrawerClosed(view: View) {
                invalidateOptionsMenu()
                syncState()
                super.onDrawerClosed(view)
            }

            override fun onDrawerOpened(drawerView: View) {
                invalidateOptionsMenu()
                syncState()
                super.onDrawerOpened(drawerView)
            }
        }
        mDrawerToggle.setDrawerIndicatorEnabled(true)

        // The toggle is registered as a drawer listener in onResume, once.
        mDrawerToggle.syncState()
        // Header index 0 must exist, because updateLoggedInUI dereferences mNavHeader with !! and
        // would throw on null.
        mNavHeader = mNavigationView.getHeaderView(0)
        // This has to come after mNavHeader is assigned. It shows the account left over from an
        // earlier sign-in, or the logged-out header when there is none.
        updateLoggedInUI(AppContext.getGoogleSigninAccountInfo())

        // Returning true marks the tapped item as selected. The drawer closes after
        // NavUtils.navigate has been called, even for an item id that onMenuItemClicked does not
        // handle.
        mNavigationView.setNavigationItemSelectedListener {
            onMenuItemClicked(it)
            mDrawerLayout.closeDrawers()
            true
        }

        val gso = GoogleSignInOptions.DEFAULT_SIGN_IN
        // signIn uses !! on this client, and that holds only because onCreate runs before any
        // header tap can reach it.
        mGoogleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(gso).build())
    }

    override fun onResume() {
        super.onResume()
        mNavigationView.setCheckedItem(mSelectedDrawerItem)
        // Adding the toggle here and removing it in onPause keeps a single registration while the
        // activity is in the foreground, so drawer callbacks are not duplicated after several
        // resumes.
        mDrawerLayout.addDrawerListener(mDrawerToggle)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

    protected override fun onPause() {
        super.onPause()
        mDrawerLayout.removeDrawerListener(mDrawerToggle)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        mDrawerToggle.setDrawerIndicatorEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the toolbar's drawer button; any other item goes to the superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // 3698 matches the request code used in signIn, and any other code is left to the
        // superclass alone.
        if (requestCode == 3698) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            handleSignInResult(task)
        }
    }

    /**
     * A failed task and a successful task with a null account lead to the same result: AppContext
     * is cleared and the header shows the sign-in button.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        if (completedTask.isSuccessful) {
            val account = completedTask.result
            if (account == null) {
                Log.d(TAG, "handleSignInResult: Failed login")
                updateLoggedInUI(null)
            } else {
                Log.d(TAG, "handleSignInResult: Logged " + account.displayName + " in successfully")
                updateLoggedInUI(account)
            }
        } else {
            Log.d(TAG, "handleSignInResult: Failed login")
            updateLoggedInUI(null)
        }
    }

    private fun updateLoggedInUI(account: GoogleSignInAccount?) {
        // The account is stored before the views are touched, so passing null also clears the
        // account kept in AppContext.
        AppContext.setGoogleSigninAccount(account)
        val textUserName = mNavHeader!!.findViewById<TextView>(R.id.header_user_name)
        val textUserEmail = mNavHeader!!.findViewById<TextView>(R.id.header_user_email)
        val imageUser = mNavHeader!!.findViewById<ImageView>(R.id.header_user_image)
        val signInButton = mNavHeader!!.findViewById<SignInButton>(R.id.header_sign_in)
        if (account == null) {
            textUserName.visibility = View.GONE
            textUserEmail.visibility = View.GONE
            // The image is reset to the launcher icon before it is hidden, so a photo from an
            // earlier account does not stay on it if it is shown again.
            imageUser.setImageResource(R.drawable.ic_launcher)
            imageUser.visibility = View.GONE
            signInButton.visibility = View.VISIBLE
            // The activity listens for clicks only while logged out, and onClick still checks the
            // view id before it starts sign-in.
            signInButton.setOnClickListener(this)
        } else {
            textUserName.visibility = View.VISIBLE
            textUserName.text = account.displayName
            textUserEmail.visibility = View.VISIBLE
            textUserEmail.text = account.email
            imageUser.visibility = View.VISIBLE
            imageUser.setImageResource(R.drawable.ic_launcher) // Show the default icon
            // The placeholder covers the time Glide spends loading account.photoUrl into
            // imageUser, and centerCrop fills the image view.
            val requestOptions = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_launcher)
            Glide.with(this).load(account.photoUrl).apply(requestOptions).into(imageUser)
            signInButton.visibility = View.GONE
            // The listener is detached so the hidden button cannot start another sign-in.
            signInButton.setOnClickListener(null)
        }
    }

    private fun signIn() {
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, 3698)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.header_sign_in) {
            signIn()
        }
    }

    /**
     * Each drawer id maps to one NavUtils target, and unknown ids do nothing.
     */
    private fun onMenuItemClicked(item: MenuItem) {
        when (item.itemId) {
            R.id.drawer_home_item -> NavUtils.navigate(this, NavUtils.Target.HOME)
            R.id.drawer_about_item -> NavUtils.navigate(this, NavUtils.Target.ABOUT)
            R.id.drawer_dyno_item -> NavUtils.navigate(this, NavUtils.Target.DYNO)
            R.id.drawer_settings_item -> NavUtils.navigate(this, NavUtils.Target.SETTINGS)
            R.id.drawer_gauges_item -> NavUtils.navigate(this, NavUtils.Target.GAUGES)
            R.id.drawer_trouble_codes_item -> NavUtils.navigate(this, NavUtils.Target.TROUBLE_CODES)
            R.id.drawer_monitor_item -> NavUtils.navigate(this, NavUtils.Target.PID_MONITOR)
            R.id.drawer_privacy_item -> NavUtils.navigate(this, NavUtils.Target.PRIVACY)
            R.id.drawer_fueleconomy_item -> NavUtils.navigate(this, NavUtils.Target.FUEL_ECONOMY)
        }
    }

    companion object {
        private val TAG = BaseDrawerActivity::class.java.simpleName
    }
}
