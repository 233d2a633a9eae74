/*
 * Shows recordings in a list with a name label and an icon chosen by status, and narrows them as
 * the user types. The constructor snapshots the starting entries into itemsAll. The filter matches
 * against that snapshot, then publishResults clears the adapter and re-adds the matches, and
 * getView renders each row from items. Because the snapshot is fixed at construction, entries that
 * reach items later by other means are never searched.
 */
package com.app.beconn_stb;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecTVAdapter extends ArrayAdapter<RecTV>  implements
Filterable {
	private ArrayList<RecTV> items;
	private ArrayList<RecTV> itemsAll;
	private ArrayList<RecTV> suggestions;
	private final String LOGTAG = "RecTVAdapter";
	private int viewResourceId;
	public RecTVAdapter(Context context, int textViewResourceId, ArrayList<RecTV> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		// Shallow copy taken once, so every filter pass searches the full starting set even after
		// publishResults has cleared and refilled the shown list.
		this.itemsAll = (ArrayList<RecTV>) items.clone();
	    this.suggestions = new ArrayList<RecTV>();
		this.viewResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextView text;
		ImageView img;
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused, so each scroll step
		// builds fresh views.
		view = vi.inflate(viewResourceId, null);
		
		RecTV rec = items.get(position);
		if(rec != null) {
			text = (TextView) view.findViewById(R.id.label);
			img = (ImageView) view.findViewById(R.id.icon);
			Log.i(LOGTAG, "ADAPTER: "+rec.getName());
			text.setText(rec.getName());
			// The tag joins id and status with a dash, e.g. id 12 with status v gives 12-v, so
			// both can be read back from the label alone.
			text.setTag(rec.getId()+"-"+rec.getStatus());
			// Statuses other than r, v and s leave the icon as the layout defines it.
			if(rec.getStatus().equals("r"))
				img.setImageResource(R.drawable.rec);
			if(rec.getStatus().equals("v"))
				img.setImageResource(R.drawable.video);
			if(rec.getStatus().equals("s"))
				img.setImageResource(R.drawable.subvideo);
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
                    suggestions = new ArrayList<RecTV>();
                    for (RecTV rec : itemsAll) {
                            // Both sides are lowercased before the prefix test, so typing ne keeps
                            // News but not Channel news.
                            if(rec.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                                    suggestions.add(rec);
                            }
                    }
        	} else {
        			Log.i(LOGTAG, "if");
                    // This assigns a fresh copy of the snapshot.
                    suggestions = (ArrayList<RecTV>) itemsAll.clone();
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
            // This reads this pass's own results. An empty match empties the list.
                // Clearing first makes the filtered entries replace the shown ones rather than
                // append.
                RecTVAdapter.this.clear();
                // results.values is the list built by performFiltering for this pass; count is not
                // consulted here.
                for(RecTV r : (ArrayList<RecTV>) results.values) {
                        Log.i(LOGTAG, ""+r.getName());
                        RecTVAdapter.this.add(r);
                }
                notifyDataSetChanged();
        }
        
    };
}
