/*
 * Provides a music catalog tab: a two-row media grid whose clicks play the adapter's queue through
 * the music service and may open the music app. Each activation binds to the service and reloads
 * the chosen storage device, and deactivation unbinds it. The player-status receiver is registered
 * once the service connects and is removed on deactivation, so play-state broadcasts refresh the
 * grid's playing indicator. Storage events and the popup menu also lead back into the adapter's
 * asyncLoadData and sort methods.
 */
package com.gartalin.tvshell.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.CommonCatalog;
import com.gartalin.tvshell.common.WorkContext;

public class MusicCatalog extends CommonCatalog implements
        ServiceConnection, AdapterView.OnItemClickListener, MediaBaseView.IOnStorageStatusChangeListener {

    private MusicGridAdapter mMusicAdapter;
    private MediaBaseView mMusicView;
    private MusicUtils.ServiceToken mServiceToken;
    private BroadcastReceiver mPlayerStatusListener = null;


    /**
     * Builds the view, the adapter and the popup menu once. Later activations reuse them.
     */
    public MusicCatalog(WorkContext workcontext, int id, int titleRes, int focusedIcon) {
        super(workcontext, id, titleRes, focusedIcon);
        mMusicView = new MediaBaseView(mWorkContext.mContext);
        mMusicView.setGridHorizontalSpacing(workcontext.mResources.getDimensionPixelSize(R.dimen.media_horizontal_spacing));
        mMusicView.setGridVerticalSpacing(workcontext.mResources.getDimensionPixelSize(R.dimen.media_vertical_spacing));
        int paddingBottom = (int)mWorkContext.mContext.getResources().getDimension(R.dimen.vid_grid_padding_bottom);
        mMusicView.mGridView.setPadding(0, 0, 0, paddingBottom);
        mMusicView.setNumRows(2);
        mMusicView.setGridOnItemClickListener(this);
        mMusicView.setOnStorageChangeListener(this);
        mMusicView.setSelector(R.drawable.grid_selector);
        // The adapter gets the view so it can work with the same grid it is set on.
        mMusicAdapter = new MusicGridAdapter(mWorkContext,
                mMusicView);
        mMusicView.setGridAdapter(mMusicAdapter);
        mMusicView.initPopMenu(mWorkContext, R.menu.music_popupmenu, mMenuListener);
    }

    /**
     * Binds to the music service on each activation. onDeactivate releases the token.
     */
    @Override
    public void onActivate() {
        mMusicView.onActive();
        mServiceToken = MusicUtils.bindToService(mWorkContext.mContext, this);
        int defaultDevice = mMusicView.getCurrentBaseDevice();
        // getFitestStorage may choose a different device from the view's current one, so the view
        // is updated to match before loading.
        int device = MediaCatalogHelper.getFitestStorage(defaultDevice);
        boolean onChange = mMusicView.isDeviceBackgroundChange();

        // After a background device change the old items belong to another device, so they are
        // cleared before the reload.
        if(onChange) {
            mMusicAdapter.clear();
        }
        mMusicView.setCurrentDevice(device);
        mMusicAdapter.asyncLoadData(device, true);
    }

    /**
     * Unregisters the receiver and sets it to null, so the next connection after reactivation
     * registers a fresh one.
     */
    @Override
    public void onDeactivate() {
        mMusicView.onDeactivate();
        if (mPlayerStatusListener != null) {
            mWorkContext.mContext.unregisterReceiver(mPlayerStatusListener);
            mPlayerStatusListener = null;
        }
        if (mServiceToken != null)
            MusicUtils.unbindFromService(mServiceToken);
    }

    @Override
    public View getView() {
        return mMusicView;
    }

    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        param.setMargins(mWorkContext.mResources.getDimensionPixelSize(R.dimen.music_media_view_left_margin),
                mWorkContext.mResources.getDimensionPixelSize(R.dimen.music_media_view_top_margin),
                mWorkContext.mResources.getDimensionPixelSize(R.dimen.music_media_view_right_margin),
                mWorkContext.mResources.getDimensionPixelSize(R.dimen.music_media_view_bottom_margin));
        return param;
    }

    @Override
    public View getDeviceSwitcherView() {
        return mMusicView.getDeviceSwitcherView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // Reads the player state before playAll changes it, so the check below compares the old
        // state with the new selection.
        boolean oldPlayState = MusicUtils.isPlaying();
        long oldAudioId = MusicUtils.getCurrentAudioId();
        int oldDev = MusicUtils.getDevId();

        long[] list = mMusicAdapter.getQueue();
        MusicUtils.playAll(mWorkContext.mContext, list, position, mMusicAdapter.getDevice());
        mMusicAdapter.updateIndicatorUI();

        // Opens the music app unless the clicked id was already playing from the same device. For
        // example, with id 7 playing from device 1, clicking id 7 on device 1 opens nothing. A
        // paused player, a different id or a different device opens it.
        if (!oldPlayState || oldAudioId != id || oldDev != mMusicAdapter.getDevice()) {
            startMusicActivity(true);
        }

    }

    /**
     * The NEW_TASK flag lets this start work from a non-Activity context. When go3DActivity is
     * true, the custom action replaces ACTION_VIEW.
     */
    private void startMusicActivity(boolean go3DActivity) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.gartalin.music",
                "com.gartalin.music.MusicMainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_VIEW);
        if (go3DActivity) {
            intent.setAction("MyMusic3DActivity_NOTIFY_ACTION");
        }
        mWorkContext.mContext.startActivity(intent);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.v("====MUSIC MAIN VIEW====", "onServiceConected");
        // The null check stops a reconnection from registering a second receiver while one is
        // already active.
        if (mPlayerStatusListener == null) {
            mPlayerStatusListener = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.v("====MUSIC MAIN VIEW====", "action = " + action);
                    // Metadata, play-state, new-song-started and playback-complete events all
                    // refresh the indicator. Queue changes are received but ignored.
                    if (action.equals("com.gartalin.music.metachanged")
                            || action.equals("com.gartalin.music.playstatechanged")
                            || action.equals("com.gartalin.music.preparecompletenewsongstartplaying")) {
                       mMusicAdapter.updateIndicatorUI();
                    } else if (intent.getAction().equals("com.gartalin.music.queuechanged")) {
                        // queue changes need no indicator update
                    } else if (action.equals("com.gartalin.music.playbackcomplete")) {
                        mMusicAdapter.updateIndicatorUI();
                    }
                }

            };

            IntentFilter f = new IntentFilter();
            f.addAction("com.gartalin.music.playstatechanged");
            f.addAction("com.gartalin.music.queuechanged");
            f.addAction("com.gartalin.music.metachanged");
            f.addAction("com.gartalin.music.preparecompletenewsongstartplaying");
            f.addAction("com.gartalin.music.playbackcomplete");
            mWorkContext.mContext.registerReceiver(mPlayerStatusListener, f);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onStorageStatusChange(int deviceType, String event, boolean userAction) {
        // A user switch loads the chosen device with false. A background event reloads with true
        // the device MediaBaseView set: the shown one on a mount, local storage on an eject.
        if (userAction) {
            mMusicAdapter.asyncLoadData(deviceType, false);
        } else {
            mMusicAdapter.asyncLoadData(deviceType, true);
        }
    }
    /**
     * Sort key 0 orders by name and 1 by date, and the chosen item is checked. Refresh reloads the
     * adapter's current device.
     */
    public PopupMenu.OnMenuItemClickListener mMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_sort_by_name:
                    mMusicAdapter.sortMediaItem(0);
                    item.setChecked(true);
                    break;

                case R.id.action_sort_by_date:
                    mMusicAdapter.sortMediaItem(1);
                    item.setChecked(true);
                    break;
                case R.id.action_refresh:
                    mMusicAdapter.asyncLoadData(mMusicAdapter.getDevice(), true);
                    break;

                default:
                    break;
            }
            // Dismisses the popup after every item, including unknown ones, and returning true
            // marks each click as handled.
            mMusicView.popupMenuNeedDismiss();
            return true;
        }
    };
}
