/*
 * Logs a message, then after ten seconds opens WelcomeActivity and finishes itself, so back does
 * not return here.
 */
package com.garnelio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garnelio.common.Log;

public class TestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyService test 1");
        Handler handler = new Handler();
        // The delay is 10 × 1000 = 10000 ms, and the runnable runs on the thread that created the
        // Handler.
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(TestActivity.this, WelcomeActivity.class);
                startActivity(intent);
                TestActivity.this.finish();
                Log.d("MyService test 2");
            }
        }, 10*1000);
    }

}
