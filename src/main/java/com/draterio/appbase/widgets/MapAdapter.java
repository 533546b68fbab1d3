package com.draterio.appbase.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter which allows using HashMaps as a source of the rendered contents. A Map<> is utilised instead. The view itself is based on the default
 * simple_spinner_dropdown_item layout if not specified otherwise. That view is used to represent an item in the ListView. Simply instantiate the
 * adapter and supply a Map.
 * 
 * Using this Adapter instead of SimpleCursorAdapter with difficult data formats becomes simpler. Currently, the adapter only looks for a TextView and
 * populates that View with getItem(position).toString().
 * 
 * @param K
 *            The Hashmap's Key class. Can be any class.
 * @param V
 *            The Hashmap's Value class. Can be any class.
 */
public class MapAdapter<K extends Object, V extends Object> extends BaseAdapter {

    /** Remember our context so we can use it when constructing views */
    private Context context;

    /** Pick a layout to use for each row */
    private int resource;

    /** Pick the ID of the text view to populate */
    private int textViewResourceId;

    /** The LayoutInflater used to inflate Views */
    private LayoutInflater layoutInflater;

    /** A HashMap of data from which the View's will be constructed from. */
    private Map<K, V> mData = new HashMap<K, V>();
    
    /** List of keys in no certain order. */
    private ArrayList<K> mKeys;

    /**
     * Constructor
     * 
     * @param context
     *            The context where the View associated with this adapter is running
     * @param resource
     *            Resource identifier of a view layout that defines the views for this list item. The layout file should include the TextView
     *            identified by textViewResourceId
     * @param textViewResourceId
     *            The id for the TextView that will be used.
     * @param data
     *            The Map<K, V> which will be in use.
     */
    public MapAdapter(Context context, int resource, int textViewResourceId, Map<K, V> data) {
        // Resource 0 selects the default layout and also replaces any textViewResourceId passed
        // in.
        if (resource == 0) {
            resource = android.R.layout.simple_spinner_dropdown_item;
            textViewResourceId = android.R.id.text1;
        }

        // The constructor needs a non-null map; null is only handled by switchHashMap.
        this.mData = data;
        // Positions index this snapshot of the keys, taken in the map's own iteration order, which
        // HashMap leaves unspecified. After construction, change the map only through
        // switchHashMap so the snapshot stays in step with getCount.
        this.mKeys = new ArrayList<K>(this.mData.keySet());
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Default Constructor. The default view will be based on the simple_spinner_dropdown_item layout which contains a single textview.
     * 
     * @param context
     *            The context where the View associated with this adapter is running
     * @param data
     *            The Map<K, V> which will be in use.
     */
    public MapAdapter(Context context, Map<K, V> data) {
        this(context, 0, 0, data);
    }

    @Override
    public int getCount() {
        return this.mKeys.size();
    }

    /**
     * Switch the HashMap to a different HashMap and notify the View that changes have taken place.
     * 
     * @param map
     *            The new HashMap.
     */
    public void switchHashMap(Map<K, V> map) {
        this.mData = map;
        // A null map gives an empty key list.
        this.mKeys = map != null ? new ArrayList<K>(map.keySet()) : new ArrayList<K>();
        notifyDataSetChanged();
    }

    @Override
    public V getItem(int position) {
        return this.mData.get(mKeys.get(position));
    }

    public K getKey(int position) {
        return this.mKeys.get(position);
    }
    
    private Class getKeyClass() {
        // The key type is taken from the first key only; an empty list gives null.
        return this.mKeys.size() > 0 ? this.mKeys.get(0).getClass() : null;
    }
    
    @Override
    public long getItemId(int position) {
        // Integer or Long keys become the item id, so key 42L at position 0 gives id 42. Any other
        // key type uses the position.
        return (this.getKeyClass() == Integer.class || this.getKeyClass() == Long.class) ? ((Number)this.getKey(position)).longValue() : position;
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        // A recycled view is reused and only its text is rewritten.
        View v = inView;
        if (v == null)
            v = this.layoutInflater.inflate(this.resource, parent, false);
        
        TextView textView = (TextView) v.findViewById(this.textViewResourceId);
        // Fails fast when the layout has no view with the given id.
        if (textView == null)
            throw new IllegalArgumentException("TextView doesn't exist in the layout supplied.");
        
        // Shows the value's toString(), not the key.
        textView.setText(getItem(pos).toString());
        
        return v;
    }
}
