/*
 * Lists the page titles from one string array and, on a tap, starts the activity whose class name
 * sits at the same position in a second array, so both arrays must stay in step.
 */
package com.mivorio.dev455392.app972920;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home page: lists the app's pages by title and opens the tapped one.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView pages = new ListView(this);
        pages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_page_titles)));
        pages.setOnItemClickListener(this);
        setContentView(pages);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String page = getResources().getStringArray(R.array.home_page_classes)[position];
        // The class name is resolved within this app; a name no activity declares makes
        // startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, page));
    }
}
