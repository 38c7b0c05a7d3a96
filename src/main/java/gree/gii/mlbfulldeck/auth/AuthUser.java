/*
 * Holds a user's id and OAuth token pair and stores them in a private preferences file.
 * lastLoggedInUser rebuilds a user only when all three values are stored, while createNewUser
 * fills in the id alone, taken as the SHA-1 of the first account of type "com.google". AuthPlugin
 * fills in the tokens after login and calls save, which also clears the OAuths cached consumer so
 * later signing uses the new pair.
 */
package gree.gii.mlbfulldeck.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import gree.gii.mlbfulldeck.utility.Utility;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.security.NoSuchAlgorithmException;

public class AuthUser {

	private static final String TAG = AuthUser.class.getName();
	
    public String userId;
    public String accessToken;
    public String accessSecret;

    private static final String KEY = "MLB_loginInfo";
    private static final String TOKEN = "access_token";
    private static final String SECRET = "access_secret";
    private static final String USER_ID = "user_id";

    public static AuthUser lastLoggedInUser(final Context context) {
        AuthUser user = null;
        SharedPreferences sh = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        
        final String savedAccessToken = sh.getString(TOKEN, null);
        final String savedAccessSecret = sh.getString(SECRET, null);
        final String savedUserId = sh.getString(USER_ID, null);
        
        // A user comes back only when all three values exist; a partial record gives null, which
        // OAuths treats as not logged in.
        if (savedAccessToken != null && savedAccessSecret != null && savedUserId != null) {
            user = new AuthUser();
            user.accessSecret = savedAccessSecret;
            user.accessToken = savedAccessToken;
            user.userId = savedUserId;
        }
        
        return user;
    }
    
    public static AuthUser createNewUser(final Activity activity) {
    	AuthUser user = new AuthUser();
    	
        try {
			// If hashing fails, the id stays null and the user is still returned, with its tokens
			// also null.
			user.userId = getUserId(activity);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "createNewUser exception error", e, false);
		}
        
        return user;
    }

    public void save(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        
        editor.putString(TOKEN, accessToken);
        editor.putString(SECRET, accessSecret);
        editor.putString(USER_ID, userId);
        // commit writes synchronously; Android treats putString with a null value as a removal, so
        // saving a user without tokens makes lastLoggedInUser return null.
        editor.commit();
        // Clearing the cache forces the next signRequest or signUrl call to build a consumer from
        // the pair just saved.
        OAuths.sCommonsHttpOAuthConsumer = null;
    }

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("AuthUser");
		sb.append("{accessSecret='").append(accessSecret).append('\'');
		sb.append(", userId='").append(userId).append('\'');
		sb.append(", accessToken='").append(accessToken).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static String getUserId(final Activity activity) throws NoSuchAlgorithmException {
        String accountEmail = getAccountEmail(activity);
        return Utility.toSHA1(accountEmail);
    }
	
	public static String getAccountEmail(final Activity activity) {
        String email = null;
        AccountManager accountManager = AccountManager.get(activity);
        String accountType = "com.google";
        Account[] accounts = accountManager.getAccountsByType(accountType);

        // Only the first account of that type is used; with none, the email is null and the id is
        // hashed from null.
        if (accounts.length > 0) {
            email = accounts[0].name;
        }

        return email;
    }
}
