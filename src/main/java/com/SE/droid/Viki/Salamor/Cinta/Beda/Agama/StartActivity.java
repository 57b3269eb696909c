/*
 * Builds a plain list of screen titles from one string array and, on a tap, starts the activity
 * whose class name sits at the same position in a second array. The two arrays must stay in step,
 * index for index, and the class array needs at least as many entries as the title array.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens (R.array.start_screen_classes) by their titles
 * (R.array.start_screen_titles) and opens the one tapped. Each screen's Up leads back here.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built in code and serves as the whole content view, so no layout resource is
        // involved.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.start_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read again on each tap rather than kept in a field; position indexes this array just as
        // it indexed the titles.
        String[] classes = getResources().getStringArray(R.array.start_screen_classes);
        // setClassName with this context takes the app's own package, so each entry must be the
        // fully qualified name of an activity the app declares.
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
