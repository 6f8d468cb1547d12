/*
 * Adapter for the group grid, where each cell shows a folder icon and a title followed by how many
 * files carry that title. The catch-all title shows the total file count, and every other title
 * counts its matching entries in the details list on each getView call.
 */
package com.garmeria.archive;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ArchiveGroupAdapter extends ArrayAdapter<String> {

    private List<String> titles;
    private List<ImageDetails> pics;

    /**
     * data backs the ArrayAdapter, so getCount and getItem follow it, and getView also reads it
     * directly; details is used only for counting.
     */
    ArchiveGroupAdapter(Context context, List<String> data, List<ImageDetails> details) {
        super(context, R.layout.view_chooser_list_item, data);
        this.titles = data;
        this.pics = details;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.view_chooser_list_item, parent, false);
        }
        String data = titles.get(position);
        ImageView icon = convertView.findViewById(R.id.icon);
        TextView label = convertView.findViewById(R.id.label);
        icon.setBackgroundResource(R.drawable.folder);
        if (data.equals("همه اسناد")){
            label.setText(data + " (" + pics.size() + ")");
        }else {
            // Example: for details titled A, B, A and the row title A, the label reads A (2).
            int c = 0;
            for (int i = 0; i < pics.size(); i++){
                if (pics.get(i).getTitle().equals(data)){
                    c++;
                }
            }
            label.setText(data + " (" + c + ")");
        }
        return convertView;
    }

}
