package com.app.beconn_stb;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows are inflated from the resource id given to the constructor, which must contain a TextView
 * with id label.
 */
public class ProgRecTVAdapter extends ArrayAdapter<ProgRecTV>  implements
Filterable {
	private ArrayList<ProgRecTV> items;
	/**
	 * Snapshot taken at construction. Filtering always starts from it, because clear() and add()
	 * in publishResults rewrite the list that items and the adapter share. Entries added to the
	 * caller's list later never appear here.
	 */
	private ArrayList<ProgRecTV> itemsAll;
	private ArrayList<ProgRecTV> suggestions;
	private final String LOGTAG = "ProgRecTVAdapter";
	private int viewResourceId;
	public ProgRecTVAdapter(Context context, int textViewResourceId, ArrayList<ProgRecTV> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.itemsAll = (ArrayList<ProgRecTV>) items.clone();
	    this.suggestions = new ArrayList<ProgRecTV>();
		this.viewResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextView text;
		
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(viewResourceId, null);
		
		// position indexes the list as last filtered, not the full snapshot.
		ProgRecTV prgRec = items.get(position);
		if(prgRec != null) {
			text = (TextView) view.findViewById(R.id.label);
			Log.i(LOGTAG, "ADAPTER: "+prgRec.getName());
			text.setText(prgRec.getName());
			// The tag carries the entry id, kept apart from the shown name.
			text.setTag(prgRec.getId());
		}
		return view;
	}
	
	@Override
    public Filter getFilter() {
        return nameFilter;
    }
	
	// Keeps the entries whose name starts with the typed text; an empty text keeps all of them
	Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	Log.i(LOGTAG, "constraint: "+constraint);

        	// Each pass builds its own list, so the one being published is never cleared under it.
        	if(constraint != null && constraint.length() != 0) {
        			Log.i(LOGTAG, "else");
                    suggestions = new ArrayList<ProgRecTV>();
                    for (ProgRecTV prgRec : itemsAll) {
                            // This is a case-insensitive prefix match: typing "ne" keeps "News"
                            // but not "Late News".
                            if(prgRec.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                                    suggestions.add(prgRec);
                            }
                    }
        	} else {
        			Log.i(LOGTAG, "if");
                    // This assigns a fresh copy of the snapshot.
                    suggestions = (ArrayList<ProgRecTV>) itemsAll.clone();
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = suggestions;
            filterResults.count = suggestions.size();
            Log.i(LOGTAG, "size: "+items.size());
            Log.i(LOGTAG, "size: "+suggestions.size());
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	Log.i(LOGTAG, "publishResults()");

        	Log.i(LOGTAG, "size: "+suggestions.size());
            // This reads this pass's own results. When nothing matches, the list is emptied.
            	// Clearing first makes the filtered entries replace the shown ones instead of
            	// being appended after them.
            	ProgRecTVAdapter.this.clear();
                for(ProgRecTV p : (ArrayList<ProgRecTV>) results.values) {
                        Log.i(LOGTAG, ""+p.getName());
                    	ProgRecTVAdapter.this.add(p);
                }
                notifyDataSetChanged();
        }
        
    };
}
