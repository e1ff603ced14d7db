/*
 * List adapter for server traffic messages that keeps its own list instead of the ArrayAdapter's
 * storage, so add, clear, getCount and getItem all work on that list. Each row shows the time of
 * day for messages active from today, or a day and month for older ones, beside the heading taken
 * from the message's JSON payload. Rows are recycled through a view holder stored as the view's
 * tag.
 */
package com.melvovel.tkab.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.utils.DateTimeUtils;
import com.dmatics.kompis.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficMessagesAdapter extends ArrayAdapter<ServerMessage> {

    private static final String TAG = TrafficMessagesAdapter.class.getSimpleName();
    private final Context context;

    /**
     * Backing list for all counts and lookups; clear replaces it rather than emptying it.
     */
    private List<ServerMessage> messages;

    private static class ViewHolder {
        TextView messageDate;
        TextView messageTime;
        TextView messageText;
    }

    public TrafficMessagesAdapter(Context context) {
        super(context, R.layout.trafficmessages_list_item);
        this.context = context;
        this.messages = new ArrayList<>();
    }

    @Override
    public void add(ServerMessage message) {
        // Appends to this adapter's own list; the base class's add is not used.
        this.messages.add(message);
    }

    @Override
    public void clear() {
        this.messages = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public ServerMessage getItem(int position) {
        ServerMessage message = null;
        // Positions past the end yield null instead of throwing.
        if (position < this.messages.size()) {
            message = this.messages.get(position);
        }
        return message;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. The View is meant to show items with the
     * structure:
     * <p/>
     * TIME MESSAGE_TEXT
     * DATE MESSAGE_TEXT
     * <p/>
     * I.e., messages from the current day show the time in the TIME field, while messages from previous days show the date stamp
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity to
            // inflate rows.
            convertView = ((Activity) this.context).getLayoutInflater().inflate(R.layout.trafficmessages_list_item, parent, false);
            holder = new ViewHolder();
            holder.messageTime = (TextView) convertView.findViewById(R.id.trafficmessage_row_time);
            holder.messageDate = (TextView) convertView.findViewById(R.id.trafficmessage_row_date);
            holder.messageText = (TextView) convertView.findViewById(R.id.trafficmessage_row_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row may still show the other stamp, so both are hidden before one is made
            // visible again.
            holder.messageTime.setVisibility(View.INVISIBLE);
            holder.messageDate.setVisibility(View.INVISIBLE);
        }

        ServerMessage message = this.messages.get(position);
        RelativeLayout.LayoutParams messageLayoutParams = (RelativeLayout.LayoutParams) holder.messageText.getLayoutParams();

        Date activeFrom = message.getActiveFromAsDate();
        // Today's messages show hour and minute, and older ones show the day and short month name,
        // such as 07 Mar.
        if (DateTimeUtils.isToday(activeFrom)) {
            holder.messageTime.setText(DateFormat.format("kk':'mm", activeFrom));
            holder.messageTime.setVisibility(View.VISIBLE);

            // addRule with the same RIGHT_OF verb replaces the anchor a recycled row held, so the
            // text always sits beside the stamp that is shown.
            messageLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.trafficmessage_row_time);
        } else {
            holder.messageDate.setText(DateFormat.format("dd MMM", activeFrom));
            holder.messageDate.setVisibility(View.VISIBLE);

            messageLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.trafficmessage_row_date);
        }
        holder.messageText.setLayoutParams(messageLayoutParams);

        // When the data or payload is missing, the text stays empty rather than a recycled row's.
        holder.messageText.setText("");
        try {
            if (message.getData() != null) {
                // A missing payload makes getJSONObject throw, which is logged below, while a
                // missing heading gives empty text through optString.
                JSONObject messagePayload = message.getData().getJSONObject("payload");
                holder.messageText.setText(messagePayload.optString("heading"));
            } else {
                Log.w(TAG, "Cannot set message text, message data is null");
            }
        } catch (JSONException ex) {
            Log.w(TAG, "Couldn't get message details: " + ex.getMessage());
        }

        return convertView;
    }
}
