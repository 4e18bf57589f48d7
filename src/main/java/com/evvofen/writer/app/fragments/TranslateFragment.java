/*
 * Translates free text into a language chosen from the service's list, with the source language
 * detected automatically. onCreateView builds the text box, spinner, button and result view, then
 * starts loadLanguages. translate needs that list, so a request made before the list is loaded
 * sets iTranslateWhenLanguagesLoaded and runs again from onInitSuccess. Text handed in from
 * outside waits in iTextToTranslate until onResume puts it in the box and translates it. Results,
 * errors and language-list failures are all written into iResult, and the loading dialog stays up
 * for the length of each translation request.
 */
package com.evvofen.writer.app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvofen.writer.app.TranslateService;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.translation.Language;
import com.evvofen.writer.translation.TranslationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The translate tool: a text box, the language to translate into (the service's list) and the
 * translation. The source language is detected by the service.
 */
public class TranslateFragment extends BaseFragment {

    /**
     * Text to translate once the view is shown, set by setTextToTranslate.
     */
    private String iTextToTranslate;
    /**
     * Text box. It is null until onCreateView runs, which is why onResume checks it before using a
     * pending text.
     */
    private EditText iInput;
    /**
     * Its positions match the indexes of iLanguages, because its adapter is built from that list
     * in the same order.
     */
    private Spinner iTargetLanguage;
    private TextView iResult;
    /**
     * Target languages in spinner order. The list is empty until TranslateService init succeeds.
     */
    private final List<Language> iLanguages = new ArrayList<>();
    /**
     * Set when a translation waits for the language list.
     */
    private boolean iTranslateWhenLanguagesLoaded;

    public TranslateFragment() {
        setFragmentName("Translate");
    }

    public TranslateFragment(MainActivity aActivity) {
        super(aActivity);
        setFragmentName("Translate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = reuseContentView();
        if (view != null) {
            return view;
        }

        LinearLayout layout = new LinearLayout(iContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 8dp converted to pixels, used on all four sides.
        int padding = (int) (8 * iContext.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        iInput = new EditText(iContext);
        iInput.setHint("Text to translate");
        iInput.setGravity(Gravity.TOP);
        iInput.setMinLines(3);
        layout.addView(iInput);

        LinearLayout languageRow = new LinearLayout(iContext);
        languageRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(iContext);
        label.setText("Translate into");
        languageRow.addView(label);
        iTargetLanguage = new Spinner(iContext);
        // Width 0 with weight 1 lets the spinner fill the row between the label and the button.
        languageRow.addView(iTargetLanguage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button translateButton = new Button(iContext);
        translateButton.setText("Translate");
        translateButton.setOnClickListener(v -> translate());
        languageRow.addView(translateButton);
        layout.addView(languageRow);

        ScrollView scrollView = new ScrollView(iContext);
        iResult = new TextView(iContext);
        iResult.setTextSize(18);
        // Selectable, so the translated text can be copied.
        iResult.setTextIsSelectable(true);
        scrollView.addView(iResult);
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        iContentView = layout;
        // The list load starts with the view, so the spinner is usually filled before the first
        // translation. A reused view skips this call and keeps the list it has.
        loadLanguages();
        return iContentView;
    }

    /**
     * Fills the language list from TranslateService, which loads it once per process.
     */
    private void loadLanguages() {
        TranslateService.init(new TranslateService.OnInit() {
            @Override
            public void onInitSuccess() {
                // Cleared first, so a second init callback, such as one from the reload in
                // translate, does not add the languages twice.
                iLanguages.clear();
                iLanguages.addAll(TranslateService.getLanguagesForTranslation());
                List<String> names = new ArrayList<>();
                for (Language language : iLanguages) {
                    names.add(language.languageName);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(iContext, android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                iTargetLanguage.setAdapter(adapter);
                // A translation that waited for the list runs once, here. The flag is cleared
                // before translate, so translate does not start another load.
                if (iTranslateWhenLanguagesLoaded) {
                    iTranslateWhenLanguagesLoaded = false;
                    translate();
                }
            }

            @Override
            public void onInitFailure(Throwable t) {
                // Any pending translation is dropped, and the next Translate tap starts a new
                // load.
                iTranslateWhenLanguagesLoaded = false;
                iResult.setText("The list of languages could not be loaded. Check the internet connection and try again.");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pending text is read and cleared first, so it is translated only once even if the
        // screen resumes again.
        String text = iTextToTranslate;
        iTextToTranslate = null;
        // A null or whitespace-only text leaves the box untouched. A text that arrives before the
        // box exists is not translated.
        if (iInput != null && text != null && !text.trim().isEmpty()) {
            iInput.setText(text);
            translate();
        }
    }

    /**
     * The text is put in the box and translated when the screen is shown; empty text leaves the box
     * as it is.
     */
    public void setTextToTranslate(String aText) {
        iTextToTranslate = aText;
    }

    private void translate() {
        String text = iInput.getText().toString().trim();
        // An empty or whitespace-only box does nothing and shows no message.
        if (text.isEmpty()) {
            return;
        }
        if (iLanguages.isEmpty()) {
            // The service finished init but offers no languages, so reloading would not help.
            if (TranslateService.beenInit()) {
                iResult.setText("No languages are available for translation.");
                return;
            }
            // The list is still loading, or failed to load before: translate once it is here.
            if (!iTranslateWhenLanguagesLoaded) {
                // The flag keeps repeated taps during one load from starting more loads.
                iTranslateWhenLanguagesLoaded = true;
                loadLanguages();
            }
            return;
        }
        // The spinner position indexes iLanguages directly.
        String target = iLanguages.get(iTargetLanguage.getSelectedItemPosition()).languageCode;
        showLoadingDialog();
        // The source is Language.AUTO_DETECT, and the trimmed text is passed as the last argument.
        TranslateService.getInstance().doTranslationFromToLanguage(Language.AUTO_DETECT, target, new TranslationListener() {
            // TranslatorWS reports (translated text, detected source language, translation engine).
            @Override
            public void onTranslationSuccess(String aTranslatedText, String aSourceLanguage, String anEngine) {
                hideLoadingDialog();
                iResult.setText(aTranslatedText);
            }

            @Override
            public void onTranslationError(String aError) {
                hideLoadingDialog();
                // A null error carries no message from the service and is shown as a connection
                // hint.
                iResult.setText(aError != null ? "Translation failed: " + aError : "Translation failed. Check the internet connection and try again.");
            }

            @Override
            public void onUnrecognizedLanguage() {
                hideLoadingDialog();
                iResult.setText("The language of the text was not recognised.");
            }

            // Detection callbacks are ignored; only translation outcomes change the screen.
            @Override
            public void onDetectionSuccess(String aLanguage) {
            }

            @Override
            public void onDetectionError(String aError) {
            }
        }, text);
    }

    @Override
    public EditText getFragmentEditText() {
        // The translate box serves as this fragment's edit text.
        return iInput;
    }
}
