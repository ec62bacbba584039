/*
 * Shows the current time, an AM/PM marker and the date in three child text views, and opens the
 * system date-and-time settings screen when tapped. The constructors only build the receiver and
 * its filter; the child views are looked up after inflation, which also draws the first reading.
 * While the view is attached to a window, time tick, time, date and time-zone broadcasts each call
 * updateClock to redraw all three views. updateClock writes to the child views, so onFinishInflate
 * must run before any broadcast arrives.
 */
package com.gartalin.tvshell;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class TopTimeView extends RelativeLayout implements View.OnClickListener{
    
    /**
     * Looked up in onFinishInflate and null before then, so updateClock cannot run any earlier.
     */
    private TextView mTimeView;
    
    private TextView mAmPmView;
    
    private TextView mDateView;

    private BroadcastReceiver mBroadcastReceiver;

    private IntentFilter mFilter;
    
    public TopTimeView(Context context) {
        super(context);
        init();
    }
    
    public TopTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimeView = (TextView) findViewById(R.id.time);
        mAmPmView = (TextView)findViewById(R.id.am_pm);
        mDateView = (TextView)findViewById(R.id.date);
        updateClock();
    }

    /**
     * Called from every constructor; it only prepares the receiver and filter, and registration
     * waits until the view is attached.
     */
    void init() {
        // monitor time changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The filter already limits delivery to these four actions, and this check repeats
                // that set so any other action is ignored.
                if (Intent.ACTION_TIME_TICK.equals(action)
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                        || Intent.ACTION_TIME_CHANGED.equals(action)
                        || Intent.ACTION_DATE_CHANGED.equals(action)) {
                    updateClock();
                }
            }
        };
        // Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so a view
        // that is removed and added again goes on updating.
        mFilter = filter;
        setOnClickListener(this);
    }

    void updateClock() {
        final Calendar now = Calendar.getInstance();
        // The 12/24-hour setting is read on every update, so a change shows up at the next
        // broadcast.
        final boolean is_24 = DateFormat.is24HourFormat(getContext());
        final String FORMAT_24 = "kk:mm";
        final String FORAMT_12 = "h:mm";
        // framework (non-public) date pattern string resource
        final String datePattern = getResources().getString(17039539);
                
        // At 09:30 the 24-hour pattern gives "09:30" and the 12-hour pattern gives "9:30", because
        // "h" has no leading zero.
        final String timePattern = is_24 ? FORMAT_24 : FORAMT_12;
        String dateStr = DateFormat.format(datePattern, now.getTime()).toString();
        String timeStr = DateFormat.format(timePattern, now).toString();
        mTimeView.setText(timeStr);
        mDateView.setText(dateStr);
        // In 24-hour mode GONE removes the AM/PM view from the layout instead of leaving a blank
        // gap.
        if(is_24){
            mAmPmView.setVisibility(View.GONE);
        } else {
            mAmPmView.setVisibility(View.VISIBLE);
            // At 14:05 the 12-hour text is "2:05" with "PM".
            String am_pm = now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
            mAmPmView.setText(am_pm);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach registers the receiver once, and each detach removes it.
        getContext().registerReceiver(mBroadcastReceiver, mFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBroadcastReceiver != null) {
            getContext().unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            ComponentName cn = new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DateTimeSettingsActivity");
            intent.setComponent(cn);
            // The context may not be an Activity, and starting an activity from such a context
            // requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory("android.intent.category.LAUNCHER");
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("TopTimeView", "No this activity found!");
            e.printStackTrace();
        }
    }
}
