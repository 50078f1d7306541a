package com.dropbox.sync.android;

/**
 * Account information in the form the login and account-update natives exchange. Nothing in
 * the library reads it; it travels between those natives as an opaque value.
 */
class DbxAccountInfo2 {
}
