/*
 * Turns an AuthError into a localized message, shows it in an alert when allowed, and logs the
 * outcome on every path. The message text is picked by error code. When there is a message and
 * display is not suppressed, DocumentManager's shouldDisplayError method is looked up by
 * reflection and may veto the alert. Both the alert and the log line use the same title and
 * message.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthHelper {
    public static void displayAuthError(AuthError error) {
        String title = null;
        String msg = null;
        // Codes not listed here, such as NotSignedIn or SignInFailed, leave msg null. They are
        // logged but never shown.
        if (error.code() == AuthError.NetworkFailure) {
            msg = StringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
        } else if (error.code() == AuthError.SubscriptionExpired) {
            msg = StringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
        } else if (error.code() == AuthError.ProductUnavailable) {
            msg = StringUtils.getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
        } else if (error.code() == AuthError.ProductAccessExpired) {
            msg = StringUtils.getLocalizedString("pugpig_autherror_productaccessexpired", "You do not have access to this item.");
        } else if (error.code() == AuthError.PurchasingDisabled) {
            msg = StringUtils.getLocalizedString("pugpig_autherror_purchasingdisabled", "In-App purchasing has been disabled.");
        } else if (error.code() == AuthError.NoInternetConnection) {
            msg = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
        } else if (error.code() == AuthError.Unknown) {
            // For Unknown the custom message comes first, then the original exception's localized
            // message, then the generic text.
            String message = error.customMessage();
            if (message == null) {
                Exception e = error.originalError();
                if (e != null) {
                    message = e.getLocalizedMessage();
                }
            }
            if (message == null) {
                msg = StringUtils.getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
            } else {
                // Example: the custom message "Token expired" gives "There was a problem with the
                // authorisation service: Token expired", unless the localized format string
                // differs.
                msg = String.format(StringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), message);
            }
        }

        // In this branch title stays null as well, so the log line shows empty brackets.
        if (error.shouldSuppressDisplay() || msg == null) {
            // This alert is explicitly marked as not to be displayed
            // Or we don't have a message to display
        } else {
            title = StringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");

            // display stays true if DocumentManager has no shouldDisplayError method or the lookup
            // or call throws one of the caught exceptions. Otherwise its answer, given the error,
            // title and message, decides.
            boolean display = true; // Default behaviour is to display
            try {
                DocumentManager dm = DocumentManager.sharedManager();

                // getDeclaredMethod looks only at methods declared on the runtime class itself,
                // not inherited ones. setAccessible lets a private method be called.
                Method mtd = dm.getClass().getDeclaredMethod("shouldDisplayError", Exception.class, String.class, String.class);
                mtd.setAccessible(true);
                display = (Boolean)mtd.invoke(dm, error, title, msg);
            }
            catch (NoSuchMethodException e) { }
            catch (IllegalAccessException e) { }
            catch (InvocationTargetException e) { }

            if (display) {
                AlertView alert = new AlertView(title, msg, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"));
                alert.show();
            }
        }

        //Display then log the message
        Helper.Log("Authorisation error: %s, [%s%s%s]", error.getLocalizedMessage(), (title==null)?"":title, (title==null)?"":", ", (msg==null)?"":msg);
    }

}
