/*
 * Launches a delayed screenshot and then closes itself right away. On resume it binds the
 * copy-text button service and the screenshot service and reads the "delay" preference, showing a
 * toast when it is positive. A background thread then asks the screenshot connection to capture
 * after that many seconds, and the activity finishes in the same call. The screenshot connection
 * is unbound in onPause. The button connection is released by whichever comes first: the
 * "copy_text_button_service_bound" broadcast (which also calls hideButton(true)) or onDestroy.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.services.CopyTextButtonService;
import com.zenderel.android.copyscreentext.services.CopyTextButtonServiceConnection;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentext.services.ScreenShotServiceConnection;
import com.zenderel.android.copyscreentextfree.R;

public class CopyCountdown extends Activity {

    private TextView mCountText;
    /**
     * Guards the screenshot thread so it starts at most once per instance; an instance recreated
     * from saved state never starts it.
     */
    private boolean hasRun;
    private CopyTextButtonServiceConnection mCopyTextButtonServiceConnection;
    private ScreenShotServiceConnection mScreenShotServiceConnection;
    private BroadcastReceiver mCopyTextButtonServiceBoundReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copy_countdown);

        hasRun = false;

        // setupViews must follow setContentView, because findViewById needs the inflated
        // copy_countdown layout.
        setupViews();
        registerReceivers();

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
        } else {
            // A restored instance counts as already run, so resuming it binds services but
            // requests no further screenshot.
            hasRun = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        populateFields();

        mCopyTextButtonServiceConnection = new CopyTextButtonServiceConnection();
        Intent copyTextButtonServiceBindIntent =
            new Intent(this, CopyTextButtonService.class);
        bindService(copyTextButtonServiceBindIntent, mCopyTextButtonServiceConnection,
                Context.BIND_AUTO_CREATE);

        mScreenShotServiceConnection = new ScreenShotServiceConnection();
        Intent screenShotServiceBindIntent =
            new Intent(this, ScreenShotService.class);
        bindService(screenShotServiceBindIntent, mScreenShotServiceConnection,
                Context.BIND_AUTO_CREATE);

        final SharedPreferences prefs = 
            getSharedPreferences("copy_screen_text_preferences",
                    Context.MODE_PRIVATE);
        // The delay is stored as a string, so a non-numeric value makes parseInt throw; for the
        // default "3", the toast shows 3 and the request below gets 3000 ms.
        final int delaySec = Integer.parseInt(prefs.getString("delay", "3"));
        if (delaySec > 0) {
            Toast t =
                Toast.makeText(this,
                        getString(R.string.copy_text_delayed, delaySec),
                        Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }

        // The thread waits a fixed 200 ms before calling takeScreenShot, separate from the
        // configured delay; with delay 0 the toast is skipped and 0 ms is passed.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mScreenShotServiceConnection.takeScreenShot(delaySec * 1000);
            }
        };

        // A new Thread is built on every resume, but it is started only on the first resume of a
        // fresh instance.
        if (!hasRun) {
            hasRun = true;
            thread.start();
        }

        // we always want to terminate this activity, no matter what
        setResult(RESULT_OK);
        finish();
        // Passing 0 for both animation arguments makes the finish happen without the usual
        // transition.
        ParametersReflector.overridePendingTransition(this, 0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The button service connection is not unbound here; the bound broadcast receiver releases
        // it, or onDestroy if the broadcast has not come.
        unbindService(mScreenShotServiceConnection);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the connection is released, so no late broadcast can
        // reach it after this point; nulling the field keeps a repeat call from unregistering
        // twice.
        if (mCopyTextButtonServiceBoundReceiver != null) {
            unregisterReceiver(mCopyTextButtonServiceBoundReceiver);
            mCopyTextButtonServiceBoundReceiver = null;
        }
        // The bound broadcast can come after the activity is gone; release the connection here.
        if (mCopyTextButtonServiceConnection != null) {
            unbindService(mCopyTextButtonServiceConnection);
            mCopyTextButtonServiceConnection = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void populateFields() {

    }

    private void setupViews() {
        // Keeps the count view for updateCount.
        mCountText = (TextView)findViewById(R.id.count);
    }

    private void registerReceivers() {
        // On the bound broadcast, hides the button, unbinds, and nulls the field, so onDestroy
        // finds nothing left to unbind.
        mCopyTextButtonServiceBoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check stops a second unbind if the connection was already released.
                if (mCopyTextButtonServiceConnection != null) {
                    mCopyTextButtonServiceConnection.hideButton(true);
                    unbindService(mCopyTextButtonServiceConnection);
                    mCopyTextButtonServiceConnection = null;
                }
            }
        };
        registerReceiver(mCopyTextButtonServiceBoundReceiver, 
                new IntentFilter("copy_text_button_service_bound"));
    }

    public void updateCount(String s) {
        // setText touches the view, so callers must be on the UI thread.
        mCountText.setText(s);
    }

    public void endActivity(int resultCode) {
        // Unlike onResume and onBackPressed, this reports the caller-supplied result code rather
        // than always RESULT_OK, with the same no-animation finish.
        setResult(resultCode);
        finish();
        ParametersReflector.overridePendingTransition(this, 0, 0);
    }

    @Override
    public void onBackPressed() {
        // Report RESULT_OK even if the user stops it by pressing the back key
        setResult(RESULT_OK);
        finish();
        ParametersReflector.overridePendingTransition(this, 0, 0);
    }
}
