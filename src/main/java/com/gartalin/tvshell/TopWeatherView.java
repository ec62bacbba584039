/*
 * Shows a weather banner as a custom Android view and opens SettingActivity when tapped. In init
 * the view registers with the shared WeatherController, which later calls loadWeatherBitmap with a
 * WeatherItem. That call snapshots the controller's city, unit flag, failure text and valid-day
 * count, then renders an 800x95 bitmap off-screen: the forecast via loadCurrentWeatherBmp, or an
 * error layout via loadFailedBitmap when the item is null. postInvalidate then leads onDraw to
 * blit that bitmap at the right edge. Attaching starts the controller and loads the fallback
 * image; detaching clears the controller and recycles bitmaps, so a later attach reloads them.
 */
package com.gartalin.tvshell;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.gartalin.tvshell.weather.WeatherItem;
import com.gartalin.tvshell.weather.ui.SettingActivity;
import com.gartalin.tvshell.weather.ui.WeatherController;

public class TopWeatherView extends View implements View.OnClickListener, WeatherController.Callbacks {

    /**
     * Every layout ratio below is applied to this fixed 800x95 banner, not to the view's own size.
     */
    private static final int BKBMP_WIDTH = 800;
    private static final int BKBMP_HEIGHT = 95;
    /**
     * Static, so it is shared by every instance; it is set in onSizeChanged to right-align the
     * banner, e.g. a 1920-wide view gives 1120.
     */
    private static int BKBMP_POS_X;
    private static int BKBMP_POS_Y = 0;
    private static int BKBMP_POS_INTERVAL_X = 15;

    //Android default font: Roboto-Regular.ttf, 
    private static Typeface sSolidType;
    
    /**
     * Canvases are pointed at this 1x1 bitmap once drawing ends, so they stop referencing the real
     * target bitmap.
     */
    private static Bitmap s_nullBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    private Bitmap mWeatherBmp;
    private Bitmap mTodayForcastBmp;
    private Bitmap mDefaultBmp;

    private WeatherItem mWeatherItem;
    private Paint mPaint;
    private Paint mPaintText, mPaintText2;
    private WeatherController mWeatherController;

    private String mNewCity;
    private boolean mBDegreeUnit;
    private String mCurFailedString;
    /**
     * Selects the forecast entry as index 4 - mCurValidDay: 4 picks entry 0 and 1 picks entry 3. A
     * value of 0 or less means nothing is drawn.
     */
    private int mCurValidDay;
    
    private String midChar = "~";
    private String mRealUnit = "\u00B0C";
    private boolean mIsShadow = true;

    public TopWeatherView(Context context) {
        super(context);
        init(context);
    }

    public TopWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopWeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (sSolidType == null) {
            // The typeface is loaded once and shared by all instances through the static field.
            sSolidType = Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        
        mPaintText = new Paint();
        mPaintText.setColor(0xffffffff);
        mPaintText.setAntiAlias(true);
        mPaintText.setTextAlign(Paint.Align.RIGHT);
        mPaintText.setTypeface(sSolidType);
        
        // Black twin of mPaintText; the text is drawn in black first and in white one pixel
        // lower-right, which gives the shadow.
        mPaintText2 = new Paint();
        mPaintText2.setColor(0xff000000);
        mPaintText2.setAntiAlias(true);
        mPaintText2.setTextAlign(Paint.Align.RIGHT);
        mPaintText2.setTypeface(sSolidType);

        // Get instance of weather controller and register callbacks
        mWeatherController = WeatherController.getInstance(context);
        // Registration is what makes the controller call back into loadWeatherBitmap and
        // srcBmpRecycle.
        mWeatherController.registerCallback(this);

        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "onAttachedToWindow");
        // The fallback image is loaded here, not in init, because onDetachedFromWindow recycles
        // and nulls it; each new attach must reload it.
        mWeatherController.start();
        try {
            if (mDefaultBmp == null) {
                if ("/system/wmtapp/tvshell-res/failed.png" != null) {
                    mDefaultBmp = bitmapFactory("/system/wmtapp/tvshell-res/failed.png");
                } else {
                    mDefaultBmp = createBitmap(s_nullBitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "onDetachedFromWindow");
        // Tear-down order: stop the controller first, then recycle the forecast icon and the
        // fallback image, so no rebuild can use a recycled bitmap.
        mWeatherController.clear();
        srcBmpRecycle();
        if (mDefaultBmp != null && !mDefaultBmp.isRecycled()) {
            mDefaultBmp.recycle();
        }
        mDefaultBmp = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "onSizeChanged = " + w + " ," + h);
        // The banner is drawn 15 pixels further left in onDraw, so with w = 1920 it lands at x =
        // 1105.
        BKBMP_POS_X = (int) (w - BKBMP_WIDTH * 1.f);
        // Asks the controller to load again; mWeatherBmp is replaced only when loadWeatherBitmap
        // is called.
        mWeatherController.loadNewWeatherBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stays blank until the first loadWeatherBitmap call has produced a bitmap.
        if (mWeatherBmp != null) {
            canvas.drawBitmap(mWeatherBmp, BKBMP_POS_X - BKBMP_POS_INTERVAL_X, BKBMP_POS_Y, mPaint);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), SettingActivity.class);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing activity is only logged, so a tap never crashes the shell.
            Log.e("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "No this activity found!");
        }
    }

