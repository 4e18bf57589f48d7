/*
 * Collects feedback text and a contact email and sends them as a single GET request. onCreate sets
 * up the action bar, takes the send button from either an additional toolbar or the options menu,
 * and fills the email spinner with device accounts plus an anonymous choice. The send button is
 * enabled only while the body has text. sendRequest builds a JSON object on a background thread,
 * URL-encodes it into the query string and shows the HTTP result in a toast, closing the screen on
 * HTTP 200.
 */
package com.evvofen.writer.app.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.view.wp.ContactsManager;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SendFeedbackActivity extends AppCompatActivity {
    private static final String TAG = "SendFeedbackActivity";
    /**
     * The whole JSON payload is appended URL-encoded after this prefix, so all feedback travels in
     * the query string.
     */
    private static final String URL = "https://www.feedback-service.example/contactus.php?json=";
    /**
     * Read timeout in milliseconds (8 seconds).
     */
    private static final int TIMEOUT_SOCKET = 8000;
    /**
     * Connect timeout in milliseconds (8 seconds).
     */
    private static final int TIMEOUT_CONNECTION = 8000;
    /**
     * Spinner label compared in sendRequest; choosing it sends a fixed placeholder address
     * instead.
     */
    private static final String ANONYMOUS = "Anonymous";
    /**
     * Spinner entry added only when the device has no accounts; choosing it swaps the spinner for
     * a free-text field.
     */
    private static final String ENTER_YOUR_EMAIL = "Enter your e-mail";
    private ArrayList<String> deviceEmailAccounts;
    private Spinner email;
    private EditText mailBody;
    /**
     * Rating taken from the intent extra "rate", defaulting to 0, and prepended to the comments.
     */
    private int rate = 0;
    private Toolbar additionalToolbar;
    /**
     * Send item, taken either from additionalToolbar in onCreate or from onCreateOptionsMenu. It
     * is null until then, which is why the text watcher checks it first.
     */
    private MenuItem sendItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_feedback);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_color)));
        actionBar.setHomeAsUpIndicator(R.drawable.clear_btn_dark_primary);
        actionBar.setDisplayShowTitleEnabled(false);

        // additional toolbar, present only in some layouts
        additionalToolbar = (Toolbar) findViewById(R.id.additional_toolbar);

        // When the additional toolbar exists it carries the send item, and onCreateOptionsMenu
        // then inflates nothing, so only one send button appears.
        if (additionalToolbar != null) {
            additionalToolbar.inflateMenu(R.menu.feedback_menu);
            sendItem = additionalToolbar.getMenu().findItem(R.id.action_send);
            sendItem.setIcon(R.drawable.send_btn_light_disabled);
            additionalToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_send) {
                        // Disabled before sending to block repeated taps while the request runs;
                        // it is enabled again only when the body text changes.
                        item.setEnabled(false);
                        sendRequest();
                    } else {
                        return false;
                    }
                    return true;
                }
            });

            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            // The HTML font tag colours the title white.
            actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.feedback) + "</font>"));
        }


        deviceEmailAccounts = ContactsManager.getDeviceEmailGoogleAccounts(this);
        // Anonymous is appended after the device accounts, so it is always the last account entry.
        deviceEmailAccounts.add(ANONYMOUS);
        email = (Spinner) findViewById(R.id.user_email);

        // A size of 1 means no device accounts, so the list becomes [Anonymous, Enter your
        // e-mail]; index 1 is therefore the entry prompt checked below.
        if (deviceEmailAccounts.size() == 1) {
            deviceEmailAccounts.add(ENTER_YOUR_EMAIL);

            email.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == 1) {
                        // The free-text field exists only in some layouts; without it, choosing
                        // the prompt does nothing. INVISIBLE keeps the spinner's space in the
                        // layout.
                        final EditText editText = (EditText) findViewById(R.id.user_email_editext);
                        if (editText != null) {
                            email.setVisibility(View.INVISIBLE);
                            View emailImage = findViewById(R.id.user_email_image);

                            if (emailImage != null) emailImage.setVisibility(View.INVISIBLE);
                            editText.setVisibility(View.VISIBLE);
                            editText.requestFocus();
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(SendFeedbackActivity.this, R.layout.email_pick_spinner_item, deviceEmailAccounts);
        email.setAdapter(adapter);

        mailBody = (EditText) findViewById(R.id.mailBody);
        mailBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The icon set depends on where the item lives: light icons on the additional
                // toolbar, dark icons on the action bar.
                if (sendItem == null) return;
                sendItem.setEnabled(editable.length() != 0);
                if (additionalToolbar != null) {
                    sendItem.setIcon(editable.length() != 0 ? R.drawable.send_btn_light_primary : R.drawable.send_btn_light_disabled);
                } else {
                    sendItem.setIcon(editable.length() != 0 ? R.drawable.send_btn_dark_primary : R.drawable.send_btn_dark_disabled);
                }
            }
        });

        rate = getIntent().getIntExtra("rate", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returns without inflating, because the send item already lives in the additional
        // toolbar.
        if (additionalToolbar != null) {
            return true;
        }
        getMenuInflater().inflate(R.menu.feedback_menu, menu);
        sendItem = menu.findItem(R.id.action_send);
        // The menu can be created after text was typed, so the initial state is taken from the
        // current body.
        sendItem.setIcon(mailBody.getText().length() != 0 ? R.drawable.send_btn_dark_primary : R.drawable.send_btn_dark_disabled);
        sendItem.setEnabled(mailBody.getText().length() != 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_send) {
            item.setEnabled(false);
            sendRequest();
            return true;
        } else if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void sendRequest() {

        // Guards against an empty body even though the send item is normally disabled in that
        // case.
        if (mailBody.getText() == null || mailBody.getText().length() == 0) {
            Toast.makeText(this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
            return;
        }

        // Network I/O runs off the main thread, where Android would throw
        // NetworkOnMainThreadException.
        new Thread() {
            @Override
            public void run() {
                Utils.setThreadName(this);

                final JSONObject jsonObject = new JSONObject();
                try {
                    // Fixed placeholder values fill the fields the form expects; only email and
                    // comments carry user data.
                    jsonObject.put("f_name", "Android");
                    jsonObject.put("l_name", "User");
                    jsonObject.put("country", "country");
                    jsonObject.put("state", "state");

                    // Starts from the spinner choice. If the free-text field is visible, its text
                    // wins instead, and blank text falls back to Anonymous.
                    String emailAddress = String.valueOf(email.getSelectedItem());

                    EditText editText = (EditText) findViewById(R.id.user_email_editext);
                    if (editText != null) {
                        if (editText.getVisibility() == View.VISIBLE) {
                            emailAddress = editText.getText().toString();
                            if (Utils.isEmpty(emailAddress)) {
                                emailAddress = ANONYMOUS;
                            }
                        }
                    }

                    // Anonymous is mapped to a fixed placeholder address; any other choice is sent
                    // as entered.
                    jsonObject.put("email", emailAddress.equals(ANONYMOUS) ? "anonymous@feedback-service.example" : emailAddress);
                    jsonObject.put("tel", "tel");
                    jsonObject.put("subject", "subject");

                    String appVersion = Pref.getPref().getAppVersion();
                    String model = Build.MODEL;
                    String deviceLocale = Locale.getDefault().toString();
                    String androidVersion = String.valueOf(Build.VERSION.RELEASE);

                    // A header line with rating, model, locale, Android version and app version,
                    // followed by a newline and the user's text, e.g. "Rating: [4], Device Info:
                    // [model], ...".
                    jsonObject.put("comments", "Rating: [" + rate + "], " +
                            "Device Info: [" + model + "], " +
                            "Device Locale: [" + deviceLocale + "], " +
                            "Android Version: [" + androidVersion + "], " +
                            "App Version: [" + appVersion + "]" + "\n" + mailBody.getText());

                    // convertURL form-encodes the entire JSON, so a space becomes "+" and a quote
                    // becomes %22.
                    URL url = new URL(URL + convertURL(jsonObject.toString()));

                    // Wrapped with Firebase Performance instrumentation so the request is
                    // measured.
                    HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
                    urlConnection.setReadTimeout(TIMEOUT_SOCKET);
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();

                    // Only HTTP 200 closes the screen; any other code shows the status and message
                    // and keeps the text for another try.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        toastOnUIThread("Your feedback has been sent");
                        finish();
                    } else {
                        toastOnUIThread("Response status: " + responseCode + ": " + urlConnection.getResponseMessage());
                    }
                } catch (Throwable e) {
                    // Any Throwable, including timeouts and I/O errors, ends up here: its message
                    // is toasted and the stack trace logged.
                    toastOnUIThread("Error occured: " + e.getMessage());
                    Log.e(TAG, "Error sending feedback", e);
                }
            }
        }.start();
    }

    /**
     * Returns the UTF-8 form-encoded string, or null if encoding throws.
     */
    public static String convertURL(String url) {
        String convertedValue = null;
        try {
            convertedValue = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertedValue;
    }

    /**
     * Toasts must be shown on the UI thread, so the background sender posts them through
     * runOnUiThread.
     */
    private void toastOnUIThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SendFeedbackActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
