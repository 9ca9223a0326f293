/*
 * Shows a splash layout for 2000 ms, then routes by the LogIn preference: to OfflineOnlineActivity
 * when it is true, otherwise to LoginActivity.
 */
package solutions.tally.gettallydata.Changes.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import solutions.tally.gettallydata.R;

public final class SplashActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_splash);
    (new Handler()).postDelayed(new Runnable() {
      @Override
      public final void run() {
        SplashActivity.this.finish();

        if (PreferenceManager.getDefaultSharedPreferences(SplashActivity.this.getApplicationContext()).getBoolean("LogIn", false)) {
          SplashActivity.this.startActivity(new Intent(SplashActivity.this, OfflineOnlineActivity.class));
        } else {
          SplashActivity.this.startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        }

      }
    }, 2000L);
  }
}
