package com.synetro.android.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The Graph "me/friends" answer: {"data":[{"id":"123","name":..,"installed":true,
 * "picture":{"data":{"url":..,"is_silhouette":false}}}],"paging":..}. Unknown keys are ignored by
 * the application's mapper.
 */
public class FacebookFriendsListResponse {

    private ArrayList<FBFriend> friends;

    /**
     * @return the friends (JSON "data"); never null
     */
    @JsonProperty("data")
    public ArrayList<FBFriend> getFriends() {
        if (friends == null) {
            friends = new ArrayList<FBFriend>();
        }
        return friends;
    }

    @JsonProperty("data")
    public void setFriends(ArrayList<FBFriend> friends) {
        this.friends = friends;
    }

    /**
     * One friend. The id comes as a numeric string and exceeds int.
     */
    public static class FBFriend {

        private long id;
        private String name;
        private boolean installed;
        private FBPicture picture;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return true when the friend has the app; false when absent
         */
        public boolean isInstalled() {
            return installed;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public FBPicture getPicture() {
            return picture;
        }

        public void setPicture(FBPicture picture) {
            this.picture = picture;
        }
    }

    /**
     * A friend's picture: {"data":{...}}.
     */
    public static class FBPicture {

        private FBPictureData pictureData;

        @JsonProperty("data")
        public FBPictureData getPictureData() {
            return pictureData;
        }

        @JsonProperty("data")
        public void setPictureData(FBPictureData pictureData) {
            this.pictureData = pictureData;
        }
    }

    /**
     * The picture itself: {"url":..,"is_silhouette":..}.
     */
    public static class FBPictureData {

        private String url;
        private boolean silhouette;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @JsonProperty("is_silhouette")
        public boolean isIs_silhouette() {
            return silhouette;
        }

        @JsonProperty("is_silhouette")
        public void setIs_silhouette(boolean silhouette) {
            this.silhouette = silhouette;
        }
    }
}