    @Override
    public void srcBmpRecycle() {
        if (mTodayForcastBmp != null && !mTodayForcastBmp.isRecycled()) {
            mTodayForcastBmp.recycle();
        }
        mTodayForcastBmp = null;
        System.gc();
    }

    @Override
    public void loadWeatherBitmap(WeatherItem weatherItem) {
        // The controller's fields are copied into this view before rendering, so one bitmap build
        // sees a single consistent set of values.
        mWeatherItem = weatherItem;
        mNewCity = mWeatherController.mNewCity;
        mBDegreeUnit = mWeatherController.mBDegreeUnit;
        mCurFailedString = mWeatherController.mCurFailedString;
        mCurValidDay = mWeatherController.mCurValidDay;
        
        mWeatherBmp = loadCurrentWeatherBmp();
        // postInvalidate, unlike invalidate, is allowed from any thread, so this callback need not
        // run on the UI thread.
        postInvalidate();
    }

    /**
     * Builds a fresh ARGB_8888 banner with three layers: the large current temperature and the
     * city right-aligned on the upper 60% band, the condition and low~high range on the lower
     * band, and the forecast icon in the right 18%.
     */
    private Bitmap loadCurrentWeatherBmp() {
        float w = BKBMP_WIDTH * 1.f;
        float h = BKBMP_HEIGHT * 1.f;
        // Fixed setting of left temperature ratio, row height ratio of first left row and first left textsize in middle line.
        float LeftTempRatio = 0.82f;
        float M_FirstRowHeightRatio = 0.60f;

        // The right edge of the city text is adjusted to the length of the temperature text
        final float topRowWRatioDefault = 0.88571423f, textSize = 22, adjustTextSize = 14, adjustTextTmpSize = 8;

        Bitmap tmp = null;
        if (w == 0 || h == 0) {
            return tmp;
        }
        tmp = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tmp);
        float y;
        float x = 0;
        float scale = 0;
        Paint.FontMetrics fm;
        String city;
        String condition;
        String tempCStr;
        String unit;
        
