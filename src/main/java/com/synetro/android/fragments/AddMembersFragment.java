/*
 * Builds the screen for picking people to add to a group, either while creating one or for an
 * existing one whose name, photo count and members arrive in the fragment arguments. Contacts come
 * from three sources loaded in parallel: the device address book on a background task, the app's
 * own contacts API, and the Facebook friends list. Each source sets its own done flag and calls
 * checkShouldBuildContactsArray, so the last one to finish merges everything, dedupes by name and
 * hands the resulting rows to the token completion view's adapter. Chosen tokens collect in
 * invitedContacts, and the invite button posts them with the message text on the event bus.
 */
package com.synetro.android.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.synetro.android.R;
import com.synetro.android.adapters.FilteredArrayAdapter;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetContactsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.models.InvitedContact;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ContactsResponse;
import com.synetro.android.responses.FacebookFriendsListResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.ContactsCompletionView;
import com.synetro.android.views.TokenCompleteTextView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddMembersFragment extends TabletFragment {

    private static final String FB_GRAPH_PATH = "me/friends";
    private static final String FB_FIELDS = "id,name,installed,picture";
    private static final String FIELDS = "fields";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String PHOTOS_COUNT = "photos_count";
    private static final String CLUSTER_MEMBERS = "cluster_members";
    private static final String ATTACHED_DIRECTLY = "attached_directly";
    private static final String HAS_DISMISSED_OVERLAY = "hasDismissedOverlay";

    /**
     * One flag per contact source; each is set whether its load succeeded or failed, so the merge
     * in checkShouldBuildContactsArray runs once all three have reported.
     */
    private boolean hasFetchedFacebookContacts = false;
    private boolean hasFetchedDeviceContacts = false;
    private boolean hasFetchedClusterContacts = false;
    /**
     * Concatenation of the device, Facebook and cluster lists, in that order; rebuilt only when
     * all three sources are done.
     */
    private ArrayList<Contact> allContacts = new ArrayList<Contact>();
    /**
     * Contacts currently chosen as tokens in the completion view; its size drives the invite
     * button text and is what notifyActivity sends.
     */
    private ArrayList<Contact> invitedContacts = new ArrayList<Contact>();
    private ArrayList<Contact> clusterContacts = new ArrayList<Contact>();
    private ArrayList<Contact> facebookContacts = new ArrayList<Contact>();
    private ArrayList<Contact> deviceContacts = new ArrayList<Contact>();
    /**
     * One row per selectable entry after merging by name: a single row for an app user, otherwise
     * one row per phone number and per email.
     */
    private ArrayList<Contact> displayContacts = new ArrayList<Contact>();

    /**
     * Set only when the fragment was created without arguments; it then shows the intro overlay,
     * hides the message section and offers a skip action.
     */
    private boolean isCreatingCluster;
    private String clusterName;
    private int photosCount;
    private boolean hasDismissedOverlay;

    private EditText invitationMessage;
    private Button inviteButton;
    private View wontContactText;
    private View innerContent;
    private View messageContainer;
    private View messageHeader;
    /**
     * Members from the arguments that report isPending; a non-empty list also hides the message
     * section and is reported with the invite event.
     */
    private ArrayList<ClusterMember> pendingMembers;
    private ContactsCompletionView contactsCompletionView;
    private RelativeLayout overlayContainer;

    /**
     * The arguments bundle is attached before it is filled, which works because setArguments keeps
     * the same Bundle object the values are then put into.
     */
    public static AddMembersFragment newInstance(String clusterName, int photosCount, ArrayList<ClusterMember> members, boolean attachedDirectly) {
        final AddMembersFragment fragment = new AddMembersFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(CLUSTER_NAME, clusterName);
        args.putInt(PHOTOS_COUNT, photosCount);
        args.putSerializable(CLUSTER_MEMBERS, members);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);


        return fragment;
    }



    /**
     * Starts all three contact loads; it is posted with a delay from onActivityCreated so it runs
     * after the views it later touches have been looked up.
     */
    Runnable contactsLoader = new Runnable() {
        public void run() {
            new DeviceContactsLoaderTask().execute();
            fetchClusterContacts();
            fetchFacebookContacts();
        }
    };

    /**
     * Reads only the attachedDirectly flag here: a directly attached fragment darkens its
     * background and starts with hasDarkened false, otherwise the reverse.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.add_people;
        Bundle args = getArguments();
        boolean attachedDirectly = false;
        if (args != null) {
            attachedDirectly = args.getBoolean(ATTACHED_DIRECTLY);
        }
        shouldDarkenBackground = attachedDirectly;
        hasDarkened = !attachedDirectly;
    }

    /**
     * Order matters: views must be found before listeners, layout sizing, keyboard hiding or the
     * mode-specific setup touch them, and the overlay state must be restored before deciding
     * whether to show the overlay.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<ClusterMember> clusterMembers = new ArrayList<ClusterMember>();
        Bundle args = getArguments();
        if (args != null) {
            clusterName = args.getString(CLUSTER_NAME);
            photosCount = args.getInt(PHOTOS_COUNT);
            // This value can be null if the bundle has no members; getPendingMembers treats null
            // as an empty list.
            clusterMembers = (ArrayList<ClusterMember>) args.getSerializable(CLUSTER_MEMBERS);
        } else {
            isCreatingCluster = true;
        }

        initializeViews();
        setupListeners();

        if (savedInstanceState != null) {
            hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
        }

        final ViewGroup.LayoutParams lp = innerContent.getLayoutParams();
        // Inner content gets a fixed height of the screen height minus the normal_height
        // dimension, for example 1920 minus 112 pixels gives 1808.
        lp.height = Utils.getScreenHeight(context) - getResources().getDimensionPixelSize(R.dimen.normal_height);
        innerContent.setLayoutParams(lp);

        pendingMembers = getPendingMembers(clusterMembers);

        // The intro overlay appears only when creating and not yet dismissed; the dismissed flag
        // survives recreation through onSaveInstanceState, so rotation does not bring it back.
        if (isCreatingCluster && !hasDismissedOverlay) {
            // The container's top padding is captured before it is zeroed below, so the dismiss
            // handler can restore the exact original padding when the action bar returns.
            final int abheight = getView().findViewById(R.id.child_fragment_container).getPaddingTop();
            hideKeyboard();
            getActivity().getActionBar().hide();
            RelativeLayout createClusterOverlay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.create_cluster_overlay, overlayContainer, true);
            getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);
            TextView title = (TextView) createClusterOverlay.findViewById(R.id.create_overlay_title);
            TextView message = (TextView) createClusterOverlay.findViewById(R.id.create_overlay_message);
            title.setText(R.string.create_cluster_intro_invite_title);
            message.setText(R.string.create_cluster_intro_invite_message);
            View dismissButton = createClusterOverlay.findViewById(R.id.dismiss_overlay);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasDismissedOverlay = true;
                    getActivity().getActionBar().show();
                    getView().findViewById(R.id.child_fragment_container).setPadding(0, abheight, 0, 0);
                    getView().findViewById(R.id.create_trip_overlay_container).setVisibility(View.GONE);
                }
            });
        }

        // Creating a group, or having pending members, hides the invitation message section; only
        // an existing group with no pending members gets a prefilled message.
        if (isCreatingCluster || pendingMembers.size() > 0) {
            setupCreateClusterView();
        } else {
            setupInvitationMessage();
        }

        Handler handler = new Handler();
        // Loading is deferred by 250 ms on the main thread's looper rather than started inline.
        handler.postDelayed(contactsLoader, 250);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
    }

    /**
     * Returns a new list of just the members whose isPending is true, keeping their order; null
     * input yields an empty list.
     */
    private ArrayList<ClusterMember> getPendingMembers(ArrayList<ClusterMember> clusterMembers) {
        ArrayList<ClusterMember> pendingMembers = new ArrayList<ClusterMember>();
        if (clusterMembers != null) {
            for (ClusterMember member : clusterMembers) {
                if (member.isPending()) {
                    pendingMembers.add(member);
                }
            }
        }

        return pendingMembers;

    }

    /**
     * The menu is cleared first so only this fragment's items show; the skip action is visible
     * only while creating a group.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_add_members, menu);
        if (isCreatingCluster) {
            menu.findItem(R.id.action_skip).setVisible(true);
        } else {
            menu.findItem(R.id.action_skip).setVisible(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Skip posts an event and still falls through to the superclass handler, whose result
            // is returned.
            case R.id.action_skip: {
                notifyActivitySkip();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Besides inflating the layout, this posts an event enabling the post button; onDestroyView
     * posts the matching event with false.
     */
    @Override
    protected View getSubView() {
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_add_members, null);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Looks up every view this fragment uses from its root; it must run before setupListeners,
     * hideKeyboard and the layout sizing, which all dereference these fields.
     */
    private void initializeViews() {
        View view = getView();
        // Clears any click listener on the root view.
        view.setOnClickListener(null);
        overlayContainer = (RelativeLayout) view.findViewById(R.id.overlay_container);
        invitationMessage = (EditText) view.findViewById(R.id.invitation_message);
        wontContactText = view.findViewById(R.id.wont_contact);
        messageContainer = view.findViewById(R.id.message_container);
        messageHeader = view.findViewById(R.id.message_header);
        inviteButton = (Button) view.findViewById(R.id.invite_button);
        innerContent = view.findViewById(R.id.inner_content);
        contactsCompletionView = (ContactsCompletionView) view.findViewById(R.id.search_view);
    }

    /**
     * Tapping invite with no chosen contacts does nothing; the button is normally hidden then
     * anyway by updateButtonText.
     */
    private void setupListeners() {
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invitedContacts.size() > 0) {
                    notifyActivity();
                }
            }
        });
    }

    /**
     * Fills the editable message from a string resource formatted with the group name and photo
     * count.
     */
    private void setupInvitationMessage() {
        String invitationMessageText = resources.getString(R.string.invitation_message, clusterName, photosCount);
        invitationMessage.setText(invitationMessageText);
    }

    private void setupCreateClusterView() {
        wontContactText.setVisibility(View.VISIBLE);
        invitationMessage.setVisibility(View.GONE);
        messageContainer.setVisibility(View.GONE);
        messageHeader.setVisibility(View.GONE);
    }

    /**
     * Uses the completion view's window token, so it needs initializeViews to have run; onPause
     * calls it so the keyboard does not outlive the screen.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contactsCompletionView.getWindowToken(), 0);
    }

    /**
     * Reads the address book off the main thread; onPostExecute runs back on the main thread,
     * where it marks the device source done and tries the merge.
     */
    public class DeviceContactsLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            hasFetchedDeviceContacts = true;
            checkShouldBuildContactsArray();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor contacts = null;
            Cursor data = null;
            try {
                ContentResolver cr = context.getContentResolver();

                String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
                // Skips contacts whose display name contains an at sign.
                String selection = ContactsContract.Contacts.DISPLAY_NAME
                        + " not like '%@%'";

                // Contacts are sorted by id and capped at 1000 rows through the sort clause, which
                // the merge loop below relies on together with the data rows also being sorted by
                // contact id.
                contacts = cr.query(
                        ContactsContract.Contacts.CONTENT_URI, projection, selection,
                        null,
                        ContactsContract.Contacts._ID + " ASC LIMIT 1000");

                // Email.DATA names the generic data1 column, which holds the address for email
                // rows and the number for phone rows, so one column index serves both types.
                String[] dataprojection = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Data.MIMETYPE};
                selection = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";

                data = cr.query(ContactsContract.Data.CONTENT_URI, dataprojection, selection,
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                        ContactsContract.Data.CONTACT_ID + " ASC");

                final int idColumn = contacts.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
                final int namecolumn = contacts
                        .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                final int didcolumn = data.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID);
                final int column = data.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
                final int typeColumn = data.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE);
                // Two-cursor walk: for each contact, data rows are read while their contact id is
                // at most the contact's id, and each row with an equal id becomes one device
                // Contact. Example: contacts 3 and 5, data rows (3, email), (3, phone), (4,
                // phone), (5, email) give two Contacts for id 3, stopping at row 4; then rows 3, 3
                // and 4 are skipped and one Contact is made for id 5.
                boolean hasData = data.moveToNext();

                while (contacts.moveToNext()) {
                    // All of the contacts
                    final long myID = contacts.getLong(idColumn);
                    if (hasData) {
                        long nextID = data.getLong(didcolumn);

                        while (nextID <= myID && hasData) {

                            // A row with a smaller id belongs to a contact not in the first
                            // cursor, for example one excluded by the name filter, and is only
                            // stepped over.
                            if (nextID == myID) {
                                String fullname = contacts.getString(namecolumn);
                                String finalNumber = null;
                                String finalEmail = null;

                                final String typeString = data.getString(typeColumn);
                                // Each email or phone row yields its own Contact with just that
                                // one value set, so a person with two numbers gives two entries
                                // that are merged later by name.
                                if (typeString.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                                    finalEmail = data.getString(column);
                                    addDeviceContact(fullname, finalNumber, finalEmail, null, Contact.ContactType.DEVICE, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(myID)));
                                } else if (typeString.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                                    finalNumber = data.getString(column);
                                    addDeviceContact(fullname, finalNumber, finalEmail, null, Contact.ContactType.DEVICE, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(myID)));
                                }
                            }

                            hasData = data.moveToNext();
                            if (hasData) {
                                nextID = data.getLong(didcolumn);
                            }

                        }
                        // Rewinds the data cursor, so the next contact's scan starts again from
                        // the first data row.
                        data.moveToFirst();
                    }
                }
            } catch (Exception e) {
                final Map<String, String> classification = new HashMap<String, String>();
                classification.put("Exception", e.getMessage());
                ClusterApplication.getInstance().trackEvent("Local Contacts Loading Error", classification);
            } finally {
                if (contacts != null) {
                    contacts.close();
                }
                if (data != null) {
                    data.close();
                }
            }
            return null;
        }
    }

    /**
     * Success hands the parsed response to appendClusterContacts, which sets the done flag itself;
     * failure sets the flag directly so the merge is not blocked.
     */
    private void fetchClusterContacts() {
        new GetContactsRequest().get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                ContactsResponse contactsResponse = (ContactsResponse) result.getDeserializedResult();
                appendClusterContacts(contactsResponse);
            }

            @Override
            public void onFailure(ApiResponse result) {
                hasFetchedClusterContacts = true;
                checkShouldBuildContactsArray();
            }
        });
    }

    /**
     * Without an open Facebook session the source counts as done immediately with no friends
     * added.
     */
    private void fetchFacebookContacts() {
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            hasFetchedFacebookContacts = true;
            checkShouldBuildContactsArray();
        } else {
            Bundle params = new Bundle();
            params.putString(FIELDS, FB_FIELDS);
            Request request = new Request(session, FB_GRAPH_PATH, params, HttpMethod.GET, new Request.Callback() {
                        public void onCompleted(Response response) {
                            FacebookFriendsListResponse fbFriendsListResponse = null;
                            try {
                                // The raw graph object is re-serialized to JSON and parsed with
                                // the app's shared mapper; any exception leaves the response null,
                                // which is handled like an empty result.
                                fbFriendsListResponse = ClusterApplication.getInstance().getMapper().readValue(response.getGraphObject().getInnerJSONObject().toString(), FacebookFriendsListResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (fbFriendsListResponse != null) {
                                appendFacebookContacts(fbFriendsListResponse.getFriends());
                            } else {
                                hasFetchedFacebookContacts = true;
                                checkShouldBuildContactsArray();
                            }
                        }
                    }
            );
            request.executeAsync();
        }
    }

    /**
     * Runs after each source finishes; only the call that finds all three flags set rebuilds
     * allContacts, in device, Facebook, cluster order, which matters because buildContactsArray
     * lets later entries overwrite the app user id.
     */
    private void checkShouldBuildContactsArray() {
        if (hasFetchedClusterContacts && hasFetchedDeviceContacts && hasFetchedFacebookContacts) {
            allContacts = new ArrayList<Contact>();
            allContacts.addAll(deviceContacts);
            allContacts.addAll(facebookContacts);
            allContacts.addAll(clusterContacts);

            buildContactsArray();
        }
    }

    /**
     * Converts both member lists of the API response into cluster contacts, recent ones typed
     * RECENT and friends typed FRIEND; a null response or null list adds nothing but still marks
     * the source done.
     */
    private void appendClusterContacts(ContactsResponse contactsResponse) {
        if (contactsResponse != null) {
            if (contactsResponse.getRecentMembers() != null) {
                for (ClusterMember member : contactsResponse.getRecentMembers()) {
                    final String name = member.getNames().getFullName();
                    String fallbackName = null;
                    String email = null;
                    String phone = null;
                    String clusterUserId = null;
                    Uri uri = null;
                    if (member.getPhone() != null) {
                        phone = member.getPhone();
                        fallbackName = phone;
                    }

                    if (member.getEmail() != null) {
                        email = member.getEmail();
                        // Email is checked after phone, so when both exist the fallback name is
                        // the email.
                        fallbackName = email;
                    }

                    if (member.getUserId() != null) {
                        clusterUserId = member.getUserId();
                    }

                    // A full name of exactly one character is replaced by the fallback; for a
                    // member named "A" with phone and email, the displayed name becomes the email,
                    // or null if the member has neither.
                    String finalName = (name.length() == 1) ? fallbackName : name;
                    if (member.getAvatarUrls() != null) {
                        String urlString = member.getAvatarUrls().getSmall();
                        if (urlString != null) {
                            uri = Uri.parse(urlString);
                        }
                    }
                    addClusterContact(finalName, phone, email, clusterUserId, Contact.ContactType.RECENT, uri);
                }
            }

            if (contactsResponse.getFriendMembers() != null) {
                for (ClusterMember member : contactsResponse.getFriendMembers()) {
                    final String name = member.getNames().getFullName();
                    String fallbackName = null;
                    String email = null;
                    String phone = null;
                    String clusterUserId = null;
                    Uri uri = null;

                    if (member.getPhone() != null) {
                        phone = member.getPhone();
                        fallbackName = phone;
                    }

                    if (member.getEmail() != null) {
                        email = member.getEmail();
                        fallbackName = email;
                    }

                    if (member.getUserId() != null) {
                        clusterUserId = member.getUserId();
                    }

                    String finalName = (name.length() == 1) ? fallbackName : name;
                    if (member.getAvatarUrls() != null) {
                        String urlString = member.getAvatarUrls().getSmall();
                        if (urlString != null) {
                            uri = Uri.parse(urlString);
                        }
                    }
                    addClusterContact(finalName, phone, email, clusterUserId, Contact.ContactType.FRIEND, uri);
                }
            }
        }
        hasFetchedClusterContacts = true;
        checkShouldBuildContactsArray();
    }

    /**
     * Each friend becomes a Facebook contact carrying name, numeric id, picture URL and whether
     * the app is installed; then the source is marked done.
     */
    private void appendFacebookContacts(ArrayList<FacebookFriendsListResponse.FBFriend> friendsList) {
        for (FacebookFriendsListResponse.FBFriend friend : friendsList) {
            String name = friend.getName();
            long id = friend.getId();
            boolean installed = friend.isInstalled();
            String picture = friend.getPicture().getPictureData().getUrl();

            addFBContact(name, id, picture, installed);
        }
        hasFetchedFacebookContacts = true;
        checkShouldBuildContactsArray();
    }

    /**
     * Merges all contacts by display name, keeping only those with a phone, email, app user id or
     * installed flag. Example: device "Ana" with a phone, device "Ana" with an email, then a
     * recent "Ana" with a user id arrive in that order; the first creates the entry, the second
     * adds the email, the third sets the user id, and the result is a single app user row.
     */
    private void buildContactsArray() {
        Map<String, InvitedContact> contactsByName = new HashMap<String, InvitedContact>();
        for (Contact c : allContacts) {
            if (contactsByName.containsKey(c.getDisplayName())) {
                InvitedContact cur = contactsByName.get(c.getDisplayName());
                // Once an entry has an app user id it is frozen; before that, each qualifying
                // duplicate adds its phone and email and overwrites the user id, even with null,
                // while Facebook id and photo are replaced only by non-null values.
                if (cur.getClusterUserId() == null && (c.getPhoneNumber() != null || c.getEmailAddress() != null || c.getClusterUserId() != null || c.isInstalled())) {
                    cur.addPhone(c.getPhoneNumber());
                    cur.addEmail(c.getEmailAddress());
                    cur.setClusterUserId(c.getClusterUserId());
                    if (c.getFacebookId() != null) {
                        cur.setFacebookId(c.getFacebookId());
                    }
                    if (c.getPhotoUri() != null) {
                        cur.setPhotoUri(c.getPhotoUri());
                    }
                    contactsByName.put(c.getDisplayName(), cur);
                }
            } else if (c.getPhoneNumber() != null || c.getEmailAddress() != null || c.getClusterUserId() != null || c.isInstalled()) {
                InvitedContact e = new InvitedContact();

                e.setName(c.getDisplayName());
                e.addPhone(c.getPhoneNumber());
                e.addEmail(c.getEmailAddress());
                e.setFacebookId(c.getFacebookId());
                e.setClusterUserId(c.getClusterUserId());
                e.setPhotoUri(c.getPhotoUri());
                contactsByName.put(c.getDisplayName(), e);

            }
        }

        // Iteration order of the HashMap values is unspecified, so the adapter's row order does
        // not follow the source order.
        final Iterator<InvitedContact> iter = contactsByName.values().iterator();

        displayContacts = new ArrayList<Contact>();
        while (iter.hasNext()) {
            InvitedContact contact = iter.next();
            // App users get one row carrying only the user id, so their phones and emails are not
            // offered separately.
            if (contact.getClusterUserId() != null) {
                Contact c = new Contact();
                c.setName(contact.getName());
                c.setPhotoUri(contact.getPhotoUri());
                c.setClusterUserId(contact.getClusterUserId());
                displayContacts.add(c);
            } else {
                // Non-users get one row per non-null phone and per non-null email, so one person
                // can appear several times with different contact details.
                for (String phone : contact.getPhones()) {
                    if (phone != null) {
                        Contact c = new Contact();
                        c.setName(contact.getName());
                        c.setPhotoUri(contact.getPhotoUri());
                        c.setPhoneNumber(phone);

                        displayContacts.add(c);
                    }
                }

                for (String email : contact.getEmails()) {
                    if (email != null) {
                        Contact c = new Contact();
                        c.setName(contact.getName());
                        c.setPhotoUri(contact.getPhotoUri());
                        c.setEmailAddress(email);

                        displayContacts.add(c);
                    }
                }
            }
        }

        setupFilteredAdapter();
    }

    /**
     * Zero chosen contacts hides the button, one uses the singular string, and any larger count is
     * formatted into the plural string, for example 3 gives the add_x_people text with 3.
     */
    private void updateButtonText() {
        int invitedContactsSize = invitedContacts.size();
        switch (invitedContactsSize) {
            case 0:
                inviteButton.setVisibility(View.GONE);
                break;
            case 1:
                inviteButton.setText(resources.getString(R.string.add_one_person));
                inviteButton.setVisibility(View.VISIBLE);
                break;
            default:
                inviteButton.setText(resources.getString(R.string.add_x_people, invitedContactsSize));
                inviteButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds a new adapter over displayContacts and rewires the token listener; it runs once the
     * merge finishes.
     */
    private void setupFilteredAdapter() {

        FilteredArrayAdapter<Contact> adapter = new FilteredArrayAdapter<Contact>(context, R.layout.contact_row_item, displayContacts) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = convertView;
                ViewHolder holder;

                // Inflated rows keep a holder in their tag, so recycled rows skip the view
                // lookups.
                if (row == null) {
                    row = LayoutInflater.from(context).inflate(R.layout.contact_row_item, null);
                    holder = new ViewHolder();
                    holder.img = (ImageView) row.findViewById(R.id.contact_photo);
                    holder.name = (TextView) row.findViewById(R.id.contact_name);
                    holder.contact = (TextView) row.findViewById(R.id.contact_first);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }


                Contact contact = getItem(position);

                if (contact != null) {

                    if (contact.getPhotoUri() != null) {
                        // Rows with a photo URI load it with a placeholder and a circular crop
                        // keyed by the URI; rows without one show the empty avatar drawable, also
                        // cropped.
                        Picasso.with(context).load(Uri.parse(getItem(position).getPhotoUri())).placeholder(R.drawable.chat_head_default_no_border).transform(new CropCircleTransformation(getItem(position).getPhotoUri())).into(holder.img);
                    } else {
                        Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation("ic_empty_avatar")).into(holder.img);
                    }

                    String fullname = contact.getName();
                    // A name whose second character is a digit is treated as a phone number and
                    // shown in national format; for example "+15551234567" has '1' at index 1.
                    if (fullname != null && fullname.length() > 1 && Character.isDigit(fullname.charAt(1))) {
                        holder.name.setText(Utils.validatePhoneNumber(fullname, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                    } else {
                        holder.name.setText(fullname);
                    }

                    String email = contact.getEmailAddress();
                    String phone = contact.getPhoneNumber();

                    // The detail line is set in order email, phone, then the app user label, so a
                    // later case overwrites an earlier one; merged rows carry only one of these
                    // values.
                    if (email != null) {
                        holder.contact.setText(email);
                    }

                    if (phone != null) {
                        // Phones are shown in international format when validation returns a
                        // value, and as the raw string otherwise.
                        String formattedPhoneNumber = Utils.validatePhoneNumber(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        if (formattedPhoneNumber != null) {
                            holder.contact.setText(formattedPhoneNumber);
                        } else {
                            holder.contact.setText(phone);
                        }
                    }

                    if (getItem(position).getClusterUserId() != null) {
                        holder.contact.setText(R.string.cluster_user);
                    }

                    if (getItem(position).getFacebookId() != null) {
                        holder.contact.setText(R.string.cluster_user);
                    }
                }

                return row;
            }

            @Override
            protected boolean keepObject(Contact obj, String mask) {
                mask = mask.toLowerCase();
                final String name = obj.getName().toLowerCase();

                return name.startsWith(mask);
            }

            class ViewHolder {
                ImageView img;
                TextView name;
                TextView contact;
            }
        };

        contactsCompletionView.setAdapter(adapter);
        contactsCompletionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(Object token) {
                invitedContacts.add((Contact) token);
                updateButtonText();
            }

            @Override
            public void onTokenRemoved(Object token) {
                // Removal only touches the list when the token is in it; when the last one goes,
                // the completion view's composing text is cleared. The button is refreshed in
                // every case.
                if (invitedContacts != null) {
                    if (invitedContacts.contains(token)) {
                        invitedContacts.remove(token);
                        if (invitedContacts.size() == 0) {
                            contactsCompletionView.clearComposingText();
                        }
                    }
                }
                updateButtonText();
            }
        });
    }

    /**
     * Wraps one address book entry as a device contact; the contact's content URI is stored as its
     * photo URI string.
     */
    private void addDeviceContact(String name, String phone, String email, String clusterUserId, Contact.ContactType type, Uri uri) {
        Contact e = new Contact(name, phone, email, clusterUserId, type);
        if (uri != null) {
            e.setPhotoUri(uri.toString());
        }
        deviceContacts.add(e);
    }

    /**
     * The numeric Facebook id is stored as a string, alongside the installed flag and picture URL.
     */
    private void addFBContact(String name, long facebookId, String photoUri, boolean isInstalled) {
        Contact e = new Contact(name, String.valueOf(facebookId), isInstalled, photoUri);
        facebookContacts.add(e);
    }

    private void addClusterContact(String name, String phone, String email, String clusterUserId, Contact.ContactType type, Uri uri) {
        Contact e = new Contact(name, phone, email, clusterUserId, type);
        if (uri != null) {
            e.setPhotoUri(uri.toString());
        }
        clusterContacts.add(e);
    }


    /**
     * Sends the chosen contacts, the current message text, the creating flag and whether any
     * pending members existed, after hiding the keyboard.
     */
    private void notifyActivity() {
        final String message = invitationMessage.getText().toString();
        final boolean includesPending = pendingMembers.size() > 0;
        hideKeyboard();
        eventBus.post(new ContactsInvitedEvent(invitedContacts, message, isCreatingCluster, includesPending));
    }

    /**
     * Sends an event carrying only the creating flag and true, with no contacts or message.
     */
    private void notifyActivitySkip() {
        eventBus.post(new ContactsInvitedEvent(isCreatingCluster, true));
    }
}
