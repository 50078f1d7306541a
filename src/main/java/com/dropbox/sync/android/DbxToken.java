package com.dropbox.sync.android;

/**
 * An access token for a user's account: an OAuth 1 key and secret, or an OAuth 2 bearer token.
 */
abstract class DbxToken {
    /**
     * Private, so only the nested OAuth1 and OAuth2 classes can extend it.
     */
    private DbxToken() {
    }

    /**
     * Checks a key, secret or token: it must be non-empty and made of printable ASCII characters
     * other than space.
     *
     * @throws NullPointerException if {@code value} is null.
     * @throws DbxRuntimeException.IllegalArgument if it is malformed.
     */
    static void checkTokenArg(String value, String argName) {
        // Checked before isEmpty, so a null value gets a NullPointerException that names the
        // argument.
        if (null == value) throw new NullPointerException("'" + argName + "' shouldn't be null");
        if (value.isEmpty()) {
            throw new DbxRuntimeException.IllegalArgument("'" + argName + "' shouldn't be empty");
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Allows only '!' (0x21) through '~' (0x7E). Space, control characters, DEL and all
            // non-ASCII characters are rejected. For example, "ab c" fails at index 2.
            if (c <= ' ' || c > '~') {
                throw new DbxRuntimeException.IllegalArgument("'" + argName
                        + "' has an invalid character at index " + i);
            }
        }
    }

    static final class OAuth1 extends DbxToken {
        final String key;
        final String secret;

        OAuth1(String key, String secret) {
            checkTokenArg(key, "key");
            checkTokenArg(secret, "secret");
            this.key = key;
            this.secret = secret;
        }

        @Override
        public boolean equals(Object o) {
            // A null argument gives false through instanceof.
            if (!(o instanceof OAuth1)) return false;
            OAuth1 other = (OAuth1) o;
            return key.equals(other.key) && secret.equals(other.secret);
        }

        @Override
        public int hashCode() {
            return 31 * key.hashCode() + secret.hashCode();
        }

        @Override
        public String toString() {
            // Never shows the key or secret, so logging a token does not print them.
            return "<OAuth1 token>";
        }
    }

    static final class OAuth2 extends DbxToken {
        final String token;

        OAuth2(String token) {
            checkTokenArg(token, "token");
            this.token = token;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof OAuth2) && token.equals(((OAuth2) o).token);
        }

        @Override
        public int hashCode() {
            return token.hashCode();
        }

        @Override
        public String toString() {
            // Never shows the token itself.
            return "<OAuth2 token>";
        }
    }
}
