package com.evvofen.writer.internal.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KBThemeProps is a class that load Ginger theme props from
 * theme information in json and assets folder
 * This is not thread safe!!!
 */
public class KBThemeProps {

    //********************** Static Members **********************/
    static String sizes[] = new String[]{"/xlarge", "/large", ""};// THE ORDER OF THIS ARRAY HAS TO BE AS IS
    /**
     * Ordered from highest to lowest density. createAllPossiblePaths steps toward index 0 for
     * higher densities and toward the end for lower ones, so this order must stay.
     */
    static String dpis[] = new String[]{"@xxxhdpi", "@xxhdpi", "@xhdpi", "@hdpi", "@tvdpi", "@mdpi", "@ldpi"};

    //********************** Members **********************/
    private static final boolean DBG = false;
    private static final String TAG = "KBThemeProps";
    //images types that we support
    String imagesTypes[] = new String[]  {".png",".9.png",".jpg"};
    /**
     * Keys are the drawable name, prefixed with "land/" for entries stored in landscape.
     */
    Hashtable<String,BitmapAsset> iLoadedAssets  = new Hashtable<String, KBThemeProps.BitmapAsset>();

    // Drawable names that were already found to be missing; they return null right away.
    HashSet<String> iNotFoundIgnoreList = new HashSet<String>();

    // Assets that are allowed to be missing in the theme (return null instead of throwing).
    HashSet<String> iAssetsIgnoreList = new HashSet<String>()
    {{
        add("correction_panel_background");
        add("keyboard_next");
        add("keyboard_done");
        add("content_icon");
        add("content_icon_v2");
        add("ab_add_app_icon");
    }};

    /**
     * Maps a color key to the key used when it is missing from the json. Only getColor and
     * optColor consult it.
     */
    Hashtable<String,String> iColorFallbackList = new Hashtable<String,String>()
    {{
        put("cpNumberTextColor", "cpTextColor");
    }};

    /**theme info json*/
    JSONObject myJson ;
    /** The parent folder in assets(or if the theme is not from assets then this is an absulot path to the theme)*/
    String basePath ;
    /** A flag indicatte if the theme is in assets folder*/
    boolean isFromAssets;
    /** The theme id*/
    String themeID;

    private boolean iReleased = false;
    /**
     * a flag indicate if there are spaces between keys
     */
    Boolean hasSpacesBetweenKeys = null;
    /**
     * null until first read from the json.
     */
    Boolean isDark = null;
    /**
     * Construct a ThemeProps.
     * The given arguments are ignored: the props are always loaded from the built-in default theme in assets.
     * @param themeID the id of the theme (ignored)
     * @param context the Context
     * @param basePath the parent folder of the theme (ignored)
     * @param isFromAsset flag indicating where the theme is (ignored)
     * @throws MissingResourceException if the theme info json could not be read or parsed
     */
    public KBThemeProps(String themeID, Context context, String basePath, boolean isFromAsset) {
        this.themeID = "com.evvofen.keyboard.theme.new_york_dark";
        this.basePath = "theme_root_folder";
        this.isFromAssets = true;

        InputStreamReader streamReader = null;
        InputStream is = null;
        FileAccess fAccess = new FileAccess(context, true);
        try
        {
            is = fAccess.open(this.basePath + "/" + this.themeID + "/themeInfo.json");
            streamReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String json = sb.toString();

            this.myJson = new JSONObject(json);
        }
        catch(Throwable t)
        {
            // Read failures and JSONObject parse errors alike are reported as
            // MissingResourceException; the message may be null.
            throw new MissingResourceException(t.getMessage(), null, "");
        }
        finally
        {
            // Closing the reader also closes the underlying stream; the second close on that
            // stream then has no further effect.
            closeStream(streamReader);
            closeStream(is);
        }
    }

    public String getThemeID()
    {
        return themeID;
    }

