package solutions.tally.gettallydata.Changes.Activity;

import android.content.Context;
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
    (new Handler()).postDelayed((Runnable)(new Runnable() {
      @Override
      public final void run() {
        SplashActivity.this.finish();

        Context context;
        if (PreferenceManager.getDefaultSharedPreferences(SplashActivity.this.getApplicationContext()).getBoolean("LogIn", false)) {
          context = (Context)SplashActivity.this;
          SplashActivity.this.startActivity(new Intent(context, OfflineOnlineActivity.class));
        } else {
          context = (Context)SplashActivity.this;
          SplashActivity.this.startActivity(new Intent(context, LoginActivity.class));
        }

      }
    }), 2000L);
  }
}
