package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.StartActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The start and the main job: text typed into the editor is checked by the correction service. */
public class EditorTest extends HostedApp {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static Activity startApp() throws Exception {
        return Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName()));
    }

    @Test
    public void typedTextGetsItsMistakesCounted() throws Exception {
        Activity main = startApp();
        assertEquals(MainActivity.class, main.getClass());
        EditText editor = main.findViewById(R.id.txtEditor);
        editor.requestFocus();
        editor.append("This is a smple sentence with a error.");
        TextView count = main.findViewById(R.id.tvCorrectionCount);
        await(() -> count.getText().toString().equals("2"));
        assertEquals("2", count.getText().toString());
        assertTrue(server.StandInServer.requests().toString().contains("/correction/v1/document"));
    }
}
