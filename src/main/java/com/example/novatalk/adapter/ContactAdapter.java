/*
 * Supplies contact rows to an AdapterView. The adapter keeps its own copy of a User list and
 * inflates item_contact rows on demand, filling each with the user's username and callsign.
 * Recycled rows are reused through a ViewHolder kept in the row's tag.
 */
package com.example.novatalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.novatalk.R;
import com.example.novatalk.model.User;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter {
    private Context context;
    /**
     * Replaced as a whole by updateData and never edited in place, so positions only change
     * through that call.
     */
    private List<User> contacts;

    public ContactAdapter(Context context, List<User> contacts) {
        this.context = context;
        // 创建新的ArrayList，与调用方的列表相互独立
        this.contacts = new ArrayList<>(contacts);
    }

    // 更新数据并刷新列表
    public void updateData(List<User> newContacts) {
        this.contacts = new ArrayList<>(newContacts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public User getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever updateData reorders or removes
        // contacts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row pays for inflation and findViewById; a recycled row must already carry
        // the holder set here as its tag, or the cast below fails.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
            holder = new ViewHolder();
            holder.tvContactName = convertView.findViewById(R.id.tvContactName);
            holder.tvContactCallsign = convertView.findViewById(R.id.tvContactCallsign);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User contact = contacts.get(position);
        holder.tvContactName.setText(contact.getUsername());
        // A null callsign shows a fixed placeholder, while the username is shown exactly as
        // returned.
        holder.tvContactCallsign.setText(contact.getCallsign() != null ? contact.getCallsign() : "无呼号");
        
        return convertView;
    }

    static class ViewHolder {
        TextView tvContactName;
        TextView tvContactCallsign;
    }
}
