/*
 * Backs a navigation list whose rows show an item's text, its icon when the icon resource is
 * positive, and a count badge when its amount is positive. The adapter keeps its own items list
 * next to the base ArrayAdapter's storage. getCount and getItem read only items, so rows are drawn
 * from that list. add writes to both lists, while update replaces an entry in items alone and then
 * asks the view to redraw.
 */
package com.ixmetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmetec.R;
import com.ixmetec.model.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationArrayAdapter extends ArrayAdapter {

    private List<NavigationItem> items;
    private Context context;
    private int resourceId;
    /**
     * Cap for the badge: an amount above this value is shown as this value followed by a plus
     * sign.
     */
    private int MAX_AMOUNT = 99;

    public NavigationArrayAdapter(Context context, int resourceId) {
        super(context, resourceId);
        // The short constructor starts from an empty list, so the base adapter and items are both
        // empty until add is called.
        items = new ArrayList<NavigationItem>();
        this.context = context;
        this.resourceId = resourceId;
    }

    /**
     * items becomes the caller's list itself, so add and update change that list. The base
     * adapter keeps its own copy, so add appends to each list once.
     */
    public NavigationArrayAdapter(Context context, int resource, List<NavigationItem> objects) {
        super(context, resource, new ArrayList<NavigationItem>(objects));
        this.context = context;
        this.resourceId = resource;
        this.items = objects;
    }

    public void add(NavigationItem object) {
        items.add(object);
        super.add(object);
    }

    /**
     * pos must be a valid index in items, or List.set throws IndexOutOfBoundsException.
     * notifyDataSetChanged makes the list rebind its rows so the new item appears.
     */
    public void update(int pos, NavigationItem item) {
        items.set(pos, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public NavigationItem getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Only a new row is inflated. A recycled row already has the layout, and every view below
        // is reset, so nothing from the previous item is left on it.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resourceId, parent, false);
        }

        TextView textView = (TextView) row.findViewById(R.id.textItem);
        ImageView imageView = (ImageView) row.findViewById(R.id.imageIcon);
        TextView textAmount = (TextView) row.findViewById(R.id.textAmount);
        LinearLayout layoutTextAmount = (LinearLayout) row.findViewById(R.id.layoutTextAmount);

        NavigationItem item = getItem(position);

        textView.setText(item.text);

        if (item.resourceIcon > 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(item.resourceIcon);
        } else {
            // INVISIBLE still keeps the icon's space in the row, unlike GONE.
            imageView.setVisibility(View.INVISIBLE);
        }

        //Amount
        if (item.amount > 0) {
            layoutTextAmount.setVisibility(View.VISIBLE);
            // Example: amount 120 shows "99+" and amount 7 shows "7". An amount of 0 or below
            // takes the else branch and hides the badge.
            textAmount.setText(String.format("%s",((item.amount > MAX_AMOUNT) ? MAX_AMOUNT +"+" : item.amount)));

        } else {
            layoutTextAmount.setVisibility(View.INVISIBLE);
        }

        return row;
    }

}//class
