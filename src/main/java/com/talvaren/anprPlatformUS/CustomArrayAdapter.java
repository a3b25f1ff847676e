/*
 * Adapter for an auto-complete drop-down that shows every item, whatever was typed, and colours
 * the characters of each suggestion that differ from originalEditText. Its filter hands back the
 * whole items list and only notifies observers, so what the list contains is decided by whoever
 * fills items. getView reads originalEditText on every call, so a change to it appears on the next
 * redraw.
 */
package com.talvaren.anprPlatformUS;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

/***
 * This class handles the auto-complete drop-down list adapter.
 * 
 */
class CustomArrayAdapter <T> extends ArrayAdapter<T> {

	// Class fields
	public List<T> 						items;
	/**
	 * Filter that drops nothing; getFilter returns it in place of ArrayAdapter's own filter.
	 */
	private Filter 						filter 				= new NoFilter();				
	public String 						originalEditText 	= "";
	public Context						thisContext;

	// Class methods.
    
    public CustomArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        thisContext		= context;        
        items 			= objects; 
    }
    
    public Filter getFilter() {
        return filter;
    }

    public View getView(int position, View v, ViewGroup parent) {
    	View mView 			= v;
        T oitem 		= null;
        
        // Reuses the recycled view if one is given, otherwise inflates the single-item layout with
        // no parent.
        if(mView == null){
            LayoutInflater vi = (LayoutInflater)thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mView = vi.inflate(R.layout.custom_dropdown_layout_singleitem, null);

        }

        oitem = getItem(position);

        TextView tv = (TextView)mView.findViewById(R.id.custom_text1);
        
        if (oitem != null) 
        {
        	// Highlight the characters that differ from the originally entered text
        	String txt 				= (String)oitem;
        	Spannable spn			= new SpannableString(txt);
        	int len					= txt.length();
        	int lenO				= originalEditText.length();
            for(int il 				= 0; il < len; il++)
            {
            	// Example: original 'ABC12' and suggestion 'A8C123' mark index 1 ('8') and index 5
            	// ('3'), the latter because it lies past the original's length.
            	if(il >= lenO || originalEditText.charAt(il) != txt.charAt(il))
            	{
            		spn.setSpan(new ForegroundColorSpan(Color.rgb(0,192,255)), il, il + 1, 0);
            		spn.setSpan(new StyleSpan(Typeface.BOLD), il, il + 1, 0);
            	}
            }
            tv.setText(spn);
            
        }

        return mView;

    }
    
    private class NoFilter extends Filter{
    
        protected FilterResults performFiltering(CharSequence arg0) {
            FilterResults result = new FilterResults();
            // Always the full list, whatever the constraint.
            result.values = items;
            result.count = items.size();
            return result;
        }

        protected void publishResults(CharSequence arg0, FilterResults arg1) {
            notifyDataSetChanged();
        }

    }

}
