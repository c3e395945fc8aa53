package net.ixlalor.h2launcher.compat;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps users to the serial numbers that are stored in databases and preferences.
 */
public class UserManagerCompat {
    private static final Object sInstanceLock = new Object();
    private static UserManagerCompat sInstance;

    private final Context mAppContext;

    private final UserManager mUserManager;

    private UserManagerCompat(Context context) {
        mAppContext = context;
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    public static UserManagerCompat getInstance(Context context) {
        synchronized (sInstanceLock) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            // A new application (e.g. another test run in this process) gets a new instance.
            if (sInstance == null || sInstance.mAppContext != appContext) {
                sInstance = new UserManagerCompat(appContext);
            }
            return sInstance;
        }
    }

    public long getSerialNumberForUser(UserHandleCompat user) {
        if (user == null) {
            return 0;
        }
        return mUserManager.getSerialNumberForUser(user.getUser());
    }

    /** Returns null when no user has this serial number. */
    public UserHandleCompat getUserForSerialNumber(long serialNumber) {
        return UserHandleCompat.fromUser(mUserManager.getUserForSerialNumber(serialNumber));
    }

    public List<UserHandleCompat> getUserProfiles() {
        List<UserHandle> users = mUserManager.getUserProfiles();
        ArrayList<UserHandleCompat> result = new ArrayList<>(users.size());
        for (UserHandle user : users) {
            result.add(UserHandleCompat.fromUser(user));
        }
        return result;
    }
}
