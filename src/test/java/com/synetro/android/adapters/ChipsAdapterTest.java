/*
 * Checks ChipsAdapter's filtering and rows against four fixed contacts. Names match by prefix,
 * regardless of case, only at the start of the full name. A typed phone number or email becomes a
 * single new contact. Each row shows one contact line chosen from the contact's kind. The filter
 * helper starts the adapter's Filter and pumps the main looper until the listener fires, because
 * results are published there.
 */
package com.synetro.android.adapters;

import static com.synetro.android.AppTestCase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.synetro.android.R;
import com.synetro.android.models.Contact;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChipsAdapterTest {

    /**
     * A recent contact with a user id and neither phone nor email.
     */
    private final Contact jordan = new Contact("Jordan Lee", null, null, "u2", Contact.ContactType.RECENT);
    /**
     * A device contact with both a phone and an email, used to show which line a row prefers.
     */
    private final Contact joan = new Contact("Joan Diaz", "+16502530000", "joan@diaz.example", null, Contact.ContactType.DEVICE);
    // The first device contact has a number but no name: it matches nothing, and the rest still match.
    private final ChipsAdapter adapter = new ChipsAdapter(RuntimeEnvironment.getApplication(),
            new ArrayList<Contact>(Arrays.asList(new Contact(null, "+16505550100", null, null, Contact.ContactType.DEVICE), jordan, joan,
                    new Contact("Priya Shah", null, "priya@home.example", null, Contact.ContactType.DEVICE))));

    @Test
    public void filterMatchesNamePrefixes() throws Exception {
        // Both names start with the prefix and come back in list order.
        filter("jo");
        assertEquals(Arrays.asList(jordan, joan), suggestions());
        filter("Jor");
        assertEquals(Arrays.asList(jordan), suggestions());
        // This is the start of a last name, not the full name, so nothing matches.
        filter("shah");
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void typedPhoneOrEmailBecomesAContact() throws Exception {
        // The digits become the name as typed, while the phone number is stored formatted.
        filter("6502530000");
        assertEquals(1, adapter.getCount());
        assertEquals("6502530000", adapter.getItem(0).getName());
        assertEquals("(650) 253-0000", adapter.getItem(0).getPhoneNumber());

        filter("dana@fox.example");
        assertEquals("dana@fox.example", adapter.getItem(0).getEmailAddress());
        assertNull(adapter.getItem(0).getPhoneNumber());

        // The adapter does not take these digits as a phone number, so there is no suggestion at
        // all.
        filter("12345");
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void rowsShowTheNameAndOneContactLine() throws Exception {
        filter("jo");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A recent contact's first line is a fixed text, not one of its details.
        assertEquals("Already in a space with you", text(adapter.getView(0, null, parent), R.id.contact_first));
        // A phone wins over the email.
        assertEquals("+1 650-253-0000", text(adapter.getView(1, null, parent), R.id.contact_first));
        filter("6502530000");
        // For a typed number, the name line shows the formatted number rather than the raw digits.
        assertEquals("(650) 253-0000", text(adapter.getView(0, null, parent), R.id.contact_name));
    }

    /**
     * Filtering runs off the main thread and delivers results through the main looper. The loop
     * waits at most 500 rounds of 10 ms, about 5 s, idling the looper each round.
     */
    private void filter(String text) throws Exception {
        final boolean[] done = {false};
        adapter.getFilter().filter(text, new android.widget.Filter.FilterListener() {
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the listener never ran within the wait.
        assertEquals(true, done[0]);
    }

    private ArrayList<Contact> suggestions() {
        ArrayList<Contact> suggestions = new ArrayList<Contact>();
        for (int i = 0; i < adapter.getCount(); i++) {
            suggestions.add(adapter.getItem(i));
        }
        return suggestions;
    }
}
