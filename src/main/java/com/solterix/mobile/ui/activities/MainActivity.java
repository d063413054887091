/*
 * Home screen of the drawer layout: it adds a MainFragment on first creation and routes taps on
 * its menu tiles to NavUtils targets. On every onStart it runs a Google Play licensing check. A
 * denial shows a dialog whose two buttons both end the activity, one after opening the app's store
 * listing. The LicenseChecker and the dialog are kept in fields so that onDestroy and the dialog
 * buttons can release them.
 */
package com.solterix.mobile.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.solterix.mobile.R;
import com.solterix.mobile.statics.DialogUtils;
import com.solterix.mobile.statics.NavUtils;
import com.solterix.mobile.ui.fragments.MainFragment;

public class MainActivity extends BaseDrawerActivity {

    /**  Your licensing key. The public key of your publisher account. */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /** Salt used to obfuscate the cached license response */
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /** The tag used for log statements */
	private static final String TAG = MainActivity.class.getSimpleName();

    /** The object that handles the license check with Google play */
	private LicenseChecker mLicenseChecker;

    /** The alert that is displayed if the license check fails */
	private AlertDialog mLicenseAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.setContentView(R.layout.activity_generic);
        this.setActionBarBackgroundColor(R.color.blue);
        this.setSelectedNavigation(R.id.drawer_home_item);

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {

            FragmentTransaction fragTrans = this.getSupportFragmentManager()
                    .beginTransaction();

            fragTrans.add(R.id.fragment_container, MainFragment.newInstance());

            /*
              Commit Changes
             */
            fragTrans.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // The checker is only created in onStart, so it can still be null here; calling its
        // onDestroy lets it clean up its connection.
        if (this.mLicenseChecker != null) {
            this.mLicenseChecker.onDestroy();
        }

        // Dismissing an open dialog before the activity goes away avoids leaking its window.
        if ( this.mLicenseAlertDialog != null){
            mLicenseAlertDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public int getTitleResource() {
        return R.string.title_activity_main;
    }

    @Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so each return to the activity builds a new checker in the field
		// and asks for a fresh check.
		checkLicense();
	}

    /**
     * Uses Google License Checker to ensure the app was purchased through Google play
     */
	private void checkLicense() {
		final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mLicenseChecker = new LicenseChecker(getApplicationContext(), new ServerManagedPolicy(
                this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
		mLicenseChecker.checkAccess(new LicenseCheckerCallback() {
			// A pass is only logged; nothing else changes.
			@Override public void allow(int reason) {
				Log.i(TAG,"Licensing check passed (" + reason + ")");
			}

			@Override
			public void dontAllow(int reason) {
				Log.i(TAG,"Licensing check failed (" + reason + ")");
				// A denial is the only path that shows the license dialog.
				showLicenseDialog();
			}

			@Override
			public void applicationError(int errorCode) {
				// On a library error no dialog is shown; the checker is torn down here unless the
				// activity is already finishing, in which case onDestroy does it.
				if (!MainActivity.this.isFinishing() && mLicenseChecker != null) {
					mLicenseChecker.onDestroy();
				}
			}

		});
	}

    /**
     * Displays an alert that allows the user to either 1) opt out, or 2) buy the app
     */
	private void showLicenseDialog() {
		// buildAlertDialog takes a title, message and icon, then a positive button text and
		// listener, then a negative text and listener; create() is called on what it returns. The
		// field is assigned before show(), so both listeners can dismiss it.
		mLicenseAlertDialog = DialogUtils.buildAlertDialog(this,
                R.string.dialog_title_no_license, R.string.dialog_message_no_license, R.drawable.ic_launcher,
                R.string.dialog_no_license_ok_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Go to the Play Store to buy the app
                        mLicenseAlertDialog.dismiss();
                        if (mLicenseChecker != null) {
                            mLicenseChecker.onDestroy();
                        }
                        // Opens the store listing for this app's package name, then finishes so
                        // that the unlicensed activity does not stay open.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        MainActivity.this.finish();
                    }
                },
                R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel the activity, don't allow them to use it
                        mLicenseAlertDialog.dismiss();
                        if (mLicenseChecker != null) {
                            mLicenseChecker.onDestroy();
                        }
                        // Cancel ends the activity just as the buy path does, only without opening
                        // the store.
                        MainActivity.this.finish();
                    }
                }).create();

		mLicenseAlertDialog.show();
	}

    /**
     * Determines which navigation location based on view's id
     * @param view the view that was clicked on
     */
	public void onItemClick(View view) {
        // Matches on the clicked view's id; any id not listed throws IllegalStateException, so
        // each new tile needs its own case here.
        switch (view.getId()) {
            case R.id.main_dynomometer:
                NavUtils.navigate(this, NavUtils.Target.DYNO);
                break;
            case R.id.main_fuel_economy:
                NavUtils.navigate(this, NavUtils.Target.FUEL_ECONOMY);
                break;
            case R.id.main_gauges:
                NavUtils.navigate(this, NavUtils.Target.GAUGES);
                break;
            case R.id.main_pid_monitor:
                NavUtils.navigate(this, NavUtils.Target.PID_MONITOR);
                break;
            case R.id.main_trouble_codes:
                NavUtils.navigate(this, NavUtils.Target.TROUBLE_CODES);
                break;
            default:
                throw new IllegalStateException("View that was clicked does not have a handler for its clicks in " + TAG + "#onClick");
        }

	}

}
