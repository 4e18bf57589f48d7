/*
 * Describes one keyboard theme stored in its own folder under a parent path, reading assets for
 * preinstalled themes and the file system otherwise. The constructor reads and parses
 * themeInfo.json eagerly. It turns a read or parse failure into MissingResourceException, so a
 * constructed instance always has a name. The preview image is decoded lazily by getDrawable,
 * cached, and freed again by releaseInfo.
 */
package com.evvofen.writer.internal.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evvofen.writer.internal.utils.BitmapUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.MissingResourceException;

import org.json.JSONException;
import org.json.JSONObject;

public class KBThemeInfo {
    private static final boolean DBG = false;

    private static final String TAG = "KBThemeInfo";
    private Context iContext;
    private String iThemeId;
    private FileAccess iFileAccess;
    private String iPath;
    private String iThemeName;
    private Date iDateCreated;
    private boolean iIsPreinstalled;
    private boolean iIsDeletable;
    private boolean iIsHidden;
    private boolean iIsGeneratedTheme;
    private Drawable iThemeDrawable;

    /**
     * Preinstalled themes are read through assets and are never deletable; other themes are read
     * from disk and are deletable.
     */
    public KBThemeInfo(Context aContext, String aThemeId, String aParentPath, boolean aIsPreinstalledTheme) {
        System.currentTimeMillis();
        this.iContext = aContext;
        this.iThemeId = aThemeId;
        this.iPath = aParentPath;
        this.iFileAccess = new FileAccess(aContext, aIsPreinstalledTheme);
        this.iIsPreinstalled = aIsPreinstalledTheme;
        this.iIsDeletable = (!aIsPreinstalledTheme);
        InputStream stream = null;
        try {
            // Expected layout is parent/themeId/themeInfo.json; lines are concatenated without
            // separators before parsing, which JSON tolerates.
            stream = this.iFileAccess.open(aParentPath + "/" + this.iThemeId + "/themeInfo.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while (true) {
                line = reader.readLine();
                if (line == null)
                    break;
                builder.append(line);
            }
            JSONObject json = new JSONObject(builder.toString());
            // getString throws when the name key is absent, which surfaces as
            // MissingResourceException; the two flags default to false.
            this.iThemeName = json.getString("keyboardThemeName");
            this.iIsHidden = json.optBoolean("isHidden", false);
            this.iIsGeneratedTheme = json.optBoolean("generatedTheme", false);
            setDateCreated();
        } catch (IOException e) {
            throw new MissingResourceException("json filename does not exists in main folder " + aThemeId, "Json", aThemeId);
        } catch (JSONException e) {
            throw new MissingResourceException("json filed is missing! " + e.toString(), "Json", aThemeId);
        } finally {
            Utils.closeStream(stream);
        }
        System.currentTimeMillis();
    }

    public boolean isDrawableLoaded() {
        return this.iThemeDrawable != null;
    }


    /**
     * getDrawable only ever caches a BitmapDrawable, so the cast holds. Clearing the field lets a
     * later getDrawable decode again instead of returning a recycled bitmap.
     */
    public void releaseInfo() {
        if (isDrawableLoaded()) {
            ((BitmapDrawable) this.iThemeDrawable).getBitmap().recycle();
            iThemeDrawable = null;
        }
    }

    /**
     * Tries parent/themeId plus each suffix from createAllPossiblePaths plus ".jpg" in order, and
     * the first readable file wins. Width and height matter only on the first successful load,
     * since the cached drawable is returned regardless of later sizes.
     */
    public Drawable getDrawable(int aWidth, int aHeight) {
        if (isDrawableLoaded()) return this.iThemeDrawable;
        byte[] bytes = null;
        Iterator<String> iterator = KBThemeProps.createAllPossiblePaths("ginger_sdk_theme_preview", this.iContext).iterator();
        // try every candidate preview path until one can be read
        while (iterator.hasNext()) {
            String suffix = iterator.next();
            try {
                String s = this.iPath + "/" + this.iThemeId + suffix + ".jpg";
                bytes = this.iFileAccess.openToByteArray(s);
                break;
            } catch (IOException e) {
                // An unreadable candidate just moves on to the next suffix.
                continue;
            } catch (OutOfMemoryError e) {
                // Running out of memory while reading returns null rather than throwing, and
                // nothing is cached, so a later call retries.
                return null;
            }
        }
        // Reached when every candidate failed with IOException or the suffix list was empty.
        if (bytes == null)
            throw new MissingResourceException("Keyboard preview does not exists! " + this.iThemeId, "Drawable", this.iThemeId);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.decodeBitmapForSize(bytes, aWidth, aHeight, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
        // A failed decode is not cached, so the next call attempts the load again.
        if (bitmap == null) return null;
        return this.iThemeDrawable = new BitmapDrawable(this.iContext.getResources(), bitmap);
    }

    private void setDateCreated() {
        File file = new File(this.iPath + "/" + this.iThemeId);
        this.iDateCreated = new Date(file.lastModified());
    }

    public String getName() {
        return this.iThemeName;
    }

    public String getId() {
        return this.iThemeId;
    }

    public boolean isDeletable() {
        return this.iIsDeletable;
    }

    public boolean isPreinstalled() {
        return this.iIsPreinstalled;
    }

    public boolean isHidden() {
        return this.iIsHidden;
    }

    public Date getDateCreated() {
        return this.iDateCreated;
    }

    /**
     * Editability follows the generatedTheme flag from themeInfo.json.
     */
    public boolean isEditable() {
        return this.iIsGeneratedTheme;
    }

    public boolean isGeneratedTheme() {
        return this.iIsGeneratedTheme;
    }
}
