/*
 * Shows autocomplete suggestions as rows of custom_list_view, each displaying the name of an
 * AutocompleteResponse. Items are kept in a private list alongside ArrayAdapter's own storage. The
 * count and item lookups read only that private list, so add and clear must keep both in step.
 */
package de.evvinix.gemo.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.R;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteAdapter extends ArrayAdapter
{
    /**
     * Raw list holding every item passed to add, in insertion order. getCount and getItem index
     * into it, and getView casts its entries to AutocompleteResponse.
     */
    List list = new ArrayList();

    public AutocompleteAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
    }

    public void add(Object object)
    {
        super.add(object);
        list.add(object);
    }

    public int getCount()
    {
        return this.list.size();
    }

    public Object getItem(int position)
    {
        return this.list.get(position);
    }

    public void clear()
    {
        super.clear();
        list.clear();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        DatenHaendler daten;
        // A new row gets inflated and its TextView cached in a holder stored as the tag. A
        // recycled row reuses that holder without searching its views again.
        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(this.getContext().LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.custom_list_view, parent, false);
            daten = new DatenHaendler();
            daten.name = (TextView)row.findViewById(R.id.custom_list_view_Item);
            row.setTag(daten);
        }
        else
        {
            daten = (DatenHaendler)row.getTag();
        }

        AutocompleteResponse stat = (AutocompleteResponse) getItem(position);
        daten.name.setText(stat.name);

        return row;
    }

    static class DatenHaendler
    {
        TextView name;
    }
}
