package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A member of a cluster (JSON {userId, names, avatarUrls, phone, email, pending, permissions}).
 */
public class ClusterMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What the current user may do to this member; {@link #getValue()} is the server's string.
     * DEMOTE_ADMIN present means the member is an admin, PROMOTE_ADMIN a plain member.
     */
    public enum ClusterMemberPermissions {
        PROMOTE_ADMIN("promote_admin"),
        DEMOTE_ADMIN("demote_admin"),
        REMOVE("remove");

        private final String value;

        ClusterMemberPermissions(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String userId;
    private Names names;
    private AvatarUrls avatarUrls;
    private String phone;
    private String email;
    private boolean pending;
    private ArrayList<String> permissions;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Names getNames() {
        return names;
    }

    public void setNames(Names names) {
        this.names = names;
    }

    /**
     * @return the avatar URLs, or null
     */
    public AvatarUrls getAvatarUrls() {
        return avatarUrls;
    }

    public void setAvatarUrls(AvatarUrls avatarUrls) {
        this.avatarUrls = avatarUrls;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return true when the member was invited and has not joined yet
     */
    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * @return the permission strings (see {@link ClusterMemberPermissions}); mutable, may be null
     */
    public ArrayList<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
    }
}
