/*
 * Lists search suggestion strings for a list view and reports the tapped string to a listener. A
 * null list counts as empty, every item id is 0, and each row is inflated afresh without reusing
 * convertView.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbefen.musicvideoplayer.R;

import java.util.ArrayList;

public class SugestionsAdapter extends BaseAdapter {
    public ArrayList<String> suggestions;
    public Context context;

    public OnItemSuggestClicked listener;

    public SugestionsAdapter(Context context, ArrayList<String> suggestions, OnItemSuggestClicked listener) {
        this.context = context;
        this.suggestions = suggestions;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return suggestions != null ? suggestions.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return suggestions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated with no parent, so layout_* attributes on the XML root are not
        // applied.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_item_search,null);
        TextView textView = v.findViewById(R.id.tvNameSugestion);
        textView.setText(suggestions.get(position));
        // The click is taken on the text view rather than the whole row, passes the string at this
        // position, and needs a non-null listener.
        textView.setOnClickListener(view -> {
            listener.onSuggestClicked(suggestions.get(position));
        });
        return v;
    }

    public interface OnItemSuggestClicked {
        void onSuggestClicked(String suggest);
    }
}
