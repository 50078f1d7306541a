/*
 * Holds a feature name together with the list of DbxVariant entries passed to the constructor.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;

class DbxFeatureInfo {
    final String mFeatureName;
    final ArrayList<DbxVariant> mVariants;

    public DbxFeatureInfo(String featureName, ArrayList<DbxVariant> variants) {
        mFeatureName = featureName;
        mVariants = variants;
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    /**
     * Returns the list as given, not a copy.
     */
    public ArrayList<DbxVariant> getVariants() {
        return mVariants;
    }
}
