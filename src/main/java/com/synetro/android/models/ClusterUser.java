/*
 * Plain data holder for a post's uploader, which ClusterPost receives through setClusterUser and
 * carries along when it is Java-serialized.
 */
package com.synetro.android.models;

import java.io.Serializable;

/**
 * A user as the posts responses name them (JSON {id, names, avatarUrls}).
 */
public class ClusterUser implements Serializable {

    /**
     * Explicit, so Java serialization does not derive the id from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Names and AvatarUrls are also Serializable, so the whole user serializes together with its
     * post.
     */
    private Names names;
    private AvatarUrls avatarUrls;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Names getNames() {
        return names;
    }

    public void setNames(Names names) {
        this.names = names;
    }

    public AvatarUrls getAvatarUrls() {
        return avatarUrls;
    }

    public void setAvatarUrls(AvatarUrls avatarUrls) {
        this.avatarUrls = avatarUrls;
    }
}
