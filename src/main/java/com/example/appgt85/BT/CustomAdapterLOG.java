/*
 * Shows log lines as TextViews with text size 20. It reuses a recycled row when the list passes
 * one and inflates the given layout otherwise. Rows are read straight from the list given to the
 * constructor, which ArrayAdapter also holds, so add and clear on the adapter change what getView
 * shows.
 */
package com.example.appgt85.BT;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapterLOG extends ArrayAdapter<String> {

    private int viewResourceId;
    private ArrayList<String> items;
    private int selectedPosition;
    protected static final int SELECTED_COLOR = 0xFF3366CC;
    protected static final int NO_SELECTED_COLOR = 0xFF191919;

    public CustomAdapterLOG(Activity context, int viewResourceId,
                       ArrayList<String> items) {
        super(context, viewResourceId, items);
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewResourceId = viewResourceId;
        this.items = items;
    }

    // вывод
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The layout must have a TextView as its root, or these casts fail.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            // With a null parent the root's layout parameters from the XML are not applied.
            textView = (TextView) mInflater.inflate(viewResourceId, null);
        }

        textView.setText(items.get(position));
        textView.setTextSize(20);

        return textView;
    }


    public void setSelected(int position) {
        selectedPosition = position;
    }

    private LayoutInflater mInflater;
}