        if (mWeatherItem == null) { //cannot get weatherItem
            Log.d("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "No current weather item.");
            loadFailedBitmap(c);
        } else if (mCurValidDay <= 0) { //invaild days of weather
        	c.setBitmap(s_nullBitmap);
        } else {  
        	
            // unit of current temperature
            if (mBDegreeUnit) {
                unit = mRealUnit;
            } else {
                unit = " F";
            }
        	
            // Get current temperature string
            tempCStr = mWeatherItem.mForecastConditions[4 - mCurValidDay].mTempC;
            // An empty current temperature falls back to the average of the day's high and low.
            if (tempCStr.equals("")) {
                // Get average temperature as backup
                tempCStr = constrcutAverageDayTemp(4 - mCurValidDay, unit);
            } else {
                if (mBDegreeUnit) {
                    tempCStr += mRealUnit;
                } else {
                    // Source values are Celsius; in Fahrenheit mode "25" becomes 25*9/5+32 = 77,
                    // shown as "77 F". A non-numeric value throws NumberFormatException out of
                    // this method.
                    int tempC = Integer.valueOf(tempCStr);
                    int tempCTmp = getTempValue(true, tempC);
                    tempCStr = tempCTmp + " F";
                }
            }

            // Construct left part of weather info
            float h_x1 = h;

            // 1, Condition current temperature
            y = h_x1 * M_FirstRowHeightRatio;
            mPaintText.setTextSize(textSize + adjustTextTmpSize);
            fm = mPaintText.getFontMetrics();
            x = LeftTempRatio * w;
            // Centres the baseline in the 57-pixel top band; multiplying the negative ascent by
            // 1.8 moves the text further down than exact centring would.
            y = y / 2 - (fm.ascent * 1.8f + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize + adjustTextTmpSize);
                c.drawText(tempCStr, x, y, mPaintText2);
            }
            c.drawText(tempCStr, x + 1.0f, y + 1.0f, mPaintText);

            // 2, Condition center city
            // 2.1, adjust the right edge of the city according to the length of the temperature text
            float topRowWRatio = topRowWRatioDefault;
            // Shorter temperature strings let the city end further right. "5°C" (length 3) gives x
            // = (int)(0.82*0.9142857*800) = 599; "25°C" gives 584; "-12°C" gives 571.
            if (tempCStr != null) {
                if (tempCStr.length() < 4) { //1 digit temp, 1 degree symbol
                    topRowWRatio = 0.9142857f;
                } else if (tempCStr.length() < 5) { //2 digit temp, 1 degree symbol
                    topRowWRatio = 0.89142853f;
                } else {
                    topRowWRatio = 0.87142855f;
                }
            }

            // "Paris (IDF)" becomes "Paris " plus a trailing space, which keeps a gap before the
            // temperature.
            city = removeProvince(mWeatherItem.mForecastInformation.mCity) + " ";
            x = (int) (LeftTempRatio * topRowWRatio * w);
            mPaintText.setTextSize(textSize + adjustTextSize);
            fm = mPaintText.getFontMetrics();
            y = h_x1 * M_FirstRowHeightRatio;
            y = y / 2 - (fm.ascent * 1.5f + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize + adjustTextSize);
                c.drawText(city, x, y, mPaintText2);
            }
            c.drawText(city, x + 1.0f, y + 1.0f, mPaintText);

