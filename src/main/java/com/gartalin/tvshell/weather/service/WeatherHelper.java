/*
 * Fetches forecasts for a city over HTTP, turns the XML into a WeatherItem, localizes each
 * condition and picks its icon, then stores the result in the weather table. One shared instance,
 * built through getInstance, loads four parallel lookup arrays from an XML file when it is
 * constructed. refreshWeather is the entry point: it checks connectivity, then calls
 * getWeatherAllInfo, which downloads, parses and runs getIcons. It finally writes either the
 * marshalled item with a success time, or a failure time, to the city's row. The parsed item sits
 * in a static field that getWeatherAllInfo writes and saveInfo reads under its lock.
 */
package com.gartalin.tvshell.weather.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.util.Log;

import com.gartalin.tvshell.weather.WeatherContentHandler;
import com.gartalin.tvshell.weather.WeatherItem;
import com.gartalin.tvshell.weather.XMLArrayParser;
import com.gartalin.tvshell.weather.provider.Constants;
import com.gartalin.tvshell.weather.ui.WeatherController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WeatherHelper{

	private Context mContext;
	
	/**
	 * Holds the latest parsed item; getWeatherAllInfo replaces it and saveInfo reads it, both
	 * inside blocks synchronized on it.
	 */
	private static WeatherItem mWeatherItem = new WeatherItem();
	/**
	 * 1 for zh_CN, 2 for zh_TW and 0 otherwise; this chooses which localized array getIconInfo
	 * uses.
	 */
	private int mChinese;
	
	/**
	 * Parallel arrays: index i of the English entries is matched against condition text, and the
	 * same index selects the Chinese names and the icon path.
	 */
	private CharSequence[] mWeatherEntries;
    private CharSequence[] mWeatherEntries4CN;
    private CharSequence[] mWeatherEntries4TW;
    private CharSequence[] mWeatherPathS;
    
	private static WeatherHelper sInstance;

	private WeatherHelper(Context _context) {
		mContext = _context;	
		refreshLocale();
		getEntry();
	}
	/**
	 * The context from the first call is kept for the life of the process; later arguments are
	 * ignored.
	 */
	public static synchronized WeatherHelper getInstance(Context _context) {
	    if(sInstance==null)
	        sInstance = new WeatherHelper(_context);
        return sInstance;
    }
	
	private void refreshLocale() {
		Locale locale = mContext.getResources().getConfiguration().locale;

		if (locale.toString() != null) {
			if (locale.toString().equals("zh_CN")) {
				mChinese = 1;
			} else if (locale.toString().equals("zh_TW")) {
				mChinese = 2;
			} else {
				mChinese = 0;
			}
		} else {
			mChinese = 0;
		}
	}
	
	/**
	 * Returns null if the parser cannot be created or the file cannot be read or parsed.
	 */
	private String[] getArray(String attribute){
        //create sax parser
        SAXParserFactory factory=SAXParserFactory.newInstance();
        try {
            SAXParser parser=factory.newSAXParser();
            XMLArrayParser handler= new XMLArrayParser(attribute);
            parser.parse(new File("/system/wmtapp/tvshell-res/weather.xml"), handler);
            return handler.getArrayString();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	    return null;
	}
	private void getEntry(){
        mWeatherEntries = getArray("weather_type_entries");
        mWeatherEntries4CN = getArray("weather_type_entries_cn");
        mWeatherEntries4TW = getArray("weather_type_entries_tw");
        mWeatherPathS = getArray("weather_type_s");
    }
	
	
	/**
	 * Returns 0 on success or when city is null (nothing is done), 1 when no network is available,
	 * and 2 when download or parsing failed. isSelected only decides whether WeatherController is
	 * told the outcome.
	 */
	public int refreshWeather(String city,boolean isSelected) {
		int ret;
		if( city == null ){
			ret = 0;
		}else{
			if (CheckNetwork(mContext) == false) {
				ret = 1;
				Log.w("WmtWeather", "RefreshWeather failure with reason="+ret);
			}else{
				// Re-reads the locale on each refresh, so a language change takes effect without
				// rebuilding the singleton.
				refreshLocale();
				Log.d("WmtWeather", "refreshWeather " + city);
				ret = getWeatherAllInfo(city);	
			}

			if (ret == 0) {
				Log.d("WmtWeather", "RefreshWeather SUCCESS");
				// Only the success path writes weather_data; a failure keeps the previous data and
				// records just the failure time.
				saveInfo(city);
				if(isSelected){
					WeatherController.getInstance(mContext).notifyDataChange();
				}
			} else {		
				Log.i("WmtWeather", "refreshWeather failure reason="+ret);
				long failTime = System.currentTimeMillis();
				// A failure time of 0 makes WeatherService's checkNearestJob see the last failure
				// as long past. A no-network failure therefore does not hold the city back by the
				// five-minute retry interval.
				if(ret == 1){//for no network									 
					failTime = 0;
				}
				ContentValues values = new ContentValues();
				values.put("update_failure_time", failTime);
				// preprocessCity doubles quotes, so a city named Xi'an yields city='Xi''an'.
				String where = "city"	+ "='"	+ preprocessCity(city) + "'";
				mContext.getContentResolver().update(Constants.CONTENT_URI, values,where, null);
				if(isSelected){
					WeatherController.getInstance(mContext).notifyUpdateFailure(ret);
				}
			}
		}

		return ret;
	}

	private int getWeatherAllInfo(String city) { 
		WeatherItem weatherItem=null;
		
	    if(city != null){
	        weatherItem = getWeatherInfo(city);
	    }
		int ret;
		if(weatherItem != null){			
			weatherItem.mForecastInformation.mCity = city;
            // getIcons returns 0 in every case, so a parsed item always counts as success.
            ret = getIcons(weatherItem);
			synchronized(mWeatherItem){
				mWeatherItem = weatherItem;
				prinItem(mWeatherItem);
			}
			
		}else{
			ret = 2;
			Log.i("WmtWeather","getWeatherInfo failure!");
		}		
		return ret;		
	}

	private WeatherItem getWeatherInfo(String city){
	    WeatherItem weatherItem;
	    HttpURLConnection hurlc = null;
		try{	
		    String mmcity=URLEncoder.encode(city,"UTF-8");
			// Temperatures are requested in Celsius, and the city is URL-encoded as UTF-8 so
			// spaces and non-ASCII names survive.
			URL url = new URL("http://weather.service.msn.com/data.aspx?weadegreetype=C&weasearchstr="+mmcity);
			 //create sax parser
	        SAXParserFactory parserFactory=SAXParserFactory.newInstance();
            SAXParser parser;
            parser = parserFactory.newSAXParser();

            XMLReader xmlReader=parser.getXMLReader();
            // never load external entities from the downloaded document
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
          
            //get WeatherInfo information
            Locale locale=mContext.getResources().getConfiguration().locale;
            WeatherContentHandler xmlHandler = new WeatherContentHandler(locale);
            xmlReader.setContentHandler(xmlHandler);
           
            // Open a network stream on the url we have created
            hurlc=(HttpURLConnection)url.openConnection();
            // The connect and read waits are each capped at 6 seconds, so a stalled server fails
            // the refresh instead of blocking the service thread.
            hurlc.setConnectTimeout(6000);
            hurlc.setReadTimeout(6000);
            InputStream in=hurlc.getInputStream();          
            Charset charset_formate=Charset.forName("utf-8");
            Reader streamReader = new InputStreamReader(in,charset_formate);
            InputSource is = new InputSource(streamReader);
            xmlReader.parse(is);
            in.close();
            hurlc.disconnect();
           
            weatherItem = xmlHandler.getWeatherItem(); 
		}catch (Exception e){
		    // Any failure, including a timeout, becomes null, which getWeatherAllInfo turns into
		    // code 2.
		    weatherItem = null;
            e.printStackTrace();
        } finally {
            // also on a timeout or a bad document, which skip the closing above
            if (hurlc != null) {
                hurlc.disconnect();
            }
        }
		return weatherItem;
	}
	

	private int getIcons(WeatherItem weatherItem){
		int ret = 0;
		// Expects at least four forecast entries; entries with no condition text are skipped.
		for (int i = 0;i<4;i++){
			String iconLink = weatherItem.mForecastConditions[i].mCondition;
			if(iconLink != null){
			    ret = getIconInfo(weatherItem,iconLink,i);
			}
		}
		return ret;
	}
	
	private int getIconInfo(WeatherItem weatherItem, String iconLink,int index){
        try {
            // ret indexes all the lookup arrays, so they must share order and length.
            int ret = matchWeatherType(iconLink);
            String path;
            if (ret != -1) {               
                // With mChinese 0, the condition keeps the downloaded text.
                if (mChinese == 1){
                    weatherItem.mForecastConditions[index].mCondition = (String) mWeatherEntries4CN[ret];
                }
                else if (mChinese ==2) {
                    weatherItem.mForecastConditions[index].mCondition = (String) mWeatherEntries4TW[ret];
                }
                path = (String) mWeatherPathS[ret];
            } else {
                // Unmatched conditions get the fallback icon, including when the entry array
                // failed to load.
                path = "/system/wmtapp/tvshell-res/failed.png";
            }
            weatherItem.mForecastConditions[index].mIconPath = path;
        }catch (Exception e){
            Log.e("Icon run","error ",e);
        }catch (OutOfMemoryError ex) {
            Log.e("WmtWeather", "Got oom exception ", ex);
        } 
      
        return 0;
    }
	
	private void saveInfo(String city) {
		synchronized(mWeatherItem){
			WeatherItem item = mWeatherItem;
			prinItem(item);
			ContentValues values = new ContentValues();
			values.put("update_success_time",System.currentTimeMillis());
			// The item is flattened into Parcel bytes, so reading it back needs the same
			// WeatherItem parcel layout.
			Parcel parcel = Parcel.obtain();
			item.writeToParcel(parcel, 0);
			values.put("weather_data", parcel.marshall());
			parcel.recycle();
			// This is an update, not an insert, so a city without an existing row is not stored.
			mContext.getContentResolver().update(Constants.CONTENT_URI, values,
					"city" + "='"+ preprocessCity(city) + "'", null);
		}
	}


	private int matchWeatherType(String type) {
		if(type == null||mWeatherEntries==null)
			return -1;
		// Scanning from the end makes later entries win. For example, if entry 2 is a substring of
		// entry 5, text containing entry 5 maps to index 5.
		for(int i = mWeatherEntries.length-1;i>=0;i--){
			if(type.contains(mWeatherEntries[i])){
					return i;
			}
		}
		return -1;
	}
	
	public static void prinItem(WeatherItem item) {
	}
	/**
     * Doubles single quotes so the city can be used inside an SQL string literal.
     * @param defaultCity
     */
    public static String preprocessCity(String defaultCity){
    	try{
    		// Null is returned unchanged.
    		if (defaultCity != null && defaultCity.contains("'"))
       			{
       			defaultCity = defaultCity.replaceAll("'", "''");
       			}
       	}catch(Exception e) {
       		e.printStackTrace();
       	}
    	return defaultCity;
    }
	
    /**
     * Check network connected or not.
     * 
     * @param context
     *            Interface to global information about an application
     *            environment.
     * @return true if network is available, or false if not.
     */
    public static boolean CheckNetwork(Context context) {
        boolean isConnected = false;
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as disconnected; otherwise the network's isAvailable flag
        // decides.
        if (conn.getActiveNetworkInfo() != null) {
            isConnected = conn.getActiveNetworkInfo().isAvailable();
        }

        if (isConnected == false) {
            Log.w("WmtWeather", "No available network!");
        }else{
			Log.d("WmtWeather","Network is available!");
		}
        return isConnected;
    }
}
