/*
 * Adapter for the channel list that also filters it by name prefix. The constructor keeps the
 * caller's list as items, which ArrayAdapter also displays, and a clone in itemsAll. The filter
 * always searches itemsAll; publishResults then clears the shown list and refills it with the
 * matches, so getView keeps reading items.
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
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lista canali del pannello Canali. Le righe vengono dal layout passato al costruttore, che
 * deve contenere una TextView con id label.
 */
public class CanaliAdapter extends ArrayAdapter<CanaleBeconn> implements
Filterable {
	private ArrayList<CanaleBeconn> items;
	// copia presa alla costruzione: il filtro riparte sempre da qui
	private ArrayList<CanaleBeconn> itemsAll;
	private ArrayList<CanaleBeconn> suggestions;
	private final String LOGTAG = "CanaliAdapter";
	/**
	 * The resource passed to the constructor, inflated whole for every row.
	 */
	private int viewResourceId;
	public CanaliAdapter(Context context, int textViewResourceId, ArrayList<CanaleBeconn> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.itemsAll = (ArrayList<CanaleBeconn>) items.clone();
		this.suggestions = new ArrayList<CanaleBeconn>();
		this.viewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextView text;
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(viewResourceId, null);

		// Reads items, the same list that clear() and add() change, so after filtering a position
		// counts within the matches only.
		CanaleBeconn canale = items.get(position);
		if(canale != null) {
			text = (TextView) view.findViewById(R.id.label);
			text.setText(canale.getName());
			// il tag unisce id e stato con un trattino: i player lo spezzano su "-" e mandano l'id
			text.setTag(canale.getId()+"-"+canale.getStatus());
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		return nameFilter;
	}

	// tiene i canali il cui nome inizia con il testo digitato; un testo vuoto li tiene tutti
	Filter nameFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			Log.i(LOGTAG, "constraint: "+constraint);
			// Null or empty text keeps everything; otherwise both sides are lower-cased, so CA
			// keeps names starting with ca, while calcio keeps nothing, because Sport & Calcio
			// only contains it.
			if(constraint != null && constraint.length() != 0) {
				suggestions = new ArrayList<CanaleBeconn>();
				for (CanaleBeconn canale : itemsAll) {
					if(canale.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
						suggestions.add(canale);
					}
				}
			} else {
				// A clone, so the published list never aliases itemsAll.
				suggestions = (ArrayList<CanaleBeconn>) itemsAll.clone();
			}

			FilterResults filterResults = new FilterResults();
			filterResults.values = suggestions;
			filterResults.count = suggestions.size();
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// i risultati di questa passata: se nulla corrisponde la lista si svuota
				CanaliAdapter.this.clear();
				for(CanaleBeconn c : (ArrayList<CanaleBeconn>) results.values) {
					CanaliAdapter.this.add(c);
				}
				notifyDataSetChanged();
		}
	};
}
