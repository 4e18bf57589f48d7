/*
 * Keeps a personal-vocabulary JSON file for each language in the app's data folder and syncs it
 * with a suggestion generator. The constructor calls setNewLang, which first moves any copy of the
 * file from external storage into the data folder, then makes sure the file exists. getWPPData
 * returns the file's whole text, and saveToDisk overwrites it with the generator's current JSON.
 * The static helpers build the same path, so they can check, delete or wipe the data without an
 * instance.
 */
package com.evvofen.writer.internal.view.wp;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import com.evvofen.writer.internal.utils.DiskUtils;
import com.evvofen.writer.internal.utils.Utils;

import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class WPPersonalVocabilary {

    public static final String TAG = WPPersonalVocabilary.class.getName();
    public static final String MAIN_DIR = "wp_personalization";
    /**
     * Gates only log() and the debug line in setNewLang; the Log.e and loadJSON's Log.d calls
     * always run.
     */
    private static boolean DBG = false;

    /**
     * Reassigned on every setNewLang; both reads and saves use it, so they follow the current
     * language.
     */
    private String jsonFilePath;

    public ISuggestionGeneratorFacade mSuggestionsGenerator = null;


    private void log(String s) {
        if (DBG)
            Log.d(TAG, s);
    }

    public WPPersonalVocabilary(String languageFileName, Context context, ISuggestionGeneratorFacade mSuggestionsGenerator) {
        super();
        setNewLang(languageFileName, context, mSuggestionsGenerator);
    }


    public void setNewLang(String languageFileName, Context context, ISuggestionGeneratorFacade mSuggestionsGenerator) {
        this.mSuggestionsGenerator = mSuggestionsGenerator;
        // The migration runs before the existence check so that a moved file is found and no empty
        // file is created in its place.
        checkForWPPVExternal(languageFileName, context);
        String dataFolderPath = getDataFolder(context);
        jsonFilePath = getDataFilePath(languageFileName, context);
        File jsonFile = new File(jsonFilePath);
        if (!jsonFile.exists()) {
            if (DBG)
                Log.d(TAG, "jsonFilePath does not exists, creating new file at path: " + jsonFilePath);
            try {
                // The folder must exist before createNewFile, which throws IOException when the
                // parent is missing; a failure is only logged.
                new File(dataFolderPath).mkdirs();
                jsonFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "could not create json file", e);
            }
        }
    }

    // Moves a personalization file left in external storage into the internal data folder.
    private void checkForWPPVExternal(String languageFileName, Context context) {

        // Without write permission on external storage, the migration is skipped silently.
        if (!Utils.checkForPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        try {

            String basePath = context.getExternalFilesDir(null) + "/wp_personalization/";
            String lastFilePath = basePath + languageFileName + ".json";

            log("checking if file exists in external: " + lastFilePath);

            File file = new File(lastFilePath);
            if (file.exists()) {

                log("file exists, trying to move to new location");

                String newFilePath = getDataFolder(context);
                File newFile = new File(newFilePath);
                if (!newFile.exists())
                    newFile.mkdir();

                newFilePath += languageFileName + ".json";
                newFile = new File(newFilePath);

                log("trying to rename to: " + newFile);

                // If copy throws, the catch is reached before delete, so the external file stays
                // and is tried again on the next setNewLang.
                DiskUtils.copy(file, newFile);
                log("trying to delete old file");
                file.delete();
            } else {
                log("file does not exists");
            }
        } catch (Exception e) {

            log("ERROR: " + e.getMessage());
        }
    }

    public String getWPPData() {
        log("getWPPData");
        String data = loadJSON(jsonFilePath);
        return data;
    }

    /**
     * Sizes the buffer from available() and reads once. A freshly created file gives a size of 0
     * and returns "". An IOException such as a missing file also returns "", so callers get an
     * empty string and never null.
     */
    private String loadJSON(String filePath) {
        String json = null;
        try {
            InputStream is = new FileInputStream(filePath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            Log.d(TAG, "could not loadJSON WP Personal JSON", e);
            return "";
        }
        log("loadJSON: " + json);
        return json;
    }


    public void saveToDisk() {

        log("saveToDisk");

        // A save without a generator, or with empty JSON from it, returns early, so a save never
        // truncates the existing file to nothing.
        if (mSuggestionsGenerator == null) {
            log("mSuggestionsGenerator==null");
            return;
        }

        String jsonAsString = mSuggestionsGenerator.getPersonalVocabJson();

        if (jsonAsString == null || jsonAsString.isEmpty()) {
            log("Got empty jsonAsString");
            return;
        }

        log("writing to file: " + jsonAsString);

        try {
            // FileWriter is opened without append, so the whole file is replaced by the new JSON.
            FileWriter file = new FileWriter(jsonFilePath);
            file.write(jsonAsString);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e(TAG, "could not write entry to WP Personal JSON", e);
        }

    }

    /**
     * Static, so callers can remove one language's data without building an instance, which would
     * create the file again.
     */
    public static void deleteDataFile(String languageFileName, Context context) {
        String filePath = getDataFilePath(languageFileName, context);
        File file = new File(filePath);
        file.delete();
    }

    private static String getDataFilePath(String languageFileName, Context context) {
        String fileFolder = getDataFolder(context);
        return fileFolder + languageFileName + ".json";
    }

    public static boolean isDataFileExists(String languageFileName, Context context) {
        String filePath = getDataFilePath(languageFileName, context);
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Ends with a slash so that callers can append the file name directly, e.g. "en" gives
     * ".../wp_personalization/en.json".
     */
    private static String getDataFolder(Context context) {
        return DiskUtils.getFilesDir(context, true) + "/" + MAIN_DIR + "/";
    }

    /**
     * Deletes every language's file together with the folder; a later setNewLang recreates the
     * folder with mkdirs.
     */
    public static void removeEntireDataFolder(Context context){
        String dataFolder = getDataFolder(context);
        DiskUtils.recursiveDelete(new File(dataFolder));
    }
}
