/*
 * Web view fragment that adds its own action bar menu, sends the home item up to the parent
 * activity, and passes every other item to the base fragment.
 */
package com.melvovel.tkab.ui.web;

import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.melvovel.aiq.ui.web.WebViewFragment;
import com.dmatics.kompis.R;

public class KompisWebViewFragment extends WebViewFragment {

    private static final String TAG = KompisWebViewFragment.class.getSimpleName();

    /**
     * Called when the action bar menu should be created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflated after super, so these items are added after the ones the base fragment already
        // put in the menu.
        inflater.inflate(R.menu.kompiswebview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_home:
                NavUtils.navigateUpFromSameTask(getActivity());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
