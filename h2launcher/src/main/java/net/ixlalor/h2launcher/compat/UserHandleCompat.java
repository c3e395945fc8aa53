package net.ixlalor.h2launcher.compat;

import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

/**
 * Wraps a platform {@link UserHandle}. Two wrappers are equal when they hold the same user, and
 * the hash code is the user id (Stats writes it into a Parcel to rebuild the UserHandle).
 */
public class UserHandleCompat {
    private final UserHandle mUser;

    private UserHandleCompat(UserHandle user) {
        mUser = user;
    }

    public static UserHandleCompat myUserHandle() {
        return new UserHandleCompat(Process.myUserHandle());
    }

    public static UserHandleCompat fromUser(UserHandle user) {
        return user == null ? null : new UserHandleCompat(user);
    }

    /**
     * The user named by the intent's {@link Intent#EXTRA_USER}, or the current user when the
     * intent names none.
     */
    public static UserHandleCompat fromIntent(Intent intent) {
        UserHandle user = intent.getParcelableExtra(Intent.EXTRA_USER);
        return user != null ? fromUser(user) : myUserHandle();
    }

    public UserHandle getUser() {
        return mUser;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UserHandleCompat)) {
            return false;
        }
        return mUser.equals(((UserHandleCompat) other).mUser);
    }

    @Override
    public int hashCode() {
        return mUser.getIdentifier();
    }

    @Override
    public String toString() {
        return mUser.toString();
    }
}
