/*
 * Reads the station list from DataManager once and fills the spinner with the names in the same
 * order, so a spinner position indexes that list. The button turns the picked hour and minute into
 * the next future moment, schedules the alarm through SessionManager and closes the screen.
 */
package com.lorlalor.radyokulesi.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sets the alarm: the user picks a time and a station, and the alarm plays that station at the
 * next such time of day.
 */
public class AlarmSetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Station> stations = DataManager.getStations();
        // With no stations there is nothing to pick, so the screen closes before its layout is
        // set.
        if (stations == null || stations.isEmpty()) {
            Toast.makeText(this, R.string.alarm_no_stations, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_alarm_set);
        TimePicker timePicker = findViewById(R.id.alarm_time_picker);
        timePicker.setIs24HourView(true);

        ArrayList<String> names = new ArrayList<>();
        for (Station station : stations) names.add(station.getName());
        Spinner stationSpinner = findViewById(R.id.alarm_station_spinner);
        stationSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        Station current = PlayingManager.getCurrentStation();
        // Preselects the station now playing when the list holds it, matched by equals.
        if (current != null && stations.contains(current)) stationSpinner.setSelection(stations.indexOf(current));

        findViewById(R.id.alarm_set_button).setOnClickListener(v -> {
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            time.set(Calendar.MINUTE, timePicker.getMinute());
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            // Example: at 22:30:15, picking 07:00 gives today 07:00:00, already past, so tomorrow;
            // picking 22:30 gives 22:30:00, also not after now, so it too moves a day.
            if (time.getTimeInMillis() <= System.currentTimeMillis()) time.add(Calendar.DAY_OF_MONTH, 1);
            // The position matches because the names were added in the stations' order.
            Station station = stations.get(stationSpinner.getSelectedItemPosition());
            SessionManager.scheduleAlarm(this, new LocalDataManager.Alarm(station, time.getTimeInMillis()));
            finish();
        });
    }
}
