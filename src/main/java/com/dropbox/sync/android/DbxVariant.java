package com.dropbox.sync.android;

/*package*/ class DbxVariant {

    /**
     * The probability is stored unchecked. Nothing here keeps it within 0 to 1 or rejects NaN.
     */
    public DbxVariant(String name, double probability) {
        mName = name;
        mProbability = probability;
    }

    public String getName() {
        return mName;
    }

    public double getProbability() {
        return mProbability;
    }

    /**
     * Name of the variant (e.g. “treatment” or “treatment1”).
     */
    final String mName;

    /**
     * Probability of a user receiving this variant.
     */
    final double mProbability;
}
