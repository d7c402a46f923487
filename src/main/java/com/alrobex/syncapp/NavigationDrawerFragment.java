/*
 * Builds the drawer's list in code, with five section titles from string resources and the first
 * row checked. After the fragment's view exists, the host activity calls setUp with the drawer's
 * fragment id and the DrawerLayout. Until it does, isDrawerOpen returns false, and a tap still
 * checks its row and reports the position but closes nothing. onAttach casts the activity to
 * NavigationDrawerCallbacks, so a host that lacks the interface fails with ClassCastException on
 * attach. The toggle made in setUp serves the home button through onOptionsItemSelected and
 * invalidates the options menu whenever the drawer opens or closes.
 */
package com.alrobex.syncapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer's list of the five sections. A tap checks its row, closes the drawer and hands the
 * position to the activity, which must implement NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Set in onAttach and cleared in onDetach; selectItem checks it for null before calling.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the action bar's home button reach onOptionsItemSelected below.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(0xFFFAFAFA);
        // Single choice together with the activated row layout makes the checked row show as
        // highlighted.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, new String[]{
                getString(R.string.title_section1),
                getString(R.string.title_section2),
                getString(R.string.title_section3),
                getString(R.string.title_section4),
                getString(R.string.title_section5)}));
        // Only the highlight is set here; the activity gets no callback for this first row.
        mDrawerListView.setItemChecked(0, true);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * False until setUp has stored the layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Keeps the drawer and ties the action bar's home button to it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer's own view, which closeDrawer and isDrawerOpen use to identify the drawer; it
        // is looked up in the activity's views, so the activity's layout must already contain it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The host has to be an ActionBarActivity so its support action bar can carry the drawer
        // indicator.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The launcher shows its search item only while the drawer is closed.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toggle's indicator to the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    private void selectItem(int position) {
        // The row is checked before the drawer closes and the activity hears of it; closing is
        // skipped if setUp never ran.
        mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button item and opens or closes the drawer; every other item,
        // and every item before setUp, falls through to the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
