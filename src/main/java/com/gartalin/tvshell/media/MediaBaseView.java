/*
 * Layout that hosts a media grid plus a separate device switcher bar (local, sd, usb and a menu
 * button) and keeps the chosen device in step across the switcher, a sync manager and a storage
 * listener. Switcher clicks and mount or eject broadcasts both go through setCurrentDevice, which
 * updates the shared static device, this view's own device, the sync manager and the highlight,
 * and then the storage listener is told. onActive registers the broadcast receivers and
 * onDeactivate unregisters them. The menu button either calls the menu listener or shows the popup
 * built by initPopMenu.
 */
package com.gartalin.tvshell.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;
import com.gartalin.tvshell.common.CommonGridView;
import com.gartalin.tvshell.common.WorkContext;

public class MediaBaseView extends LinearLayout implements View.OnClickListener {
			
    protected WorkContext mWorkContext;
    private View mMediaSwitcher;
    protected CommonGridView mGridView;
    private IOnStorageStatusChangeListener mOnStorageStatusChangeListener;
    private IOnMenuClickListener mOnMenuClickListener;
    private BroadcastReceiver mUnmountReceiver = null;
    private MediaSyncManager mMediaSyncManager = null;

    private TextView mNoContentTextView;

    private PopupMenu mPopupMenu;
    private int mLastSelectedSwitcherId;
    /**
     * Static, so every instance shares it; mCurrentDevice keeps what this instance last set, which
     * lets isDeviceBackgroundChange notice changes made by another instance.
     */
    public static int sCurrentBaseDevice = 0;
    private int mCurrentDevice = 0;

    public MediaBaseView(Context context) {
        super(context);
        // Every constructor casts the context to TVShellActivity, so this view can only be created
        // inside that activity, otherwise the cast throws.
        initViews(((TVShellActivity)context).mWorkContext);       
    }

