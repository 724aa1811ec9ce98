/*
 * Shows TalkOption entries as plain text rows, inflated from the layout given to the constructor.
 * That layout needs a TextView with id textView. The options list is what getCount and getItem
 * read. add appends to it and to the base adapter's storage.
 */
package com.ixmetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixmetec.R;
import com.ixmetec.model.TalkOption;

import java.util.ArrayList;
import java.util.List;

public class TalkOptionArrayAdapter extends ArrayAdapter {

    /**
     * Starts empty for the resource-only constructor; the other constructor replaces it with the
     * caller's list.
     */
    private List options = new ArrayList<TalkOption>();
    private int resourceId;

    public TalkOptionArrayAdapter(Context context, int resource) {
        super(context, resource);
        this.resourceId = resource;
    }

    /**
     * options becomes the caller's list itself, so add writes into it. The base adapter keeps its
     * own copy, so add appends to each list once.
     */
    public TalkOptionArrayAdapter(Context context, int resource, List<TalkOption> objects) {
        super(context, resource, new ArrayList<TalkOption>(objects));
        this.resourceId = resource;
        this.options = objects;
    }

    public void add(TalkOption object) {
        options.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.options.size();
    }

    @Override
    public TalkOption getItem(int index) {
        // The cast is needed because options is a raw List.
        return (TalkOption) this.options.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when no recycled row is offered; the text is set again on every bind.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resourceId, parent, false);
        }

        TalkOption talkOptionItem = this.getItem(position);
        TextView textView = (TextView) row.findViewById(R.id.textView);
        textView.setText(talkOptionItem.getText());
        return row;
    }

}//class
