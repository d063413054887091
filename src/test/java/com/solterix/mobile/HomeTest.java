package com.solterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;
import com.solterix.android.R;
import com.solterix.mobile.about.ui.AboutActivity;
import com.solterix.mobile.dynomometer.ui.DynamometerActivity;
import com.solterix.mobile.fueleconomy.ui.FuelEconomyActivity;
import com.solterix.mobile.gauges.ui.GaugesActivity;
import com.solterix.mobile.main.ui.MainActivity;
import com.solterix.mobile.monitor.ui.PidMonitorActivity;
import com.solterix.mobile.settings.ui.SettingsActivity;
import com.solterix.mobile.statics.RatePreferences;
import com.solterix.mobile.tools.AppRater;
import com.solterix.mobile.troublecodes.ui.TroubleCodesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeIsRefusedALicenceAndOffersTheStore() {
        MainActivity home = startHome();
        // The licence is refused here, and the latest dialog carries the no-licence message.
        TextView licence = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.dialog_message_no_license), licence.getText().toString());
        // Back leaves the dialog showing, so one of its buttons has to be chosen.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the store page for this package with a VIEW intent and
        // finishes the home screen.
        assertEquals("http://market.android.com/details?id=com.solterix.android", store.getDataString());
        assertTrue(home.isFinishing());

        // A second home screen checks the negative button: it starts nothing but still finishes.
        MainActivity again = startHome();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void homeShowsVersionAndYearAndItsMenuOpensSettings() {
        MainActivity home = startHome();
        String copyright = ((TextView) home.findViewById(R.id.copyright)).getText().toString();
        assertTrue(copyright, copyright.contains(BuildConfig.VERSION_NAME));
        assertTrue(copyright, copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity home = startHome();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // The two arrays pair up by index: the drawer item at i must start the activity at i. This
        // includes the home item, which starts MainActivity again.
        int[] items = {R.id.drawer_home_item, R.id.drawer_about_item, R.id.drawer_dyno_item, R.id.drawer_settings_item, R.id.drawer_gauges_item,
                R.id.drawer_trouble_codes_item, R.id.drawer_monitor_item, R.id.drawer_fueleconomy_item};
        Class<?>[] screens = {MainActivity.class, AboutActivity.class, DynamometerActivity.class, SettingsActivity.class, GaugesActivity.class,
                TroubleCodesActivity.class, PidMonitorActivity.class, FuelEconomyActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the drawer's selection handler as a tap would. Each
            // started intent is taken off the queue before the next item is tried.
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.getMenu().performIdentifierAction(R.id.drawer_privacy_item, 0);
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy item opens a web page; only its https scheme is checked.
        assertEquals("https", privacy.getData().getScheme());
    }

    @Test
    public void signInShowsTheAccountOrTheButtonAgain() {
        MainActivity home = startHome();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        View signIn = header.findViewById(R.id.header_sign_in);
        // With no account signed in, the header shows the sign-in button.
        assertEquals(View.VISIBLE, signIn.getVisibility());

        signIn.performClick();
        Intent request = shadowOf(home).getNextStartedActivity();
        // The click starts Google Sign-In; its intent is kept so that results can be fed back
        // against it.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.getAction());
        GoogleSignInAccount account = new GoogleSignInAccount("Ada Driver", "ada@example.com", null);
        // An OK result carrying an account fills the header's name, email and image and hides the
        // button.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account));
        assertEquals("Ada Driver", ((TextView) header.findViewById(R.id.header_user_name)).getText().toString());
        assertEquals("ada@example.com", ((TextView) header.findViewById(R.id.header_user_email)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.header_user_image).getVisibility());
        assertEquals(View.GONE, signIn.getVisibility());

        // A cancelled result afterwards brings back the signed-out header: the button shows again
        // and the name is hidden.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.header_user_name).getVisibility());
    }

    @Test
    public void aboutShowsTheAcknowledgements() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView page = about.findViewById(R.id.acknowledgements);
        // The page is loaded from the packaged assets. Opening the asset throws an IOException if
        // the file is absent, which fails the test.
        assertEquals("file:///android_asset/acknowledgements.html", shadowOf(page).getLastLoadedUrl());
        about.getAssets().open("acknowledgements.html").close();
    }

    @Test
    public void ratePromptOnTheThirdLaunchAfterThreeDays() throws Exception {
        Activity launch = null;
        // Launches one and two are too early. Before the third, the first launch is moved four
        // days back, and only on that launch must a dialog appear.
        for (int i = 1; i <= 3; i++) {
            if (i == 3) shiftFirstLaunch(-4);
            launch = launch();
            assertEquals(i == 3, ShadowDialog.getLatestDialog() != null);
        }
        // Rating opens the market URI for this package and sets the rated flag. After that,
        // launches four to six show nothing.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(launch).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.solterix.android"), store.getData());
        assertTrue(RatePreferences.getHasRatedFlag(launch));
        for (int i = 4; i <= 6; i++) {
            launch();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void rateLaterAsksAgainAndNoThanksStops() throws Exception {
        // Three launches are made while the first-launch time is still now, short of the three-day
        // mark.
        for (int i = 1; i <= 3; i++) launch();
        assertNull("not before three days", ShadowDialog.getLatestDialog());

        // Moving it three days back is enough for a prompt to be up by launch six. The neutral
        // button answers it without setting the rated flag.
        shiftFirstLaunch(-3);
        for (int i = 4; i <= 6; i++) launch();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(RatePreferences.getHasRatedFlag(RuntimeEnvironment.getApplication()));

        // After the neutral answer, the prompt is back within three more launches. The negative
        // button then sets the same rated flag that rating sets.
        for (int i = 7; i <= 9; i++) launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(RatePreferences.getHasRatedFlag(RuntimeEnvironment.getApplication()));
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted during setup has run before the test looks at dialogs or views.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * A new launch of the app: a new process, so the rater checks again, on a screen that shows
     * no other dialog.
     */
    private static Activity launch() throws ReflectiveOperationException {
        // checkedThisLaunch is a private static field, so it outlives activities within one JVM.
        // Clearing it by reflection makes the next screen run the rater's check again.
        Field checked = AppRater.class.getDeclaredField("checkedThisLaunch");
        checked.setAccessible(true);
        checked.set(null, false);
        // Clearing Robolectric's dialog record makes getLatestDialog return null unless this
        // launch shows a dialog.
        ShadowDialog.reset();
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static void shiftFirstLaunch(int days) {
        // Stores now plus the given days as the first-launch time in the rater's preferences;
        // negative days put it in the past. commit writes synchronously, so the next launch reads
        // the new time.
        RuntimeEnvironment.getApplication().getSharedPreferences("rateprefs", 0).edit()
                .putLong("PREF_APP_FIRST_LAUNCHED_DATE_TIME", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)).commit();
    }
}
