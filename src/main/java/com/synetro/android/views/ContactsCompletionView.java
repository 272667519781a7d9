package com.synetro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.synetro.android.models.Contact;

/**
 * The search field of the invite screen. Its tokens are {@link Contact}s; each chip shows the
 * contact's name. The same contact can't be added twice.
 */
public class ContactsCompletionView extends TokenCompleteTextView {

    private static final int CHIP_COLOR = Color.parseColor("#DDE6F0");
    private static final int CHIP_TEXT_COLOR = Color.parseColor("#333333");

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        allowDuplicates(false);
    }

    @Override
    protected View getViewForObject(Object object) {
        Contact contact = (Contact) object;
        float density = getResources().getDisplayMetrics().density;
        int gap = (int) (4 * density);

        GradientDrawable chipShape = new GradientDrawable();
        chipShape.setColor(CHIP_COLOR);
        chipShape.setCornerRadius(12 * density);

        TextView chip = new TextView(getContext());
        chip.setText(contact.getName());
        chip.setTextColor(CHIP_TEXT_COLOR);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        chip.setSingleLine(true);
        // The inset on the right keeps a gap between neighbouring chips.
        chip.setBackgroundDrawable(new InsetDrawable(chipShape, 0, gap / 2, gap, gap / 2));
        chip.setPadding(2 * gap, gap, 3 * gap, gap);
        return chip;
    }

    /**
     * The token for text typed without picking a suggestion: an email address or a phone number
     * becomes a contact named by the text; anything else makes no token (null).
     */
    @Override
    protected Object defaultObject(String completionText) {
        String text = completionText == null ? "" : completionText.trim();
        if (text.length() == 0) {
            return null;
        }

        if (text.indexOf('@') > 0) {
            Contact contact = new Contact();
            contact.setName(text);
            contact.setEmailAddress(text);
            return contact;
        }

        if (text.matches("\\+?[0-9 ()\\-.]{5,}")) {
            Contact contact = new Contact();
            contact.setName(text);
            contact.setPhoneNumber(text);
            return contact;
        }

        return null;
    }
}
