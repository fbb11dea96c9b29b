/*
 * Adapter that renders mail rows, where each item is a map holding the mail's JSONObject under the
 * key "JSONObject". getView inflates a row or reuses one, reads the subject, sender, date and flag
 * fields from that JSON, and then styles the row. It sets the subject's face and color by read and
 * urgent state, picks a single or group icon, and shows the date as text relative to now. The
 * stored date string is read as Europe/Berlin local time before the comparison.
 */
package com.nornevia.activity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class MailListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList items;
    /**
     * Static, so all instances share one inflater, and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;


    public MailListAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HashMap<String, Object> getMail(int position) {
        return (HashMap<String, Object>)items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return getMail(position);
    }

    /**
     * Every row reports id 0, so ids never tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SimpleDateFormat")
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row keeps its views, and every field below is reset so no stale content from
        // another mail remains.
        if(convertView==null)
            vi = inflater.inflate(R.layout.mail_row, null);

        TextView subject = (TextView)vi.findViewById(R.id.txtSubject);
        TextView from = (TextView)vi.findViewById(R.id.txtFrom);
        TextView date = (TextView)vi.findViewById(R.id.txtDate);

        ImageView image = (ImageView) vi.findViewById(R.id.list_image);

        HashMap<String, Object> mailItem = getMail(position);

        JSONObject jsonMail = (JSONObject)mailItem.get("JSONObject");

        String mail_subject = null;
        String mail_from = null;
        String mail_from_name = null;
        String mail_date = null;
        String mail_from_guild = null;
        String mail_viewed = null;
        String mail_urgent = null;

        // On a JSONException the error is only printed; fields read before the missing key keep
        // their values, and the rest stay null.
        try {
            mail_subject = jsonMail.getString("message_subject");
            mail_from_name = jsonMail.getString("message_name");
            mail_from = jsonMail.getString("message_from");
            mail_date = jsonMail.getString("message_date");
            mail_viewed = jsonMail.getString("message_viewed");
            mail_urgent = jsonMail.getString("message_urgent");
            mail_from_guild = jsonMail.getString("message_guild");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        subject.setText(mail_subject);
        // The sender is shown as name plus number, e.g. name Ann and number 12 gives "Ann (#12)".
        from.setText(mail_from_name + " (#" + mail_from + ")");

        // Set type formatting
        if (mail_viewed.equals("1")) {
            subject.setTypeface(null, Typeface.NORMAL);
        }
        else {
            subject.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        // Set color
        if (mail_from.equals("0") && mail_viewed.equals("0")) { // from sender #0 and unread
            subject.setTextColor(Color.parseColor("#BFBF04"));
        }
        else if (mail_urgent.equals("1") && mail_viewed.equals("0")) { // is urgent and unread
            subject.setTextColor(Color.parseColor("#FF0404"));
        }
        else if (mail_viewed.equals("0")) {
            subject.setTextColor(Color.parseColor("#AA7744"));
        }
        else {
            subject.setTextColor(Color.parseColor("#CFCFCF"));
        }

        // Set image
        if (mail_from_guild.equals("1")) {
            image.setImageResource(R.drawable.users_icon);
        }
        else {
            image.setImageResource(R.drawable.user_icon);
        }

        // The stored times are interpreted in the Europe/Berlin zone, whatever zone the device
        // uses.
        TimeZone tz = TimeZone.getTimeZone("Europe/Berlin");
        Date now = new Date();
        Date date_from = null;

        SimpleDateFormat df_from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df_from.setTimeZone(tz);

        try {
            // If parsing fails, date_from stays null.
            date_from = df_from.parse(mail_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // PrettyTime measures from the moment the row is bound, e.g. a mail dated five minutes
        // earlier shows as a phrase like "5 minutes ago".
        PrettyTime p = new PrettyTime(now);

        date.setText(p.format(date_from));

        return vi;
    }
}
