package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivitySmokeTest {
    @Test
    public void launches() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorlalor.radyokulesi", MainActivity.class.getName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        assertTrue(HostRunner.runUntil(DataManager::hasStations, 20000));
        HostRunner.runUntil(() -> false, 2000);
        ListView list = a.findViewById(android.R.id.list);
        System.out.println("LIST " + (list == null ? null : list.getCount()));
    }
}
