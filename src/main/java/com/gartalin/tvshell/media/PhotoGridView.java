/*
 * Photo browser view with two levels. Level 1 shows clusters in one row through
 * PhotoClusterAdapter. Clicking a cluster switches to level 2, a two-row grid of that cluster's
 * photos backed by a new PhotoGridAdapter. mFlagGrid holds the level and decides which adapter,
 * layout and popup menu apply, and onBackPressed returns from level 2 to level 1. Clicking a photo
 * at level 2 opens it in another activity with an ACTION_VIEW intent.
 */
package com.gartalin.tvshell.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.gartalin.data.MediaItem;
import com.gartalin.data.Path;
import com.gartalin.tvshell.R;

import java.io.File;

public class PhotoGridView extends MediaBaseView {

    /**
     * 1 for the cluster level, 2 for the photo level.
     */
    private int mFlagGrid;
    private PhotoClusterAdapter mPhotoClusterGridAdapt;
    /**
     * Null until the first cluster click, then replaced on each later one. The grid menu that uses
     * it is shown only at level 2.
     */
    private PhotoGridAdapter mPhotoGridAdapt;
    private PopupMenu mClusterMenu;
    private PopupMenu mGridMenu;
    /**
     * Device last passed to refreshData. It is -1 until then, and the cluster menu's refresh
     * reloads with this value.
     */
    private int mDevice = -1;

    public PhotoGridView(Context context) {
        super(context);
        init();
    }

    public PhotoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PhotoClusterAdapter getAdapter() {
        return mPhotoClusterGridAdapt;
    }

    /**
     * Loads clusters for the device and resets the grid to the level-1 layout: one row with the
     * music grid's horizontal spacing. This happens even if a photo grid was showing.
     */
    public void refreshData(int device, int type) {
        mDevice = device;
        mPhotoClusterGridAdapt.requestLoadMedia(device, 0);
        mFlagGrid = 1;
        mGridView.setAdapter(mPhotoClusterGridAdapt);
        mGridView.setSelector(R.drawable.photo_selector_normal);
        mGridView.setPadding(0, 30, 0, 20);
        int horizontalSpace = (int) (mWorkContext.mContext.getResources().
            getDimension(R.dimen.music_grid_horizontalspacing));
        mGridView.setHorizontalSpacing(horizontalSpace);
        mGridView.setVerticalSpacing(0);
        setNumRows(1);
    }

    /**
     * Returns true when it handled back by leaving the photo level. At the cluster level it
     * returns false so that the caller handles back.
     */
    public boolean onBackPressed() {
        boolean consumed = true;
        if (mFlagGrid == 2) {
            mFlagGrid = 1;
            mGridView.setAdapter(mPhotoClusterGridAdapt);
            mGridView.setSelector(R.drawable.photo_selector_normal);
            mGridView.setPadding(0, 30, 0, 20);
            int horizontalSpace = (int) (mWorkContext.mContext.
                getResources().getDimension(R.dimen.music_grid_horizontalspacing));
            mGridView.setHorizontalSpacing(horizontalSpace);
            mGridView.setVerticalSpacing(0);
            setNumRows(1);
        } else {
            consumed =  false;
        }
        return consumed;
    }

    public void showMenu() {
        if (mFlagGrid == 1) {
            mClusterMenu.show();
        } else {
            mGridMenu.show();
        }
    }

    /**
     * Both popup menus are anchored on the device switcher's menu button. Grid menu items map to
     * PhotoGridAdapter sort modes (time 1, name 0, colour 2), matching its sortMediaItem switch.
     */
    private void init() {
        mFlagGrid = 1;
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mPhotoClusterGridAdapt = new PhotoClusterAdapter(mWorkContext, this);
        mGridView.setAdapter(mPhotoClusterGridAdapt);
        ImageView imageView = (ImageView) getDeviceSwitcherView().findViewById(R.id.menu_btn);
        mClusterMenu = new PopupMenu(mWorkContext.mContext, imageView);
        mClusterMenu.inflate(R.menu.popup_menu_cluster);
        mClusterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.refresh:
                    mPhotoClusterGridAdapt.requestLoadMedia(mDevice, 0);
                    break;
                default:
                    break;
                }
                mClusterMenu.dismiss();
                return true;
            }
        });

        mGridMenu = new PopupMenu(mWorkContext.mContext, imageView);
        mGridMenu.inflate(R.menu.popup_menu_common);
        mGridMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.sort_time:
                    mPhotoGridAdapt.sortMediaItem(1);
                    item.setChecked(true);
                    break;
                case R.id.sort_name:
                    mPhotoGridAdapt.sortMediaItem(0);
                    item.setChecked(true);
                    break;
                case R.id.sort_color:
                    mPhotoGridAdapt.sortMediaItem(2);
                    item.setChecked(true);
                    break;
                default:
                    break;
                }
                mGridMenu.dismiss();
                return true;
            }
        });
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mFlagGrid == 1) {
                    mFlagGrid = 2;
                    // At level 1 the cluster adapter's items are Paths. The new adapter loads from
                    // the cache or asynchronously, and the cluster adapter stops listening for
                    // content changes while the photo level is shown.
                    Path path = (Path) mGridView.getAdapter().getItem(position);
                    mPhotoGridAdapt = new PhotoGridAdapter(mWorkContext, path, PhotoGridView.this);
                    mPhotoGridAdapt.loadMediaItem();
                    mGridView.setAdapter(mPhotoGridAdapt);
                    mPhotoClusterGridAdapt.removeContentListener();
                    mGridView.setSelector(R.drawable.photos_selector_grid);
                    mGridView.setPadding(7, 0, 0, 20);
                    mGridView.setHorizontalSpacing(0);
                    mGridView.setVerticalSpacing(2);
                    setNumRows(2);
                    Runnable mTask = new Runnable() {
                        @Override
                        public void run() {
                            mPhotoGridAdapt.notifyDataSetChanged();
                        }
                    };
                    // Queues one more refresh on the UI thread after the adapter swap, which picks
                    // up a list that a cache hit has already set.
                    mWorkContext.mActivity.runOnUiThread(mTask);
                } else if (mFlagGrid == 2) {
                    // start play photo
                    MediaItem mediaItem = (MediaItem) mGridView.getAdapter().getItem(position);
                    String mFullPathName = mediaItem.getFilePath();
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    if (null != mFullPathName) {
                        Uri path = Uri.fromFile(new File(mFullPathName));
                        viewIntent.setDataAndType(path, "image/*");
                    } else {
                        Uri uri = mediaItem.getContentUri();
                        viewIntent.setData(uri);
                    }
                    mWorkContext.mActivity.startActivity(viewIntent);
                }
            }
        };
}
