package com.lorlalor.radyokulesi.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.lorlalor.radyokulesi.R;

/**
 * The options screen: the user settings that LocalDataManager reads from the default shared
 * preferences, under the same keys.
 */
public class OptionsActivity extends AppCompatActivity {

    public static class OptionsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.options, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new OptionsFragment()).commit();
        }
    }
}
