package com.synetro.android.models;

import java.io.Serializable;

/**
 * The display names of a member or user (JSON {fullName, shortName, initials}).
 */
public class Names implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fullName;
    private String shortName;
    private String initials;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * For example, the first name.
     */
    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }
}