            // The lower row reads like "Sunny;   18~27 °C"; if the range cannot be built, only the
            // condition and separator remain.
            String tmpStr = contructDayTempStr(4 - mCurValidDay, unit);
            condition = mWeatherItem.mForecastConditions[4 - mCurValidDay].mCondition;
            condition += ";   " + tmpStr;
            // 3, Condition, day low and day high temperature
            float h_x2 = h * (1.f - M_FirstRowHeightRatio);
            y = h_x2;
            x = (int) (LeftTempRatio * w);
            mPaintText.setTextSize(textSize);
            fm = mPaintText.getFontMetrics();
            // Centres the text in the lower 38-pixel band that starts 57 pixels down: 19 + 57
            // minus half the glyph height.
            y = y / 2 + h_x1 * M_FirstRowHeightRatio - (fm.ascent * 1.0f + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize);
                c.drawText(condition, x, y, mPaintText2);
            }
            c.drawText(condition, x + 1.0f, y + 1.0f, mPaintText);

            // Construct right part of weather info
            // 1, Condition forecast image
            if (mWeatherItem.mForecastConditions[4 - mCurValidDay].mIconPath != null) {
                String filename = getFilenameByPath(mWeatherItem.mForecastConditions[4 - mCurValidDay].mIconPath);
                // The icon is looked up by the lower-cased file name of mIconPath inside the
                // resource directory; a path that gives no file name shows no icon.
                mTodayForcastBmp = filename == null ? null
                        : bitmapFactory("/system/wmtapp/tvshell-res/".concat(filename));
            } else {
                // With no icon path, the in-memory bitmap of the condition is copied instead; if
                // that bitmap is null, no icon is drawn.
                mTodayForcastBmp = createBitmap(mWeatherItem.mForecastConditions[4 - mCurValidDay].mBitmap);
            }
            // The icon starts 656 + 800*5/600, which truncates to 662.
            x = LeftTempRatio * w + 5.f * w / 600.f;
            scale = 1.f;
            y = 0.f;
            if (mTodayForcastBmp != null) {
                // Fits the icon to the smaller side of the 95x144 right area; here 95 < 144, so
                // height wins, and a 190-pixel-tall icon is scaled by 0.5.
                if ((h - y) < ((1 - LeftTempRatio) * w - 0)) {
                    scale = (h - y) / mTodayForcastBmp.getHeight();
                } else {
                    scale = ((1 - LeftTempRatio) * w - 0) / mTodayForcastBmp.getWidth();
                }
                drawImage(c, mTodayForcastBmp, (int) x, (int) y, mTodayForcastBmp.getWidth(), mTodayForcastBmp.getHeight(), 0,
                        0, scale);
            }
            // Detaches the canvas so it no longer holds the returned bitmap.
            c.setBitmap(s_nullBitmap);
        }
        return tmp;
    }

    // Construct failure bitmap based on failure case
    private void loadFailedBitmap(Canvas c) {
        if (mCurFailedString == null) {
            Log.d("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "No weather failure information to show");
            return;
        }

        float w = BKBMP_WIDTH * 1.f;
        float h = BKBMP_HEIGHT * 1.f;
        // Fixed setting of left temperature ratio, row height ratio of first left row and first left textsize in middle line.
        float LeftTempRatio = 0.82f;
        float M_FirstRowHeightRatio = 0.60f; 

        final float textSize = 22, adjustTextSize = 12, adjustTextTmpSize = 8;

        if (w == 0 || h == 0) {
            return;
        }
        
        float y;
        float x = 0;
        float scale = 0;
        Paint.FontMetrics fm;
        String city;
        String condition;

        // Check the error type
        if (mCurFailedString.equals(getContext().getResources().getString(R.string.connect_failed))) {
            // Connection failed
            String connectFailedStr = mCurFailedString;

            // Construct left part of weather info
            float h_x1 = h;
            
            String tempCStr = connectFailedStr;
            // 1, Connection failed
            y = h_x1;
            // 22 + 12 - 8 = 26 pixels, smaller than the 34 pixels used for "N/A".
            mPaintText.setTextSize(textSize + adjustTextSize - adjustTextTmpSize);
            fm = mPaintText.getFontMetrics();
            x = LeftTempRatio * w;
            // Exact vertical centring across the full 95-pixel height, with no extra ascent
            // factor.
            y = y / 2 - (fm.ascent + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize + adjustTextSize - adjustTextTmpSize);
                c.drawText(tempCStr, x, y, mPaintText2);
            }
            c.drawText(tempCStr, x + 1.0f, y + 1.0f, mPaintText);

            // Construct right part of weather info
            // 1, Default image
            x = LeftTempRatio * w;
            scale = 1.f;
            y = 0.f;
            if (mDefaultBmp != null) {
                if ((h - y) < ((1 - LeftTempRatio) * w - 0)) {
                    scale = (h - y) / mDefaultBmp.getHeight();
                } else {
                    scale = ((1 - LeftTempRatio) * w - 0) / mDefaultBmp.getWidth();
                }
                drawImage(c, mDefaultBmp, (int) x, (int) y, mDefaultBmp.getWidth(), mDefaultBmp.getHeight(), 0,
                        0, scale);
            }

            String na = "N/A";
            // Centre alignment is needed only for "N/A"; both paints are set back to RIGHT
            // afterwards, because all other text is positioned by its right edge.
            mPaintText.setTextAlign(Paint.Align.CENTER);
            mPaintText2.setTextAlign(Paint.Align.CENTER);
            mPaintText.setTextSize(textSize + adjustTextSize);
            fm = mPaintText.getFontMetrics();
            // Centres "N/A" over the scaled image; with no image it uses (1 + 0.82)*800/2 = 728,
            // midway between 656 and 800.
            x = mDefaultBmp != null? LeftTempRatio * w + mDefaultBmp.getWidth() * scale / 2: (1.f + LeftTempRatio) * w * 0.5f;
            y = h / 2.f - (fm.ascent + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize + adjustTextSize);
                c.drawText(na, x, y, mPaintText2);
            }
            c.drawText(na, x + 1.0f, y + 1.0f, mPaintText);
            mPaintText.setTextAlign(Paint.Align.RIGHT);
            mPaintText2.setTextAlign(Paint.Align.RIGHT);
        } else {
            // Other failures: show city and failure message
            if (mNewCity == null) {
                // A missing city is stored back as "N/A", so it stays "N/A" until
                // loadWeatherBitmap copies a new value from the controller.
                mNewCity = "N/A";
            }
            city = mNewCity;

            float h_x1 = h;

            // 2, Condition center city
            x = (int) (LeftTempRatio * w);
            mPaintText.setTextSize(textSize + adjustTextSize);
            fm = mPaintText.getFontMetrics();
            y = h_x1 * M_FirstRowHeightRatio;
            y = y / 2 - (fm.ascent * 1.5f + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize + adjustTextSize);
                c.drawText(city, x, y, mPaintText2);
            }
            c.drawText(city, x + 1.0f, y + 1.0f, mPaintText);

            // 3, Failure message
            condition = mCurFailedString;
            float h_x2 = h * (1.f - M_FirstRowHeightRatio);
            y = h_x2;
            x = (int) (LeftTempRatio * w);
            mPaintText.setTextSize(textSize);
            fm = mPaintText.getFontMetrics();
            y = y / 2 + h_x1 * M_FirstRowHeightRatio - (fm.ascent * 1.0f + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize);
                c.drawText(condition, x, y, mPaintText2);
            }
            c.drawText(condition, x + 1.0f, y + 1.0f, mPaintText);

            // Construct right part of weather info
            // 1, Default image
            x = LeftTempRatio * w;
            scale = 1.f;
            y = 0.f;
            if (mDefaultBmp != null) {
                if ((h - y) < ((1 - LeftTempRatio) * w - 0)) {
                    scale = (h - y) / mDefaultBmp.getHeight();
                } else {
                    scale = ((1 - LeftTempRatio) * w - 0) / mDefaultBmp.getWidth();
                }
                drawImage(c, mDefaultBmp, (int) x, (int) y, mDefaultBmp.getWidth(), mDefaultBmp.getHeight(), 0,
                        0, scale);
            }

            String na = "N/A";
            mPaintText.setTextAlign(Paint.Align.CENTER);
            mPaintText2.setTextAlign(Paint.Align.CENTER);
            mPaintText.setTextSize(textSize + adjustTextSize);
            fm = mPaintText.getFontMetrics();
            x = mDefaultBmp != null? LeftTempRatio * w + mDefaultBmp.getWidth() * scale / 2: (1.f + LeftTempRatio) * w * 0.5f;
            y = h / 2.f - (fm.ascent + fm.descent) / 2;
            if(mIsShadow){
                mPaintText2.setTextSize(textSize + adjustTextSize);
                c.drawText(na, x, y, mPaintText2);
            }
            c.drawText(na, x + 1.0f, y + 1.0f, mPaintText);
            mPaintText.setTextAlign(Paint.Align.RIGHT);
            mPaintText2.setTextAlign(Paint.Align.RIGHT);
            c.setBitmap(s_nullBitmap);
        }

    }

    /**
     * Returns the lower-cased text after the last '/', e.g. "/icons/Sunny.PNG" gives "sunny.png".
     * It returns null when there is no slash, when the only slash is at index 0, or when the path
     * ends with a slash.
     */
    private String getFilenameByPath(String path) {
        String filename = null;
        if (!isEmpty(path)) {
            int lastDot = path.lastIndexOf('/');
            if (lastDot > 0 && lastDot < path.length() - 1) {
                filename = path.substring(lastDot + 1);
                filename = filename.toLowerCase();
            }
        }
        return filename;
    }

    private boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decodes at full resolution (sample size 1). It returns null when the file cannot be decoded,
     * and exceptions are only printed.
     */
    private Bitmap bitmapFactory(String filePath) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Maps the w x h source rectangle at (bx, by) onto a destination at (x, y) scaled by scale. A
     * 190x190 source at scale 0.5 and x = 662 fills 662..757 by 0..95.
     */
    private void drawImage(Canvas c, Bitmap blt, int x, int y, int w, int h, int bx, int by,
            float scale) {
        Rect src = new Rect();// 图片范围
        Rect dst = new Rect();// 屏幕范围
        src.left = bx;
        src.top = by;
        src.right = bx + w;
        src.bottom = by + h;
        dst.left = x;
        dst.top = y;
        dst.right = (int) (w * scale) + x;
        dst.bottom = (int) (h * scale) + y;
        c.drawBitmap(blt, src, dst, mPaint);
    }

    /**
     * Copies src into a new RGB_565 bitmap of the same size, dropping alpha; this copy, not src,
     * is the one srcBmpRecycle later recycles.
     */
    private Bitmap createBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        c.drawBitmap(src, 0, 0, null);
        c.setBitmap(s_nullBitmap);
        return b;
    }

    /**
     * Cuts everything from the first '(' on, and turns null into the empty string so callers can
     * concatenate without a check.
     */
    private String removeProvince(String city) {
        if (city != null) {
            if (city.indexOf('(') != -1) {
                city = city.substring(0, city.indexOf('('));
            }
        } else {
            city = "";
        }

        return city;
    }
    
    // Construct average day temperature string
    private String constrcutAverageDayTemp(int day, String unit) {

            String strOutTemp = "";
            if (day >= 0 && day < 4) {

                String strOutTempL = "";

                int outTemp = 0;
                int outTempL = 0;
                int temp = 0;

                if (mWeatherItem == null
                        || mWeatherItem.mForecastConditions[day] == null) {
                    return strOutTemp;
                } else {
                    // valid day weather
                    strOutTemp = mWeatherItem.mForecastConditions[day].mHigh;
                    strOutTempL = mWeatherItem.mForecastConditions[day].mLow;

                    if (strOutTemp == null || strOutTemp.equals("")
                            || strOutTempL == null || strOutTempL.equals("")) {
                        strOutTemp = "";
                    } else {
                        try {
                            if (mBDegreeUnit == true) {
                                outTemp = Integer.valueOf(strOutTemp);
                                outTempL = Integer.valueOf(strOutTempL);
                            } else {
                                temp = Integer.valueOf(strOutTemp);
                                // mBDegreeUnit is false here, so this converts Celsius to
                                // Fahrenheit.
                                outTemp = getTempValue(!mBDegreeUnit, temp);
                                temp = Integer.valueOf(strOutTempL);
                                outTempL = getTempValue(!mBDegreeUnit, temp);
                            }
                        } catch (Exception e) {
                            Log.e("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@",
                                    "Average Day: nvalid high " + strOutTemp + " and low "
                                            + strOutTempL);
                            // shown like a missing high or low, not as an average of zeros
                            return "";
                        }
                        outTemp = (outTemp + outTempL) / 2;
                        strOutTemp = outTemp + " " + unit;
                    }
                }
            } else {
                Log.e("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "Index of Day out of boundary!!");
            }

            return strOutTemp;
    }

    // Construct day temperature string
    private String contructDayTempStr(int day, String unit) {
        String strOutTemp = "";
        if (day >= 0 && day < 4) {
            String strOutTempL = "";
            int outTemp = 0;
            int outTempL = 0;
            int temp = 0;
            if (mWeatherItem == null || mWeatherItem.mForecastConditions[day] == null) {
                return strOutTemp;
            } else {
                // valid day weather
                strOutTemp = mWeatherItem.mForecastConditions[day].mHigh;
                strOutTempL = mWeatherItem.mForecastConditions[day].mLow;
                if (strOutTemp == null || strOutTemp.equals("") || strOutTempL == null || strOutTempL.equals("")) {
                    strOutTemp = "";
                } else {
                    try {
                        if (mBDegreeUnit == true) {
                            outTemp = Integer.valueOf(strOutTemp);
                            outTempL = Integer.valueOf(strOutTempL);
                        } else {
                            temp = Integer.valueOf(strOutTemp);
                            outTemp = getTempValue(!mBDegreeUnit, temp);
                            temp = Integer.valueOf(strOutTempL);
                            outTempL = getTempValue(!mBDegreeUnit, temp);
                        }
                    } catch (Exception e) {
                        Log.e("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "Day Temp: Invalid high " + strOutTemp + " and low " + strOutTempL);
                        // shown like a missing high or low, not as 0~0
                        return "";
                    }
                    strOutTemp = outTempL + midChar + outTemp + " " + unit;
                }
            }
        } else {
            Log.e("TopWeatherView@@@@@@@@@@@@@@@@@@@@@@", "Index of Day out of boundary!!");
        }
        return strOutTemp;
    }

    /**
     * Integer arithmetic truncates toward zero: 25 gives 77, -3 gives -27/5 = -5 plus 32 = 27, and
     * 77 converts back as 45*5/9 = 25.
     */
    private int getTempValue(boolean beCentGrade, int temp) {
        int value;

        if (beCentGrade == true) {
            value = temp * 9 / 5 + 32;
        } else {
            value = (temp - 32) * 5 / 9;
        }

        return value;
    }
}
