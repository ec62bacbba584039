/*
 * Shows the media scanner's progress for whichever storage device is selected: 0 is local storage,
 * 1 the sdcard and 2 the udisk. A broadcast receiver takes live progress updates, and
 * setCurrentDevice reads the last stored progress from a content provider when the device changes.
 * Both paths share mCurrentDevice and end in setProgress or showProgress. setView must run first,
 * or nothing is drawn.
 */
package com.gartalin.tvshell.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.Log;

public class MediaSyncManager  {

    /**
     * Gives access to the context and to the activity whose display size setProgress checks.
     */
    private WorkContext mWorkContext = null;
    private final Context mContext;
    private ProgressBar mProgressBar = null;
    private TextView mNoContentTextView = null;

    private SyncDeviceBroadcastReciver mSyncDeviceBroadcastReciver = null;

    /**
     * -1 until setCurrentDevice runs, so the receiver ignores every broadcast until then.
     */
    private int mCurrentDevice = -1;

    private TextView mTextView = null;

    public MediaSyncManager(WorkContext workContext, TextView noContentTextView ){
        mWorkContext = workContext;
        mContext = mWorkContext.mContext;
        mNoContentTextView = noContentTextView;
    }

    /**
     * Registers a new receiver on each call, so it should pair one-to-one with
     * unregisterReceiverSync.
     */
    public void registerSyncReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gartalin.scanner.progress");
        mSyncDeviceBroadcastReciver = new SyncDeviceBroadcastReciver();
        mContext.registerReceiver(mSyncDeviceBroadcastReciver, intentFilter);
    }

    public void unregisterReceiverSync() {
        if (mSyncDeviceBroadcastReciver != null) {
            mContext.unregisterReceiver(mSyncDeviceBroadcastReciver);
            mSyncDeviceBroadcastReciver = null;
        }
    }

    /**
     * Reads the device name and the percentage string from the "volume" and "progress" extras, and
     * updates the views only when that name matches mCurrentDevice.
     */
    final private class SyncDeviceBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String device = intent.getStringExtra("volume");
            String progress = intent.getStringExtra("progress");
            
            int value = Integer.valueOf(progress);
            
            // A progress of 0 hides the no-content text whatever the device is.
            if(value == 0)
                mNoContentTextView.setVisibility(View.GONE);
            Log.d("MediaSyncManager","Syncing device=" + device + ", progress=" + progress + ", current dev = " + mCurrentDevice);
            // 1 = sdcard, 2 = udisk, 0 = local storage
            if( (("sdcard".equals(device) && mCurrentDevice == 1) ||
                    ("udisk".equals(device) && mCurrentDevice == 2) ||
                    ("local".equals(device) && mCurrentDevice == 0))){
                // Values from 0 to 99 show as text, for example "42" shows "42%". 100, or anything
                // outside that range, hides the indicator because the scan has finished.
                if(value < 100 && value >= 0){
                    setProgress(progress + "%");
                }else{
                    showProgress(false);
                }
            }
        }
    };

    /**
     * Stores the device before reading its progress, so broadcasts received afterwards are matched
     * against it. With no stored row, value stays -1 and the indicator is hidden.
     */
    public void setCurrentDevice(int dev) {
        mCurrentDevice = dev;
        String progress = getCurrent(dev);
        int value = -1;
        if(progress != null)
             value = Integer.valueOf(progress);
        if(value < 100 && value >= 0){
            setProgress(progress + "%");
        }else{
           showProgress(false);
        }
    }

    public void setView(View contentView) {
        mProgressBar = (ProgressBar) contentView.findViewById(R.id.vid_progress_170);
        mTextView = (TextView) contentView.findViewById(R.id.vid_scan_progress_171);
    }

    /**
     * Does nothing until setView has found both views.
     */
    public void showProgress(boolean bVisibility) {
        if (mProgressBar == null || mTextView == null)
            return;
        if (bVisibility) {
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The indicator appears only when the display is wider than it is tall. On a portrait display
     * it is hidden, even while a scan is running.
     */
    public void setProgress(String progreess) {
        if(mProgressBar != null){
            Point outSize = new Point();
            mWorkContext.mActivity.getWindowManager().getDefaultDisplay().getSize(outSize);
            if(outSize.x > outSize.y){
                mProgressBar.setVisibility(View.VISIBLE);
                mTextView.setText(progreess);
                mTextView.setVisibility(View.VISIBLE);
            }else{
                mProgressBar.setVisibility(View.INVISIBLE);
                mTextView.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Maps the device code to its scanner URI. It returns the first row's progress only if that
     * row's volume names the same device, and null for an unknown code, an empty cursor or a
     * mismatch. For example, code 2 queries the udisk URI and, with a row of "udisk" and "40",
     * returns "40".
     */
    private String getCurrent(int device) {
        String uri;
        if (device == 1)
            uri = "content://media/sdcard/media_scanner";
        else if (device == 2)
            uri = "content://media/udisk/media_scanner";
        else if (device == 0)
            uri = "content://media/local/media_scanner";
        else
            return null;
        String progress = null;
        Cursor cursor = mContext.getContentResolver().query(Uri.parse(uri),null,null,null, null);
        if (cursor != null) {
             if (cursor.moveToFirst()) {
                String device_ = cursor.getString(cursor.getColumnIndex("volume"));
                if ((("sdcard".equals(device_) && device == 1) ||
                        ("udisk".equals(device_) && device == 2) ||
                        ("local".equals(device_) && device == 0))) {
                    progress = cursor.getString(cursor.getColumnIndex("progress"));
                    Log.d("MediaSyncManager","Database syncing progress:" + progress);
                }
            }
            cursor.close();
        }
        return progress;
    }

}
