/*
 * Drives the add-people screen end to end against the test server. It covers inviting contacts
 * from an open cluster's members screen, creating a space through the intro overlay and the skip
 * action, and typing addresses that become chips. The helpers type into ContactsCompletionView by
 * appending text, then wait on the adapter's count before pressing Done, because suggestions
 * arrive asynchronously. DeviceContacts serves fixed rows as the device's contacts provider and
 * keeps every cursor it hands out. Each test starts from the server reset and fresh event bus set
 * up by AppTestCase.
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.adapters.ClusterAdapter;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.views.ContactsCompletionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class AddMembersFragmentTest extends AppTestCase {

    @Test
    public void invitingContactsFromTheMembersScreen() throws Exception {
        // The device holds Jordan Lee (also a server contact, so one suggestion) and Dana Fox.
        DeviceContacts device = new DeviceContacts(
                new Object[][]{{1L, "Jordan Lee", "+15550100002", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                        {2L, "Dana Fox", "dana@fox.example", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}});
        // Registered before the app starts, so the contacts load reads these rows.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, device);
        final ClustersActivity activity = startApp().get();
        openCluster(activity, "Family");
        ContactsCompletionView search = openAddPeople(activity);
        Button invite = (Button) activity.findViewById(R.id.invite_button);
        assertEquals("Add people", activity.getActionBar().getTitle());
        // Casey is pending here: the invitations go out later
        assertEquals("Nobody is contacted until you send the invitations.",
                ((TextView) activity.findViewById(R.id.wont_contact)).getText().toString());
        // u2-u4 recent and u5 a friend from the server, Dana from the device; no Facebook session.
        assertEquals(5, search.getAdapter().getCount());
        // The load queries the provider twice, and each cursor must be closed afterwards.
        assertEquals(2, device.cursors.size());
        for (Cursor cursor : device.cursors) {
            assertTrue(cursor.isClosed());
        }

        // The prefix narrows the suggestions to exactly one, and Done turns it into a chip.
        pick(search, "ri", "Riley Chen");
        assertEquals("Add 1 person", invite.getText().toString());
        assertEquals(View.VISIBLE, invite.getVisibility());
        // The first delete takes the chip back to its typed text, the next two clear that.
        for (int i = 0; i < 3; i++) {
            // Three deletes remove the chip entirely: one restores its typed text, two erase the
            // two letters.
            pressDelete(search);
        }
        // With no chips left, the invite button hides.
        assertEquals(View.GONE, invite.getVisibility());

        // Upper case finds the same contact, so matching ignores case.
        pick(search, "RI", "Riley Chen");
        pick(search, "da", "Dana Fox");
        assertEquals("Add 2 people", invite.getText().toString());
        // Sends the invitations; the fragment leaves once they are done, which is what the wait
        // below detects.
        invite.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, AddMembersFragment.class) == null;
            }
        });

        // Read back from the server, so the check covers what was sent, not just what the screen
        // shows.
        Map<String, ClusterMember> members = members("c1");
        assertTrue(members.get("Riley Chen").isPending());
        assertEquals("dana@fox.example", members.get("Dana Fox").getEmail());
        // Both invitees are pending, and the device contact keeps the email from its data row.
        assertTrue(members.get("Dana Fox").isPending());
    }

    @Test
    public void creatingASpaceShowsTheIntroAndSkipCreatesIt() throws Exception {
        final ClustersActivity activity = startApp().get();
        // Starting a new space opens the same add-people screen with an intro overlay on top.
        activity.findViewById(R.id.create_new_space).performClick();
        waitForContacts(activity);
        View overlay = activity.findViewById(R.id.create_trip_overlay_container);
        assertEquals("Who is this space for?",
                ((TextView) overlay.findViewById(R.id.create_overlay_title)).getText().toString());
        // The action bar stays hidden while the overlay covers the screen.
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wont_contact).getVisibility());
        // A new space shows the "won't contact" note instead of the invitation message.
        assertEquals(View.GONE, activity.findViewById(R.id.invitation_message).getVisibility());

        activity.findViewById(R.id.dismiss_overlay).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // The action bar returns asynchronously after the overlay is dismissed, so the test waits
        // for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getActionBar().isShowing();
            }
        });

        // Skip creates the space with nobody invited and opens its detail screen in place of the
        // add-people screen.
        shadowOf(activity).clickMenuItem(R.id.action_skip);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentCluster() != null && find(activity, ClusterDetailFragment.class) != null
                        && find(activity, AddMembersFragment.class) == null;
            }
        });
        assertEquals("Alex's space", activity.getCurrentCluster().getName());
        String id = activity.getCurrentCluster().getId();
        // The owner is the user whose id serverGet sends, so the server created the space for the
        // app's user.
        assertEquals("u1", serverGet("clusters/" + id, ClusterDetailResponse.class).getCluster().getOwnerId());

        // Back returns to the list, which must reload to include the new space; the wait scans
        // only cluster rows.
        activity.onBackPressed();
        final ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (list.getAdapter().getItemViewType(i) == ClusterAdapter.CLUSTER_CELL
                            && "Alex's space".equals(((Cluster) list.getAdapter().getItem(i)).getName())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void typedAddressesBecomeChipsOverTheInvitationMessage() throws Exception {
        // No contacts provider on this device: the device source reads nothing, the rest still load.
        ClustersActivity activity = startApp().get();
        openCluster(activity, "Hiking Club");
        final ContactsCompletionView search = openAddPeople(activity);
        Button invite = (Button) activity.findViewById(R.id.invite_button);
        // No provider is registered here, so only the four server contacts load.
        assertEquals(4, search.getAdapter().getCount());
        // Nobody is pending in this space, so the invitation message shows, filled in.
        assertEquals("Join me in the space \"Hiking Club\". It already has 2 posts.",
                ((TextView) activity.findViewById(R.id.invitation_message)).getText().toString());
        // The invitation message and the "won't contact" note exclude each other.
        assertEquals(View.GONE, activity.findViewById(R.id.wont_contact).getVisibility());

        // Typed addresses match no name, and Done turns each into a chip of its own.
        type(search, "dana@fox.example");
        assertEquals("Add 1 person", invite.getText().toString());
        type(search, "(650) 253-0000");
        assertEquals("Add 2 people", invite.getText().toString());
        // Chips keep the order they were typed in.
        assertEquals("dana@fox.example", ((Contact) search.getObjects().get(0)).getEmailAddress());
        assertEquals("(650) 253-0000", ((Contact) search.getObjects().get(1)).getPhoneNumber());
        // Text that is neither an email nor a phone number adds no chip.
        type(search, "hello");
        assertEquals(2, search.getObjects().size());
    }

    /**
     * Types text that no contact's name starts with, then presses Done.
     */
    static void type(final ContactsCompletionView search, String text) throws Exception {
        search.append(text);
        // Waits for an empty suggestion list so that Done cannot pick a contact and must use the
        // typed text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.getAdapter().getCount() == 0;
            }
        });
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * A key down then up, the pair a real key press sends.
     */
    static void pressDelete(View view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Goes from the open cluster to its members screen (menu "Settings") and taps "Add people".
     */
    static ContactsCompletionView openAddPeople(final ClustersActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The members screen loads asynchronously, so the button is looked up only once it exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.members_add_people) != null;
            }
        });
        activity.findViewById(R.id.members_add_people).performClick();
        // The add-people screen loads its contacts asynchronously before its adapter is set.
        return waitForContacts(activity);
    }

    /**
     * Waits until the contacts have loaded into search_view.
     */
    static ContactsCompletionView waitForContacts(final ClustersActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Null until the add-people screen's view exists; the adapter is set once the
                // contacts have loaded.
                View search = activity.findViewById(R.id.search_view);
                return search != null && ((ContactsCompletionView) search).getAdapter() != null;
            }
        });
        ContactsCompletionView search = (ContactsCompletionView) activity.findViewById(R.id.search_view);
        // Done on the way out, so every caller gets a focused field.
        search.requestFocus();
        return search;
    }

    /**
     * Types the prefix, checks that the one suggestion is the named contact and picks it (the
     * completion takes the top suggestion, as the Done key does).
     */
    static Contact pick(final ContactsCompletionView search, String prefix, String name) throws Exception {
        // Appending changes the text, which starts filtering; the count is checked only after it
        // settles at one.
        search.append(prefix);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.getAdapter().getCount() == 1;
            }
        });
        Contact contact = (Contact) search.getAdapter().getItem(0);
        assertEquals(name, contact.getName());
        // Done takes the top suggestion, the one just checked, and turns it into a chip.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return contact;
    }

    /**
     * The device's contacts provider: rows of {contact id, name, phone or email, data mime type},
     * in contact id order.
     */
    static class DeviceContacts extends ContentProvider {
        /**
         * Each row is {contact id, name, phone or email, mime type}; every query returns all rows,
         * ignoring selection and sort order.
         */
        private final Object[][] rows;
        /**
         * Every cursor returned, kept so a test can check that the app closed them.
         */
        final ArrayList<Cursor> cursors = new ArrayList<Cursor>();

        DeviceContacts(Object[][] rows) {
            this.rows = rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Data rows name the contact by CONTACT_ID and contact rows by _ID, so the id goes
            // under whichever column the URI expects.
            boolean data = uri.equals(ContactsContract.Data.CONTENT_URI);
            // Built from the caller's projection, so column order follows the request.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Map<String, Object> values = new HashMap<String, Object>();
                values.put(data ? ContactsContract.Data.CONTACT_ID : ContactsContract.Contacts._ID, row[0]);
                values.put(ContactsContract.Contacts.DISPLAY_NAME, row[1]);
                values.put(ContactsContract.Data.DATA1, row[2]);
                values.put(ContactsContract.Data.MIMETYPE, row[3]);
                Object[] columns = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A requested column that is not in the map gets null.
                    columns[i] = values.get(projection[i]);
                }
                cursor.addRow(columns);
            }
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // True reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
