/*
 * Lists a cluster's members in a ListView that reads the fragment's members field. The list starts
 * from the arguments and is replaced whenever a ClusterSettingsUpdatedEvent for the same cluster
 * id arrives on the default EventBus. The isDetailTab flag changes layout and menu: as a tab the
 * fragment adds a spacer header, and on its own it pads for the action bar, absorbs touches and
 * clears the options menu. Taps are mapped past the header rows to a member. Members the user can
 * manage open PromoteDemoteMemberFragment through ClustersActivity.attachSubScreen, and other
 * members post AttachProfilePhotoFragmentEvent.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.utils.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The members of a cluster. It is both the members tab of ClusterDetailFragment and, for the
 * cluster's settings, a screen of its own over the cluster. A member the user may manage opens
 * PromoteDemoteMemberFragment, any other member their profile; "Add people" opens
 * AddMembersFragment. Sub-screens go on the activity's own stack, over the whole cluster.
 */
public class ClusterMembersFragment extends Fragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_MEMBERS = "cluster_members";
    private static final String SHOW_ADD_PEOPLE = "show_add_people";
    private static final String IS_DETAIL_TAB = "is_detail_tab";
    /**
     * Tags for attachSubScreen are derived from the class names, so each kind of sub-screen has
     * one fixed tag.
     */
    private static final String PROMOTE_DEMOTE_TAG = PromoteDemoteMemberFragment.class.getSimpleName();
    private static final String ADD_MEMBERS_TAG = AddMembersFragment.class.getSimpleName();

    private EventBus eventBus = EventBus.getDefault();
    private String clusterId;
    /**
     * Starts empty rather than null so that getCount works when the arguments carry no list. The
     * adapter reads this field on every call, so a list swapped in by onEvent shows after
     * notifyDataSetChanged.
     */
    private ArrayList<ClusterMember> members = new ArrayList<ClusterMember>();
    private boolean showAddPeople;
    private boolean isDetailTab;
    private ListView membersList;
    private MembersAdapter membersAdapter;

    /**
     * @param showAddPeople whether the "Add people" row shows
     * @param isDetailTab   true inside ClusterDetailFragment's tabs (the list starts below the tab
     *                      bar), false as a screen of its own over the cluster
     */
    public static ClusterMembersFragment newInstance(String clusterId, ArrayList<ClusterMember> members,
                                                     boolean showAddPeople, boolean isDetailTab) {
        ClusterMembersFragment fragment = new ClusterMembersFragment();
        Bundle args = new Bundle();
        args.putString(CLUSTER_ID, clusterId);
        // Put as Serializable and read back with an unchecked cast in onCreate, so the key and the
        // list type on both sides must stay in step.
        args.putSerializable(CLUSTER_MEMBERS, members);
        args.putBoolean(SHOW_ADD_PEOPLE, showAddPeople);
        args.putBoolean(IS_DETAIL_TAB, isDetailTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            ArrayList<ClusterMember> argMembers = (ArrayList<ClusterMember>) args.getSerializable(CLUSTER_MEMBERS);
            // A missing list leaves the empty default in place instead of setting the field to
            // null.
            if (argMembers != null) {
                members = argMembers;
            }
            showAddPeople = args.getBoolean(SHOW_ADD_PEOPLE);
            isDetailTab = args.getBoolean(IS_DETAIL_TAB);
        }

        // As a screen of its own it clears the cluster's menu, so settings cannot open twice.
        setHasOptionsMenu(!isDetailTab);

        // Paired with unregister in onDestroy: the list follows the cluster's fresh member data.
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        // Registration spans onCreate to onDestroy, so an event can arrive before onCreateView;
        // the null check on membersAdapter in onEvent covers that case.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cluster_members, container, false);
        membersList = (ListView) view.findViewById(R.id.members_list);

        if (isDetailTab) {
            // A spacer under the cluster's tab bar, as the grid tab has.
            membersList.addHeaderView(inflater.inflate(R.layout.navigation_bar_padding_row_item, membersList, false),
                    null, false);
        } else {
            // Over the cluster: hide it completely and keep its touches.
            view.setClickable(true);
            // Padding by the action bar height keeps the first row from sitting under the action
            // bar.
            view.setPadding(0, ViewUtils.getActionbarHeight(getActivity()), 0, 0);
        }

        // Both header rows are added before setAdapter below, which ListView requires on older
        // Android versions.
        if (showAddPeople) {
            View addPeopleRow = inflater.inflate(R.layout.member_add_people_row, membersList, false);
            addPeopleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachAddMembersFragment();
                }
            });
            // Added as non-selectable, so the row's own click listener handles taps, and
            // onItemClick skips it through the header count.
            membersList.addHeaderView(addPeopleRow, null, false);
        }

        membersAdapter = new MembersAdapter();
        membersList.setAdapter(membersAdapter);
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows share the position numbering. With both the spacer and the
                // add-people row present, position 2 maps to index 0; positions that land on a
                // header or past the end are dropped.
                int index = position - membersList.getHeaderViewsCount();
                if (index >= 0 && index < members.size()) {
                    onMemberClicked(members.get(index));
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only when setHasOptionsMenu(true) was set, that is, when the fragment stands on
        // its own; clearing removes the items the cluster screen added to the shared menu.
        menu.clear();
    }

    private void onMemberClicked(ClusterMember member) {
        // The promote/demote screen goes on the activity's stack through a cast to
        // ClustersActivity, so this fragment needs that host activity.
        if (canManage(member)) {
            ((ClustersActivity) getActivity()).attachSubScreen(PromoteDemoteMemberFragment.newInstance(clusterId, member), PROMOTE_DEMOTE_TAG);
        } else {
            eventBus.post(new AttachProfilePhotoFragmentEvent(member, true));
        }
    }

    /**
     * True when the user may promote, demote or remove the member.
     */
    private boolean canManage(ClusterMember member) {
        ArrayList<String> permissions = member.getPermissions();
        // A null permission list means the member cannot be managed. Any one of the three values
        // is enough, so a member whose list holds only REMOVE still opens the promote/demote
        // screen.
        return permissions != null
                && (permissions.contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue())
                || permissions.contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())
                || permissions.contains(ClusterMember.ClusterMemberPermissions.REMOVE.getValue()));
    }

    private void attachAddMembersFragment() {
        ClustersActivity activity = (ClustersActivity) getActivity();
        // Without a current cluster the add screen still opens, with a null name and a photo count
        // of 0.
        Cluster cluster = activity.getCurrentCluster();
        String clusterName = cluster != null ? cluster.getName() : null;
        int photosCount = cluster != null ? cluster.getPhotosCount() : 0;
        // Passes the member list as it stands now, including any replacement made by onEvent.
        activity.attachSubScreen(AddMembersFragment.newInstance(clusterName, photosCount, members, true), ADD_MEMBERS_TAG);
    }

    public void onEvent(ClusterSettingsUpdatedEvent clusterSettingsUpdatedEvent) {
        Cluster cluster = clusterSettingsUpdatedEvent.getCluster();
        // Events for another cluster, or events without a member list, are ignored so that one
        // cluster's update cannot replace another's list. The comparison starts from the event's
        // id, so a cluster with a null id is rejected without a NullPointerException.
        if (cluster != null && cluster.getId() != null && cluster.getId().equals(clusterId)
                && clusterSettingsUpdatedEvent.getMembers() != null) {
            members = clusterSettingsUpdatedEvent.getMembers();
            if (membersAdapter != null) {
                membersAdapter.notifyDataSetChanged();
            }
        }
    }

    private class MembersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public ClusterMember getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay with a member when the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are reused through convertView, so the name and the pending label are both set
            // every time to overwrite the previous member's values.
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_row_item, parent, false);
            }

            ClusterMember member = getItem(position);
            TextView name = (TextView) row.findViewById(R.id.member_row_name);
            TextView pending = (TextView) row.findViewById(R.id.member_row_pending);

            // A member without names gets null text, which clears the name left over from a
            // recycled row.
            name.setText(member.getNames() != null ? member.getNames().getFullName() : null);
            pending.setVisibility(member.isPending() ? View.VISIBLE : View.GONE);

            return row;
        }
    }
}
