/*
 * Shows contact suggestions for a text field, filtered from a full contact list. The filter runs a
 * case-insensitive prefix match of the typed text against contact names. It also appends a made-up
 * contact when the text reads as a phone number or an email address, then publishes the matches as
 * the suggestion list. getCount, getItem and getView read only the published suggestions, never
 * the full list, so rows appear only after a filter run. Rows are reused through a ViewHolder kept
 * in each view's tag, and show a circle-cropped photo, a name and one secondary line.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.Contact;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class ChipsAdapter extends BaseAdapter implements Filterable {

    private String TAG = this.getClass().getSimpleName();
    private Context ctx;
    /**
     * The full list the filter searches; it is the caller's own list reference, assigned as given,
     * so later changes by the caller are seen by the next filter run.
     */
    private ArrayList<Contact> items;
    /**
     * What the list displays; starts empty and is swapped for a new list by each publishResults
     * call that carries values.
     */
    private ArrayList<Contact> suggestions;
    /**
     * Created on the first inflate in getView and reused for every later row.
     */
    private LayoutInflater inflater;

    public ChipsAdapter(Context context, ArrayList<Contact> objects) {
        ctx = context;
        this.items = objects;
        suggestions = new ArrayList<>();
    }

    /**
     * Holds a row's child views, stored as the row's tag so a reused row skips findViewById.
     */
    class ViewHolder {
        ImageView img;
        TextView name;
        TextView contact;
    }

    public void removeIndex(int idx) {
    }

    public void checkShouldTokenize(String s) {
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Contact getItem(int position) {
        // Positions at or past the end return null instead of throwing, and getView checks for
        // that null before binding.
        return position < suggestions.size() ? suggestions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points at a different contact after each filter
        // run.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(ctx);
            }
            convertView = inflater.inflate(R.layout.contact_row_item, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.contact_photo);
            holder.name = (TextView) convertView.findViewById(R.id.contact_name);
            holder.contact = (TextView) convertView.findViewById(R.id.contact_first);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // For a null item, the view is returned as it came in, keeping any content it held before.
        if (getItem(position) != null) {
            String emailAddress = null;
            String phoneNumber = null;
            // The crop transformation is given the photo URI, so each photo gets its own key;
            // contacts without a photo share the fixed "ic_empty_avatar" key below.
            if (getItem(position).getPhotoUri() != null) {
                Picasso.with(ctx).load(Uri.parse(getItem(position).getPhotoUri()))
                        .placeholder(R.drawable.chat_head_default_no_border)
                        .transform(new CropCircleTransformation(getItem(position).getPhotoUri()))
                        .into(holder.img);
            } else {
                Picasso.with(ctx).load(R.drawable.ic_empty_avatar)
                        .transform(new CropCircleTransformation("ic_empty_avatar"))
                        .into(holder.img);
            }
            // A name whose second character is a digit is treated as a phone number and formatted
            // in national style. Testing index 1 lets a leading "+" or "(" through, so
            // "+15551234567" qualifies because index 1 is "1".
            if (getItem(position).getName() != null && getItem(position).getName().length() > 1 && Character.isDigit(getItem(position).getName().charAt(1))) {
                holder.name.setText(Utils.validatePhoneNumber(getItem(position).getName(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            } else {
                holder.name.setText(getItem(position).getName());
            }
            // Each later setText overwrites the previous one, so the secondary line ends up as the
            // cluster-user text if there is a cluster or Facebook id, else the phone number, else
            // the email.
            emailAddress = getItem(position).getEmailAddress();
            phoneNumber = getItem(position).getPhoneNumber();
            if (emailAddress != null) {
                holder.contact.setText(emailAddress);
            }
            if (phoneNumber != null) {
                // The phone number is shown in international format when Utils.validatePhoneNumber
                // returns a value, otherwise as stored.
                final String contactPhone = Utils.validatePhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                if (contactPhone != null) {
                    holder.contact.setText(contactPhone);
                } else {
                    holder.contact.setText(phoneNumber);
                }
            }
            if (getItem(position).getClusterUserId() != null) {
                holder.contact.setText(R.string.cluster_user);
            }
            if (getItem(position).getFacebookId() != null) {
                holder.contact.setText(R.string.cluster_user);
            }
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Gives the text the field receives when a suggestion is chosen: the contact's name,
            // or an empty string for a null result.
            return resultValue == null ? "" : ((Contact) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                // Matches are gathered in a list of their own: this runs off the UI thread while
                // getCount and getView read the published suggestions.
                ArrayList<Contact> matches = new ArrayList<>();
                // Every asterisk is stripped, along with a space that follows it, so "* ann" and
                // "*ann" both search for "ann".
                String enteredString = constraint.toString().replace("* ", "").replace("*", "");
                int i;

                try {
                    // Contacts with a null name are skipped; "an" matches both "Anna" and "ANDY".
                    for (i = 0; i < items.size(); i++) {
                        if (items.get(i).getName() != null && items.get(i).getName().toLowerCase().startsWith(enteredString.toLowerCase()))
                            matches.add(items.get(i));
                    }
                    // A made-up contact named after the typed text, added last, after the real
                    // matches, and only when the text passes one of the checks below.
                    Contact tempContact  = new Contact();
                    tempContact.setName(enteredString);
                    // On an empty string, charAt(0) throws. By then startsWith("") has matched
                    // every named contact, so the catch below still lets all of them be published.
                    if (Character.isDigit(enteredString.charAt(0))) {
                        // When the text parses as a phone number, the contact's phone field gets
                        // the national format of that parsed value.
                        String activPhone = Utils.validatePhoneNumber(enteredString);
                        if(activPhone != null) {
                            tempContact.setPhoneNumber(Utils.validatePhoneNumber(activPhone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            matches.add(tempContact);
                        }
                    } else {
                        // The whole text must match Android's Patterns.EMAIL_ADDRESS, not just a
                        // part of it.
                        Matcher mMatch = Patterns.EMAIL_ADDRESS.matcher(enteredString);
                        if (mMatch.matches()) {
                            tempContact.setEmailAddress(enteredString);
                            matches.add(tempContact);
                        }
                    }
                } catch (Exception e) {
                    // Any failure is reported as a "FilterException" event with the exception
                    // message, and the matches gathered so far are still returned.
                    Map<String, String> eventMap = new HashMap<>();
                    eventMap.put("exception", e.getMessage());
                    ClusterApplication.getInstance().trackEvent("FilterException", eventMap);
                }

                // Set even when empty; a null constraint skips this step, so values stay null and
                // count stays 0.
                filterResults.values = matches;
                filterResults.count = matches.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // A filter run replaces the suggestions, even with zero matches; zero results
            // invalidate the list.
            if (results != null && results.values != null) {
                // A null constraint leaves values null, so the previous suggestions are kept while
                // the list is still invalidated below.
                suggestions = (ArrayList<Contact>) results.values;
            }
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };
}