    public synchronized void release()
    {
    }
    /**
     * clean the assets we keep
     */
    private void cleanLoadedAssets(boolean clearBitmaps)
    {
        //prevent leaks
        if (clearBitmaps) {
            for (Enumeration<BitmapAsset> e = iLoadedAssets.elements() ; e.hasMoreElements() ;)
            {
                e.nextElement().recycle();
            }
        }
        iLoadedAssets.clear();
    }

    /**
     * check if a string is a pic by checking the extension
     * @param input the string to be checked
     * @return true if a pic otherwise false
     */
    private boolean isAPic(String input)
    {
        for (String pic : imagesTypes)
        {
            if (input.contains(pic))
                return true;
        }
        return false;
    }

    /**
     * get a drawable from theme
     * @param fullDrawableName the name of the drawable that contains the full path from theme root.
     * @return Drawable, or null if the drawable doesn't exist and is allowed to be missing
     * @throws MissingResourceException if the drawable doesn't exist and is not allowed to be missing
     */
    public Drawable getDrawable(String fullDrawableName, Context context)
    {
        return getDrawable(fullDrawableName, false, context);
    }

    /**
     * get a drawable from theme
     * @param fullDrawableName the name of the drawable that contains the full path from theme root.
     * @param isText if true the landscape version of the drawable is used even if not in landscape.
     *               This logic is needed for layout in correction panel (correction panel in word or mail/message)
     * @return Drawable, or null if the drawable doesn't exist and is allowed to be missing
     * @throws MissingResourceException if the drawable doesn't exist and is not allowed to be missing
     */
    public Drawable getDrawable(String fullDrawableName, boolean isText, Context context) {
        // The not-found list keys landscape lookups as "name/land", while the cache keys them as
        // "land/name" (see addDrawableToCache), so an entry in one set never matches a key in the
        // other.
        String drawableKey = fullDrawableName;
        throwExceptionIfReleased();

        // isText forces the landscape search and landscape cache key even in portrait.
        boolean isLandscape = isText || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        /**********************/
        if(isLandscape)
            drawableKey = fullDrawableName + "/land";
        /**********************/
        // test the not found list first
        if (iNotFoundIgnoreList.contains(drawableKey))
            return null;

        //look in the loaded Assets
        Drawable drawable = getDrawableFromCache(fullDrawableName, context, isLandscape);
        //found in loaded Assets
        if (drawable != null)
            return drawable;

        // For a 320 dpi device with neither size flag set this yields 14 entries: "/land/x@xhdpi",
        // "/land/x@xxhdpi", "/land/x@xxxhdpi", then "/land/x@hdpi" down to "/land/x@ldpi", then
        // the same seven without "/land". With the xlarge flag set there are 42 entries.
        List<String> allPossibleCases = createAllPossiblePaths(fullDrawableName, context);//all possibles paths for the drawable

        //iterate all the paths and if the file exists then return it's drawable
        FileAccess fAccess = new FileAccess(context, isFromAssets);
        for (int i=0; i < allPossibleCases.size();i++)
        {
            String currentPath = allPossibleCases.get(i);
            // Exclude landscape cases if we are not in landscape mode
            if (!isLandscape && currentPath.contains("land/"))
                continue;

            for (String type :imagesTypes )
            {
                InputStream is = null;
                //use fileAccess to get the pic
                try
                {
                    // Only IOException moves on to the next type or path; any other failure while
                    // opening or decoding, such as a null bitmap reaching BitmapAsset, leaves this
                    // method.
                    String path = basePath + "/" + themeID + currentPath + type;
                    is = fAccess.open(path);
                    Bitmap bmp = null;
                    BitmapAsset bpAsset = null;
                    boolean isNinePatch = path.contains(".9.") ;
                    if (isNinePatch)
                    {
                        Rect padding = new Rect();
                        // This decode consumes the stream; when the chunk check fails, the bitmap
                        // is reused below rather than decoded again from the same stream.
                        bmp = createBitmapFromFileName(is, currentPath, padding, context);
                        if (NinePatch.isNinePatchChunk(bmp.getNinePatchChunk()))
                        {
                            // The padding filled in by the decode is what marks this asset as
                            // nine-patch; the plain fallback below passes null.
                            bpAsset = new BitmapAsset(context.getResources(), bmp, padding);
                        }
                    }
                    if (bpAsset == null) //if it is not ninepatch or we sale that this is not a ninepatch the generate simple bitmapdrawable (this is a fallback)
                    {
                        if (bmp == null)
                            bmp = createBitmapFromFileName(is , currentPath, null, context);
                        bpAsset = new BitmapAsset(context.getResources(), bmp, null);
                    }
                    addDrawableToCache(fullDrawableName, bpAsset, isLandscape);
                    return bpAsset.generateDrawable(drawableKey);
                }
                catch(IOException e)
                {
                    // the file does not exist, try the next type
                }
                finally
                {
                    closeStream(is);
                }
            }
        }

        // Reached only after every path and type failed to open. Names on the ignore list are
        // remembered so the search is not repeated; any other name is searched again and throws on
        // every call.
        if (!iAssetsIgnoreList.contains(fullDrawableName))
        {
            String errorMsg = "Drawable does not exists - " + fullDrawableName + " in theme " + getName();
            throw new MissingResourceException(errorMsg, "Drawable", fullDrawableName);
        }
        else
        {
            iNotFoundIgnoreList.add(drawableKey);
        }
        return null;
    }

