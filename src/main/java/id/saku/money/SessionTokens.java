/*
 * Immutable pair of access and refresh token strings, both non-null, with equality and hashing
 * over both fields. SecureSessionStore saves it as one newline-joined encrypted entry, refusing
 * blank tokens on save. On load it returns null rather than a pair with a blank part.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

public final class SessionTokens {
    private final String accessToken;
    private final String refreshToken;

    public SessionTokens(String accessToken, String refreshToken) {
        Intrinsics.checkNotNullParameter(accessToken, "accessToken");
        Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public final String getAccessToken() {
        return this.accessToken;
    }

    public final String getRefreshToken() {
        return this.refreshToken;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionTokens)) {
            return false;
        }
        SessionTokens sessionTokens = (SessionTokens) other;
        if (!Intrinsics.areEqual(this.accessToken, sessionTokens.accessToken)) {
            return false;
        }
        // Equal only when both tokens match; a pair whose tokens are swapped is a different value.
        return Intrinsics.areEqual(this.refreshToken, sessionTokens.refreshToken);
    }

    @Override
    public int hashCode() {
        // Combines the two fields with multiplier 31, access token first, so swapped tokens
        // usually hash differently.
        return (this.accessToken.hashCode() * 31) + this.refreshToken.hashCode();
    }

    @Override
    public String toString() {
        return "SessionTokens(accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ")";
    }
}