    public MediaBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(((TVShellActivity)context).mWorkContext);
    }

    public MediaBaseView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initViews(((TVShellActivity)context).mWorkContext);
    }

    private void initViews(WorkContext workContext) {
        mWorkContext = workContext;
        LayoutInflater inflater = LayoutInflater
                .from(mWorkContext.mContext);

        // The switcher is inflated without a parent and never added to this layout; callers place
        // it themselves through getDeviceSwitcherView.
        mMediaSwitcher = inflater
                .inflate(R.layout.f_media_device_switcher, null);
   
        mMediaSwitcher.findViewById(R.id.media_device_switcher_local)
                .setOnClickListener(this);
        mMediaSwitcher.findViewById(R.id.media_device_switcher_sd)
                .setOnClickListener(this);
        mMediaSwitcher.findViewById(R.id.media_device_switcher_usb)
                .setOnClickListener(this);
        mMediaSwitcher.findViewById(R.id.media_device_switcher_menu)
                .setOnClickListener(this);

        View mGridLayout = inflater.inflate(
                R.layout.f_media_catalog_grid, null);

        mGridView = (CommonGridView) mGridLayout
                .findViewById(R.id.media_catalog_grid_main_grid);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Only the grid layout becomes a child, and it fills this view.
        addView(mGridLayout, lp);
        
        mNoContentTextView = (TextView)mGridLayout.findViewById(R.id.media_catalog_grid_no_content);
        
        // The sync manager gets the no-content label and the switcher so it can update them; it
        // must exist before setCurrentDevice, onActive or onDeactivate run.
        mMediaSyncManager = new MediaSyncManager(mWorkContext, mNoContentTextView);
        mMediaSyncManager.setView(mMediaSwitcher);
    }
    
    
    
    public void initPopMenu(WorkContext workContext, int menuResID, PopupMenu.OnMenuItemClickListener listener) {
        ImageView popupAnchor = (ImageView) mMediaSwitcher
                .findViewById(R.id.media_device_switcher_menu);
        // The popup is anchored to the menu button of the switcher.
        mPopupMenu = new PopupMenu(mWorkContext.mContext,
                popupAnchor);        
        
        mPopupMenu.inflate(menuResID);
        mPopupMenu.setOnMenuItemClickListener(listener);
        
        // Dismissing re-applies the highlight of the last device chosen, since the menu button
        // never records a device.
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            
            @Override
            public void onDismiss(PopupMenu menu) {
                setSelectedSwitcher(mLastSelectedSwitcherId);
            }
        });        
    }
    
    /**
     * True when another instance has changed the shared device since this one last set it, for
     * example this view set 1 and another then set 2.
     */
    public boolean isDeviceBackgroundChange() {
        return sCurrentBaseDevice != mCurrentDevice;
    }
    
    public int getCurrentBaseDevice() {
        return sCurrentBaseDevice;
    }
    
    /**
     * Sets the shared and own device together, so isDeviceBackgroundChange is false right after,
     * then syncs the manager and the highlight.
     */
    public void setCurrentDevice(int newDevice) {
        sCurrentBaseDevice = newDevice;
        mCurrentDevice = newDevice;
        mMediaSyncManager.setCurrentDevice(newDevice);
        setSelectedSwitcher(newDevice);
    }
    
    public void setSelector(int resid) {
        mGridView.setSelector(resid);
    }
    
    /**
     * Posted to the UI thread so worker-thread callbacks can call it; a count of 0 or less shows
     * the no-content label and anything above hides it.
     */
    public void showNoContent(final int count) {
        mWorkContext.mActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if (count <= 0) {
                    mNoContentTextView.setVisibility(VISIBLE);
                } else {
                    mNoContentTextView.setVisibility(GONE);
                }
            }
        });
    }

    // devices: 0 local, 1 sd, 2 usb, 3 menu
    public void setSelectedSwitcher(int b) {
        // Each case shows one device indicator and hides the other three; 3 and any other value
        // leave the indicators as they are.
        switch (b) {
        case 0:
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_local_selected)
                    .setVisibility(View.VISIBLE);
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_sd_selected)
                    .setVisibility(View.INVISIBLE);
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_usb_selected)
                    .setVisibility(View.INVISIBLE);
            mMediaSwitcher
            		.findViewById(R.id.media_device_switcher_menu_selected)
            		.setVisibility(View.INVISIBLE);
            break;

        case 1:
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_local_selected)
                    .setVisibility(View.INVISIBLE);
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_sd_selected)
                    .setVisibility(View.VISIBLE);
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_usb_selected)
                    .setVisibility(View.INVISIBLE);
            mMediaSwitcher
            		.findViewById(R.id.media_device_switcher_menu_selected)
            		.setVisibility(View.INVISIBLE);
            break;

        case 2:
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_local_selected)
                    .setVisibility(View.INVISIBLE);
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_sd_selected)
                    .setVisibility(View.INVISIBLE);
            mMediaSwitcher
                    .findViewById(R.id.media_device_switcher_usb_selected)
                    .setVisibility(View.VISIBLE);
            mMediaSwitcher
            		.findViewById(R.id.media_device_switcher_menu_selected)
            		.setVisibility(View.INVISIBLE);
            break;
        }
        // Every value except 3 is remembered so the popup dismiss handler can restore it; 3 keeps
        // the previous device.
        if (b != 3)
            mLastSelectedSwitcherId = b;
    }

    public void setGridAdapter(ListAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    public void setNumRows(int numRows) {
        mGridView.setNumRows(numRows);
    }

    public void setGridHorizontalSpacing(int horizontalSpacing) {
        mGridView.setHorizontalSpacing(horizontalSpacing);
    }

    public void setGridVerticalSpacing(int verticalSpacing) {
        mGridView.setVerticalSpacing(verticalSpacing);
    }

    public void setGridOnItemClickListener(AdapterView.OnItemClickListener gridClickListener) {
        mGridView.setOnItemClickListener(gridClickListener);

    }

    public void setOnStorageChangeListener(
            IOnStorageStatusChangeListener onStorageChangeListener) {
        mOnStorageStatusChangeListener = onStorageChangeListener;
    }
    
    public void setOnMenuClickListener(IOnMenuClickListener l) {
        mOnMenuClickListener = l;
    }
    
    public void popupMenuNeedDismiss() {
        // Requires initPopMenu to have run first, since mPopupMenu is only created there.
        mPopupMenu.dismiss();
    }

    @Override
    public void onClick(View view) {

        // No click does anything, the menu button included, until a storage listener is set.
        if (mOnStorageStatusChangeListener != null) {
            int device = -1;

            switch (view.getId()) {
            case R.id.media_device_switcher_local:
                device = 0;
                break;
            case R.id.media_device_switcher_sd:
                device = 1;
                break;
            case R.id.media_device_switcher_usb:
                device = 2;
                break;
            case R.id.media_device_switcher_menu:
                device = 3;
                break;
            }

            if (device != -1) {
                // Devices 0 to 2 switch at once and notify with a null action and isCallForUI
                // true; the menu button prefers the menu listener and shows the popup only when no
                // listener is set and the popup exists.
                if (device != 3) {
                    setCurrentDevice(device);
                    mOnStorageStatusChangeListener.onStorageStatusChange(
                            device, null, true);
                } else if (device == 3 && mOnMenuClickListener != null) {
                    mOnMenuClickListener.onMenuClickListener();
                } else if (mPopupMenu != null) {
                    mPopupMenu.show();
                }
            }
        }
    }

    protected void onActive() {
        // Pairs with onDeactivate; the storage receiver is only created and registered when none
        // is held, so repeated calls do not register it twice.
        registerExternalStorageListener();
        registSyncReceiver();
    }

    public View getDeviceSwitcherView() {
        return mMediaSwitcher;
    }

    protected void onDeactivate() {

        if (mUnmountReceiver != null) {
            mWorkContext.mContext.unregisterReceiver(mUnmountReceiver);
            // Clearing the field lets the next onActive register a fresh receiver.
            mUnmountReceiver = null;
        }
        
        mMediaSyncManager.unregisterReceiverSync();
    }
    
    private void registSyncReceiver() {
        mMediaSyncManager.registerSyncReceiver();
    }

    private void registerExternalStorageListener() {

        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Uri uri = intent.getData();
                    String path = uri.getPath();

                    // Only file-scheme events count, and the mount path picks the device.
                    if (uri.getScheme().equals("file")) {
                        // /mnt/udisk is the usb device, any other path the sd card
                        int device = 1;
                        if (path.equals("/mnt/udisk")) {
                            device = 2;
                        }
                        // Events for a device other than the one on show are ignored. Example: usb
                        // is on show and /mnt/udisk is ejected, so device becomes 0 and the view
                        // falls back to local; a mount on the shown device keeps it and re-applies
                        // it.
                        if (mCurrentDevice == device
                                && mOnStorageStatusChangeListener != null) {
                            if (Intent.ACTION_MEDIA_EJECT.equals(action)){
                                device = 0;
                            }
                            setCurrentDevice(device);

                            // Unlike clicks, changes driven by broadcasts pass the intent action
                            // and isCallForUI false.
                            mOnStorageStatusChangeListener
                                    .onStorageStatusChange(device, action,
                                            false);
                        }
                    }
                }
            };

            // The filter covers eject and mounted events on file URIs only, matching the scheme
            // check in onReceive.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            mWorkContext.mContext.registerReceiver(mUnmountReceiver, iFilter);
        }
    }
    
	public interface IOnStorageStatusChangeListener {

		public void onStorageStatusChange(int device, String action,
				boolean isCallForUI);
	}
	
	public interface IOnMenuClickListener {
	    public void onMenuClickListener();
	}
}