    private void addDrawableToCache(String key, BitmapAsset value, boolean isLandscape)
    {
        // If is landscape the drawable is kept in cache under the landscape key
        key = isLandscape ? "land/"+key : key;
        iLoadedAssets.put(key, value);
    }

    /**
     * The key must be the cache key, with the "land/" prefix for landscape entries. The bitmap is
     * not recycled, so drawables already returned keep their bitmap.
     */
    public void removeDrawableFromCache(String key)
    {
        iLoadedAssets.remove(key);
    }

    /**
     * create a bitmap from fileName
     * @param is the inputStream of the image
     * @param fileName the fileName of the image which will be parsed for the density.
     * @param padding receives the nine-patch padding, may be null
     * @return Bitmap
     */
    private Bitmap createBitmapFromFileName(InputStream is, String fileName, Rect padding, Context context)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Every path built by createAllPossiblePaths ends in a dpis entry, so "@" is present; the
        // first "@" in the name is used, and a name without one throws
        // StringIndexOutOfBoundsException.
        String densityStr = fileName.substring(fileName.indexOf("@"), fileName.length());
        int curDpi = ThemeProvider.getDpiFromString(densityStr);
        opt.inDensity = curDpi;
        opt.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        // With inScaled set, BitmapFactory scales by inTargetDensity / inDensity: a 48 px image
        // whose name gives 160 decodes to 96 px on a 320 dpi screen.
        opt.inScaled = true;
        Bitmap bmp = BitmapFactory.decodeStream(is, padding, opt);
        return bmp;
    }

    /**
     * @param key - the drawable key with no extensions
     * @param context - the context for which the iamge should be used.
     * @return all possible paths of the drawable, landscape paths first
     */
    protected static List<String> createAllPossiblePaths(String key, Context context)
    {
        List<String> result = new Vector<String>();
        int indexOfDpi  = getIndexOfDpi(dpiIntToString(context.getResources().getDisplayMetrics().densityDpi));// get the index of the curent dpi (0 if unknown)
        int indexOfSize = getIndexOfSize(context);

        for (int w = 0;w < 2;w++)
        {
            for (int j = indexOfSize ; j < sizes.length;j++)
            {
                String land = "";
                if (w == 0)
                {
                    String curSize = sizes[j].equals("") ? "/" : sizes[j];
                    land = "/land";
                }

                String curSize = sizes[j] + land;
                //first try the current and higher densities
                for (int i=indexOfDpi; i >= 0; i--)
                {//iterate all possible dpis
                    result.add(curSize + "/" + key + dpis[i]);
                }
                //then try lower densities
                for (int i=indexOfDpi + 1; i < dpis.length; i++)
                {
                    result.add(curSize + "/" + key + dpis[i]);
                }
            }
        }
        return result;
    }

    /**
     * get the current size(for example curren size can contains /xlarge/valid.zgt so we can use xlarge)
     * @param context the Context
     *@return the index of the closes size that can be used
     */
    private static int getIndexOfSize(Context context)
    {
        // The returned index is where the size loop starts. An xlarge device searches "/xlarge",
        // "/large" and the root; a large one searches "/large" and the root; any other searches
        // only the root.
        if (context.getResources().getBoolean(R.bool.isXLargeAssets))
        {
            return 0;
        }
        else if (context.getResources().getBoolean(R.bool.isLargeAssets))
        {
            return 1;
        }
        return 2;
    }

    /**
     * get the index of an dpi
     * @param dpi the dpi string
     * @return index of dpi
     */
    private static int getIndexOfDpi(String dpi)
    {
        for (int i=0; i<dpis.length; i++)
        {
            if (dpis[i].equals("@"+dpi))
                return i;
        }
        return 0;
    }

    /**
     * convert a dpi integer to string
     * @param dpi the dpi integer
     * @return string of the dpi(for example: mdpi)
     */
    private static String dpiIntToString(int dpi)
    {
        // Only exact bucket values match. A density such as 400 or 560 gets "", which
        // getIndexOfDpi maps to index 0, so the search starts at xxxhdpi and walks down.
        if (dpi == 640)
        {
            return "xxxhdpi";
        }
        else if (dpi == 480)
        {
            return "xxhdpi";
        }
        else if (dpi == 320)
        {
            return "xhdpi";
        }
        else if (dpi == 240)
        {
            return "hdpi";
        }
        else if (dpi == 213)
        {
            return "tvdpi";
        }
        else if (dpi == 160)
        {
            return "mdpi";
        }
        else if (dpi == 120)
            return "ldpi";
        return "";
    }

    /**
     * get the int value of color by key
     * @param key the string that contains color value
     * @return int of color defined in themeInfo
     * @throws MissingResourceException if json value for key was not found
     * @throws IllegalThemeException if json value for key had an invalid format
     */
    public int getColor(String key) {
        throwExceptionIfReleased();

        String color = optString(key);
        if (color == null)
        {
            if (iColorFallbackList.containsKey(key))
            {
                // The fallback is resolved with getString, so a missing fallback key throws
                // MissingResourceException here. Only one level of fallback is followed.
                color = getString(iColorFallbackList.get(key));
            }
            else
            {
                throw new MissingResourceException("String name does not exists in json - " + key, "String", key);
            }
        }

        try
        {
            return stringToColor(color);
        }
        catch (Throwable e)
        {
            throw new IllegalThemeException("Unable to parse color value of "+ key+ " -> " +color+"\n" + e.getMessage());
        }
    }

    public int optColor(String key, int defValue) {
        throwExceptionIfReleased();

        String color = optString(key);
        if (color == null)
        {
            if (iColorFallbackList.containsKey(key))
            {
                // This uses getString, so it still throws MissingResourceException when the
                // fallback key is missing too. Only a parse failure, or a missing key with no
                // fallback, returns defValue.
                color = getString(iColorFallbackList.get(key));
            }
            else
            {
                return defValue;
            }
        }

        try
        {
            return stringToColor(color);
        }
        catch (Throwable e)
        {
            return defValue;
        }
    }

    /**
     * get json for debug and tests
     * @return json
     */
    public JSONObject getJsonProps()
    {
        return myJson;
    }

    public int optInt(String key, int defValue) {
        throwExceptionIfReleased();
        return myJson.optInt(key, defValue);
    }

    public int getInt(String key) {
        throwExceptionIfReleased();
        try
        {
            // Any failure, whether a missing key or a non-numeric value, is reported as
            // MissingResourceException.
            return myJson.getInt(key);
        }
        catch (Throwable e)
        {
            throw new MissingResourceException("integer does not exists in json - " + key, "Integer", key);
        }
    }

    public boolean getBoolean(String key)
    {
        throwExceptionIfReleased();
        try
        {
            return myJson.getBoolean(key);
        }
        catch (Throwable e)
        {
            throw new MissingResourceException("boolean does not exists in json - " + key, "Boolean", key);
        }
    }

    public String getName()
    {
        throwExceptionIfReleased();
        return getString("keyboardThemeName");
    }

    public void setName(String name) throws JSONException
    {
        throwExceptionIfReleased();
        myJson.put("keyboardThemeName", name);
    }

    /**
     * get a string from json
     * @param key name of the attribute
     * @return String from assets
     * @throws MissingResourceException if the string was not found in json
     */
    public String getString(String key) {
        throwExceptionIfReleased();
        try
        {
            return myJson.getString(key);
        }
        catch (Throwable e)
        {
            throw new MissingResourceException("String name does not exists in json - " + key, "String", key);
        }
    }

    /**
     * get a string from json
     * @param key name of the attribute
     * @param defaultval value to return default value that might be null
     * @return String from assets
     */
    public String optString(String key, String defaultval) {
        throwExceptionIfReleased();
        return myJson.optString(key, defaultval);
    }

    /**
     * get a string from json. value is null if key not found.
     * @param key name of the attribute. if not found the return value will be null
     * @return String from assets or null
     */
    private String optString(String key) {
        throwExceptionIfReleased();
        return myJson.optString(key, null);
    }

    /**
     * convert a string to corresponding color
     * @param color the string that contains a color(for example "#ffaabb". if the string have ',' then the values
     *              will be red,green,blue,alfa)
     * @return color
     */
    private int stringToColor(String color)
    {
        // Exactly four comma-separated parts are read as red,green,blue,alpha, e.g. "255,0,0,128"
        // gives argb(128,255,0,0). Spaces such as "255, 0" make parseInt throw. Any other text,
        // including "255,0,0", goes to Color.parseColor, which throws on it.
        String[] component = color.split(",");
        if (component.length == 4)//this has alpha
        {
            return Color.argb(Integer.parseInt(component[3]),
                    Integer.parseInt(component[0]),
                    Integer.parseInt(component[1]),
                    Integer.parseInt(component[2]));
        }
        return Color.parseColor(color);
    }

    /*.........................@DynamicDrawable.......................*/
    /**
     * add a dynamic drawable to the cache.
     * @param key the key of the drawable
     * @param bitmap the bimap we want to create our drawable from
     */
    public void addDynamicDrawable(String key, Context context, Bitmap bitmap)
    {
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        BitmapAsset bAsset = new BitmapAsset(context.getResources(), bitmap, null);
        // Dynamic drawables share the cache with theme images. A key equal to a theme drawable
        // name is therefore returned by getDrawable instead of the file, for the orientation it
        // was added in.
        addDrawableToCache(key, bAsset, isLandscape);
    }

    /**
     * return the dynamic drawable
     * @param key the key of the drawable
     * @param context the context for which the drawable should be created
     */
    public Drawable getDynamicDrawable(String key, Context context)
    {
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // This looks only in the cache: a drawable added in portrait is not found in landscape,
        // and the reverse.
        return getDrawableFromCache(key, context, isLandscape);
    }

    /*......................Private Utils.............................*/
    /**
     * close a stream
     */
    private void closeStream(InputStream is) {
        try
        {
            if (is != null)
                is.close();
        }
        catch (IOException e) {
            //other exceptions should be catch outside
        }
    }

    /**
     * close a stream
     */
    private void closeStream(InputStreamReader is) {
        try
        {
            if (is != null)
                is.close();
        }
        catch (IOException e) {
            //other exceptions should be catch outside
        }
    }

    /**
     * return a flag indicating if to use the spaces between keys.
     * this value is set from themeInfo json.
     * @return true if to use the spaces otherwise false
     */
    public boolean hasSpacesBetweenKeys()
    {
        if (hasSpacesBetweenKeys == null)
        {
            // A missing or non-boolean value throws and leaves the field null, so the next call
            // reads the json again. Once read, the value is fixed for the life of this object.
            hasSpacesBetweenKeys = getBoolean("hasSpacesBetweenKeys");
        }
        return hasSpacesBetweenKeys.booleanValue();
    }

    /**
     * for if the current theme is dark.
     * this gets it's value form themeInfoJson.
     * @return true if the current theme is dark otherwise false
     */
    public boolean isDark()
    {
        if (isDark == null)
        {
            isDark = getBoolean("isDark");
        }
        return isDark.booleanValue();
    }

    public void throwExceptionIfReleased()
    {
        if (iReleased)
        {
            throw new IllegalStateException("You are trying to work with released theme props! " +
                    "Make sure you are not keeping old theme props as data-member. You should call getSelectedKeyboardThemeProps() to work with the current one");
        }
    }

    /**
     * gets the drawable from the cache
     * @param fullDrawableName the name of the drawable that contains the full path from theme root.
     * @param context the Context
     * @param isLandscape flag for lanscape mode
     * @return Drawable or null if does not exist
     */
    private Drawable getDrawableFromCache(String fullDrawableName, Context context, boolean isLandscape)
    {
        // In landscape the drawable is kept in cache under the landscape key
        if(isLandscape==true)
            fullDrawableName = "land/" + fullDrawableName;
        BitmapAsset bAsset = iLoadedAssets.get(fullDrawableName);
        // the drawable is named with the cache key
        return bAsset!=null ? bAsset.generateDrawable(fullDrawableName) : null;
    }



    /**
     * This is an inner (non-static) class, so its drawables take the theme id from the enclosing
     * KBThemeProps.
     */
    class BitmapAsset
    {
        public BitmapAsset(Resources res, Bitmap bmp, Rect ninePadding)
        {
            if (bmp == null)
                throw new NullPointerException("Can't create BitmapAsset with null bitmap!");
            this.resource = res;
            this.bitmap = bmp;
            this.ninePatchPadding = ninePadding;
        }
        private Resources resource;
        private Bitmap bitmap;
        private Rect ninePatchPadding;

        public void recycle()
        {
            if (bitmap != null && !bitmap.isRecycled())
            {
                bitmap.recycle();
            }
        }

        /**
         * Every drawable made here shares this one Bitmap, so recycling it affects all of them.
         * The nine-patch choice rests on the padding being non-null, not on the chunk.
         */
        public Drawable generateDrawable(String fullDrawableName)
        {
            if (isNinePatch())
            {
                GingerNinePatchDrawable npd = new GingerNinePatchDrawable(resource, bitmap, bitmap.getNinePatchChunk(), ninePatchPadding, null, getThemeID(), fullDrawableName);
                return npd;
            }
            else
                return new ThemeBitmapDrawable(resource, bitmap, getThemeID(), fullDrawableName);
        }

        public boolean isNinePatch()
        {
            return ninePatchPadding != null;
        }
    }

    /**
     * Save json props on the disk
     */
    public void saveJsonInfo() throws Throwable {

            // This is always true for objects built by the shown constructor. Nothing is written
            // unless isFromAssets is changed afterwards, so setName only changes the json in
            // memory.
            if(isFromAssets)//don't edit asset files because they are read only
                return;

            String jsonFile = basePath+"/"+themeID+"/themeInfo.json";
            File file = new File(jsonFile);
            FileOutputStream os = new FileOutputStream(file);
            //get current json info
            String strJsonInfo = myJson.toString(3);
            os.write(strJsonInfo.getBytes());
            Utils.closeStream(os);
    }


}
