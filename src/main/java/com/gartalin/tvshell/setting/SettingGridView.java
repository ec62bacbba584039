/*
 * Two-row grid of settings tiles whose clicks open system screens or a wallpaper dialog. Each
 * constructor gets a WorkContext, either from the hosting TVShellActivity or passed in directly,
 * stores it and runs initViews. initViews sets spacing, row height, the SettingGridAdapter, the
 * click listener and the selector. A click at position 2 opens an in-app wallpaper chooser dialog;
 * positions 0, 1 and 3 to 8 start explicitly named com.android.settings activities, and other
 * positions do nothing. Click positions follow the tile order of SettingGridAdapter.
 */
package com.gartalin.tvshell.setting;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;
import com.gartalin.tvshell.common.CommonGridView;
import com.gartalin.tvshell.common.WorkContext;

public class SettingGridView extends CommonGridView{

    private WorkContext mWorkContext;

    /**
     * The three constructors that take only a Context and optional attributes cast it to
     * TVShellActivity, so any other Context throws ClassCastException.
     */
    public SettingGridView(Context context) {
        super(context);
        mWorkContext=((TVShellActivity)context).mWorkContext;
        initViews(((TVShellActivity)context).mWorkContext);
    }
    public SettingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWorkContext=((TVShellActivity)context).mWorkContext;
        initViews(((TVShellActivity)context).mWorkContext);
    }

    public SettingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mWorkContext=((TVShellActivity)context).mWorkContext;
        initViews(((TVShellActivity)context).mWorkContext);
    }

    /**
     * For building the grid in code; the WorkContext is passed in instead of being read from the
     * activity.
     */
    public SettingGridView(WorkContext workcontext) {
        super(workcontext.mContext);
        mWorkContext=workcontext;
        initViews(workcontext);
    }

    /**
     * Runs after the field initializers, so mOnItemClickListener is already set when it is
     * attached here. The spacing values are raw pixels, and the row height comes from a dimension
     * resource.
     */
    private void initViews(WorkContext workcontext) {
        setHorizontalSpacing(10);
        setVerticalSpacing(14);
        setNumRows(2);
        // Column widths stay as the items size them.
        setStretchMode(NO_STRETCH);
        setRowHeight((int) getResources().getDimension(R.dimen.SettingGrid_itemMargin_bottom));
        setAdapter(new SettingGridAdapter(workcontext));
        setOnItemClickListener(mOnItemClickListener);
	setSelector(R.drawable.setting_gridselect);
    }

    /**
     * Each system screen is started with the MAIN action, the LAUNCHER category and an explicit
     * component in com.android.settings. FLAG_ACTIVITY_NEW_TASK lets the start succeed from a
     * non-Activity context. If the component cannot be started, the exception is printed and the
     * click has no other effect.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Cases must stay in step with the icon and title order in SettingGridAdapter.
            switch (position) {
            case 0:
                // network settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$WifiSettingsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Position 1 shows the TV tile and opens the system display settings screen.
            case 1:
                // television settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$DisplaySettingsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Position 2 stays inside this app and shows a dialog instead of starting an activity.
            case 2:
                // wallpaper settings
                try {
                    showWallpaperChooserDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // time settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$DateTimeSettingsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case 4:
                // application settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$ManageApplicationsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Position 5 carries the system icon with the security title and opens the security
            // screen.
            case 5:
                // security settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$SecuritySettingsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                // language and input settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Position 7 carries the credit icon with the privacy title and opens the privacy
            // screen.
            case 7:
                // privacy settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$PrivacySettingsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                // device info settings
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    ComponentName comp = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$DeviceInfoSettingsActivity");
                    intent.setComponent(comp);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    mWorkContext.mContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Positions past the nine tiles are ignored.
            default:
                break;
            }
        }
    };
    /**
     * Builds the chooser from the listview_diplay layout and gives it the WorkContext before
     * getVisible is checked. When getVisible is false, the list is hidden and the nosdcard text is
     * shown instead, so the dialog still opens with a message.
     */
    private void showWallpaperChooserDialog() {
        DisplayMetrics dm = new DisplayMetrics();
	mWorkContext.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width =dm.widthPixels;
        LayoutInflater factory = LayoutInflater.from(mWorkContext.mActivity);
	View view= factory.inflate(R.layout.listview_diplay, null);
        WallpaperChooserDialog dialogView = (WallpaperChooserDialog) view
                .findViewById(R.id.bglist);
        dialogView.setWorkContext(mWorkContext);
        if(!dialogView.getVisible()){
            dialogView.setVisibility(View.GONE);
            TextView nosdcard=(TextView) view.findViewById(R.id.nosdcard);
            nosdcard.setVisibility(View.VISIBLE);
        }

        // The dialog_wallpaper style is applied through the builder, and the inflated view holds
        // either the list or the nosdcard message.
        AlertDialog dialog = new AlertDialog.Builder(mWorkContext.mContext,R.style.dialog_wallpaper)
        .setTitle(mWorkContext.mContext.getResources()
                .getString(R.string.wallpaper_dialog_title))
        .setView(view).create();
        dialog.show();

	// Window settings are applied after show(): the dialog is centred and closes when touched
	// outside its bounds.
	Window window = dialog.getWindow();
	window.setGravity(Gravity.CENTER);
	window.setCloseOnTouchOutside(true);
	
	WindowManager.LayoutParams params = window.getAttributes();
	// Integer math multiplies before dividing, so a 1920-pixel-wide screen gives 1536 and a
	// 1366-pixel one gives 5464 / 5 = 1092; the height is a fixed 400 pixels.
	params.width = width*4/5;
	params.height =400;
	window.setAttributes(params);
    }
}
