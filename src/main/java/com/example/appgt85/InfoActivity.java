package com.example.appgt85;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.appgt85.Link.CustomAdapter;
import com.example.appgt85.Link.GSMActivity;

import java.util.ArrayList;

/**
 * Shows the messages of the GSM screen: the "listMSG" extra, or GSMActivity.listMSG when opened
 * from the notification.
 */
public class InfoActivity extends AppCompatActivity {

    /**
     * True while the screen is shown; PresenterLink then calls updateView instead of opening it.
     */
    public static boolean active = false;
    private static CustomAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_form);
        setTitle(R.string.title_activity_info);
        ArrayList<String> listMSG = (ArrayList<String>) getIntent().getSerializableExtra("listMSG");
        if (listMSG == null) listMSG = new ArrayList<>(GSMActivity.listMSG);
        adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, listMSG);
        ((ListView) findViewById(R.id.listInfo)).setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Shows the entries added to GSMActivity.listMSG since the screen was opened.
     */
    public static void updateView() {
        for (int i = adapter.getCount(); i < GSMActivity.listMSG.size(); i++)
            adapter.add(GSMActivity.listMSG.get(i));
        adapter.notifyDataSetChanged();
    }
}
