/*
 * List adapter showing each message string as one TextView row, red when the text contains a fixed
 * marker phrase and green otherwise. GSMActivity builds it over its static message list, so rows
 * added through the adapter land in that same list.
 */
package com.example.appgt85.Link;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.appgt85.R;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<String> {
    private int selectedPosition;
    private LayoutInflater mInflater;
    private int viewResourceId;
    private ArrayList<String> items;

    public CustomAdapter (Activity context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewResourceId = resource;
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Reuses the recycled row when one is given, else inflates the constructor's resource,
        // whose root must be a TextView or the cast fails.
        TextView view = (TextView) convertView;

        if (view == null) view = (TextView) mInflater.inflate(viewResourceId, null);

        view.setText(items.get(position));
        // The colour is chosen again on every bind, so a recycled red row turns green when rebound
        // to text without the marker.
        if (view.getText().toString().indexOf("Внимание!") != -1) {
            view.setBackgroundResource(R.drawable.draw_alarm_red);
        }
        else {
            view.setBackgroundResource(R.drawable.draw_alarm_green);
        }
        return view;
    }

    public void setSelected(int position) {
        selectedPosition = position;
    }
}
