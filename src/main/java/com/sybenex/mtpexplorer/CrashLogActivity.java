package com.sybenex.mtpexplorer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows the stack traces that CrashLogExceptionHandler appended to its app-private file.
 */
public class CrashLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(readLog());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }

    /**
     * @return The log's text, or an empty string while there is no log.
     */
    private String readLog() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (FileInputStream reader = openFileInput(CrashLogExceptionHandler.FILENAME)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = reader.read(buffer)) != -1) {
                log.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // No crash has been logged yet.
        }
        return log.toString();
    }
}
