/*
 * Immutable holder for a user id, email and role, set once in the constructor and returned
 * unchanged by the getters.
 */
package com.dropbox.sync.android;

class DbxSiblingInfo {
    final String mUid;
    final String mEmail;
    final String mRole;
    
    public DbxSiblingInfo(String uid, String email, String role) {
        mUid = uid;
        mEmail = email;
        mRole = role;
    }
    
    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }
    
    public String getRole() {
        return mRole;
    }
}
