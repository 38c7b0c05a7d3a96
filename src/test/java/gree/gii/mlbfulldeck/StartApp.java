/*
 * Prints the visible view tree of the started activity, then the tree of each dialog still
 * showing, one line per view with two more spaces of indent per level. print skips a hidden view
 * together with its children. Where it can, it adds the view's resource id name, a TextView's
 * text, a WebView's last loaded URL and the drawable resource its background came from.
 */
package gree.gii.mlbfulldeck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, run by name (mvn test -Dtest=StartApp): launches MLBFullDeck with the stub server up
 * and prints what it shows.
 */
public class StartApp extends Host {

    @Test
    public void start() throws Exception {
        start(true);
        print(app.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only ids with top byte 0x7f, the app's own package under the standard resource id
        // layout, are looked up. Framework and generated ids are left out, since
        // getResourceEntryName throws for ids it cannot resolve.
        if (view.getId() != View.NO_ID && view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Only drawables loaded from a resource give a positive id. Drawables created any other
        // way are skipped.
        if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0) {
            line.append(" background=@drawable/").append(view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()));
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
