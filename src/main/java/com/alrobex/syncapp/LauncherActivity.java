/*
 * Hosts the main screen: a navigation drawer whose choice swaps fragments into R.id.container,
 * plus loading of the serialized upload history, description and offline-change maps from the
 * app's files directory, and an interstitial ad shown once per instance. initializeUploadHistory
 * reads or recreates those files and fills the static uploadPathHistory list, which
 * PlaceholderFragment hands to RecentAdapter or HistoryAdapter. The static act, pos, FAB and lv
 * fields are shared between the activity and its nested static fragment, so the fragment needs
 * onCreate to have set act and the history to be loaded before it builds its view. pos records the
 * last section shown so onResume can rebuild the recent or history list.
 */
package com.alrobex.syncapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LauncherActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Set to the running instance in onCreate; the nested static fragment and the fallback
     * branches of initializeUploadHistory use it for a context and the files directory.
     */
    static Activity act;
    /**
     * True for 2000 ms after a first Back press; see onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Overwritten each time PlaceholderFragment builds a list section, so this and lv refer to the
     * most recently created view.
     */
    private static ImageButton FAB;
    private static ListView lv;
    /**
     * Filled from uploadPathHistory.ksa by initializeUploadHistory and onResume; RecentAdapter
     * sorts this same list object in place.
     */
    static ArrayList<UploadPathObj> uploadPathHistory;
    /**
     * Zero-based drawer position of the section last shown; written by
     * onNavigationDrawerItemSelected and by PlaceholderFragment.newInstance (section number minus
     * one), read by onResume.
     */
    static int pos;

    //ads
    InterstitialAd interstitial;
    boolean isAdShowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // act must be set before initializeUploadHistory runs, because its recreate branches build
        // file paths from act.getFilesDir().
        act = this;
        isAdShowed = false;
        // Starting at 0 makes onResume show the recent-uploads section until a drawer choice
        // changes it.
        pos=0;
        // Loads or creates the history and offline files before any fragment reads the static
        // uploadPathHistory list.
        initializeUploadHistory();
        AppRater.app_launched(this);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Offline launches skip the request, so interstitial stays null for this whole instance.
        if(isDeviceOnline()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            loadInterstitialAd(adRequest);
        }
    }

    /**
     * Creates a new InterstitialAd with the unit id from resources and starts loading it; it is
     * shown later only once isLoaded reports true.
     */
    public void loadInterstitialAd(AdRequest adRequest){
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.AdPublishIdInterstitial));
        interstitial.loadAd(adRequest);
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is no active network.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Rereads the history file and rebuilds the recent or history fragment so the lists reflect
     * uploads made in other screens. If reading fails, for example because the file is missing,
     * the exception is only printed and the container keeps its current content.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FragmentManager fragmentManager = getSupportFragmentManager();
        try{
            FileInputStream fis = new FileInputStream(getFilesDir()+"/uploadPathHistory.ksa");
            ObjectInputStream ois = new ObjectInputStream(fis);
            uploadPathHistory = (ArrayList) ois.readObject();
            fis.close(); ois.close();
            Log.d("MainActivity", "Upload History Found.....size:"+uploadPathHistory.size());
            // pos 0 or 2 restores the recent list (section 1) and pos 1 the history list (section
            // 2); for pos 3 or 4 the settings or about fragment is left in place. pos 2 maps to
            // section 1 because that drawer item starts MainActivity instead of showing a
            // fragment.
            if(pos==0 || pos==2) {
                fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(1)).commit();
                onSectionAttached(1);
            }else if(pos==1){
                fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(2)).commit();
                onSectionAttached(2);
            }
            // Pushes the mTitle just chosen by onSectionAttached into the action bar.
            restoreActionBar();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Swaps the container content for the chosen drawer position, records it in pos, sets the
     * title and schedules the one-time interstitial check. Position 2 starts MainActivity rather
     * than a fragment, positions 3 and 4 use the Setting and AboutActivity fragments, and 0, 1 and
     * anything above 4 use PlaceholderFragment with section position + 1.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Reloads the files first so the fragment built below sees the current history.
        initializeUploadHistory();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(position==0) {
            // newInstance also sets pos to position, the same value assigned after the branches.
            fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position + 1)).commit();
        }else if(position==1){
            fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position+1)).commit();
        }else if(position==2){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }else if(position==3){
            fragmentManager.beginTransaction().replace(R.id.container, new Setting(), "Setting").commit();
        }else if(position==4){
            fragmentManager.beginTransaction().replace(R.id.container, new AboutActivity(), "About").commit();
        }else {
            // For a position above 4 the section number is above 5, which PlaceholderFragment
            // renders like the recent list and onSectionAttached ignores, leaving the title
            // unchanged.
            fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position + 1)).commit();
        }
        // For position 2 this makes a later onResume show the recent list, since no fragment was
        // placed.
        pos=position;
        // Only updates mTitle; the action bar shows it when restoreActionBar next runs.
        onSectionAttached(position + 1);

        //showAd
        final Handler interstitialAdHandler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                // The ad is shown at most once per activity instance, because isAdShowed is set
                // after showing and reset only in onCreate. interstitial is null when onCreate ran
                // offline.
                if(isDeviceOnline() && interstitial != null && (interstitial.isLoaded()) && !isAdShowed) {
                    interstitial.show();
                    isAdShowed = true;
                }
            }
        };
        // The check runs 4000 ms after the selection on the looper of the thread that created the
        // Handler, and each selection posts another check.
        interstitialAdHandler.postDelayed(r, 4000);
    }

    /**
     * Maps section numbers 1 to 5 to their title strings; any other number leaves mTitle as it
     * was. Called from the activity and from PlaceholderFragment.onAttach.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;
            case 2:
                mTitle = getString(R.string.title_section2);
                break;
            case 3:
                mTitle = getString(R.string.title_section3);
                break;
            case 4:
                mTitle = getString(R.string.title_section4);
                break;
            case 5:
                mTitle = getString(R.string.title_section5);
                break;
        }
    }

    /**
     * Applies mTitle to the support action bar; it assumes getSupportActionBar returns a bar, so
     * the activity's theme must provide one.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.launcher, menu);
            restoreActionBar();
            //Associate searchView
            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // The search item's action view must be a support SearchView, or the cast throws.
            MenuItem item = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            // Uses the searchable configuration registered for this activity's component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint("search folder/sync method");
            // Submitting only clears focus and returns false, so the SearchView's default submit
            // handling still runs; text changes are ignored.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String arg0) {
                    searchView.clearFocus();
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String arg0) {
                    return false;
                }
            });
            // True makes the inflated menu visible; when the drawer is open the superclass result
            // is used and no launcher items are added.
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the view for a section number: 1 and 2 show the recent and full history lists over
     * the static uploadPathHistory, 3 to 5 only inflate a layout, and any other number is handled
     * like section 1.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Static, so it holds the section of the most recently created instance, not of each
         * fragment; onCreateView branches on this value rather than on the fragment's arguments.
         */
        private static int activityNumber;
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            activityNumber = sectionNumber;
            // Keeps the activity's zero-based pos in step with the section: section 2 gives pos 1.
            pos = sectionNumber-1;
            return fragment;
        }

        /**
         * The framework recreates fragments through a public no-argument constructor.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            if(activityNumber==1){
                rootView = inflater.inflate(R.layout.fragment_launcher, container, false);
                FAB = (ImageButton) rootView.findViewById(R.id.imageButton);
                lv = (ListView)rootView.findViewById(R.id.listView);
                ImageView noItemView = (ImageView)rootView.findViewById(R.id.iv_no_items_view);
                TextView bottomHint = (TextView)rootView.findViewById(R.id.tv_bottom_hint);
                // RecentAdapter reorders uploadPathHistory newest first and keeps at most five
                // entries. The visibility changes below run only when the adapter has items; with
                // none, the layout's own visibility stays.
                RecentAdapter adapter = new RecentAdapter(act.getApplicationContext(), uploadPathHistory);
                lv.setAdapter(adapter);
                if(adapter.getCount()>0){
                    noItemView.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    bottomHint.setVisibility(View.VISIBLE);
                }
                // Both list sections start MainActivity from this button, using the application
                // context taken from act.
                FAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act.getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    }
                });
            }else if(activityNumber==2){
                rootView = inflater.inflate(R.layout.fragment_history, container, false);
                FAB = (ImageButton) rootView.findViewById(R.id.imageButton);
                lv = (ListView) rootView.findViewById(R.id.listView);
                ImageView noItemView = (ImageView)rootView.findViewById(R.id.iv_no_items_view);
                TextView bottomHint = (TextView)rootView.findViewById(R.id.tv_bottom_hint);
                // HistoryAdapter gets the same list object, which an earlier RecentAdapter may
                // already have sorted.
                HistoryAdapter adapter = new HistoryAdapter(act.getApplicationContext(), uploadPathHistory);
                lv.setAdapter(adapter);
                if(adapter.getCount()>0){
                    noItemView.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    bottomHint.setVisibility(View.VISIBLE);
                }
                FAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act.getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else if(activityNumber==3){
                // Sections 3 to 5 inflate a layout only; no listeners or adapters are attached.
                rootView = inflater.inflate(R.layout.activity_main, container, false);
            }else if(activityNumber==4){
                rootView = inflater.inflate(R.layout.activity_setting, container, false);
            }else if(activityNumber==5){
                rootView = inflater.inflate(R.layout.activity_about, container, false);
            }else {
                // Any other section number repeats the section 1 setup.
                rootView = inflater.inflate(R.layout.fragment_launcher, container, false);
                FAB = (ImageButton) rootView.findViewById(R.id.imageButton);
                lv = (ListView) rootView.findViewById(R.id.listView);
                ImageView noItemView = (ImageView)rootView.findViewById(R.id.iv_no_items_view);
                TextView bottomHint = (TextView)rootView.findViewById(R.id.tv_bottom_hint);
                RecentAdapter adapter = new RecentAdapter(act.getApplicationContext(), uploadPathHistory);
                lv.setAdapter(adapter);
                if(adapter.getCount()>0){
                    noItemView.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    bottomHint.setVisibility(View.VISIBLE);
                }
                FAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act.getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    }
                });
            }
            return rootView;
        }

        /**
         * Sets the title from this fragment's own argument, not from the static activityNumber;
         * the cast requires the host to be a LauncherActivity.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((LauncherActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    /**
     * Ensures three groups of serialized files exist in the files directory: the upload history
     * list, the description string and the two offline-change maps. Any read that fails for any
     * reason deletes and rewrites that file with a default, so a missing or unreadable file
     * becomes an empty list, the default description, or maps of empty lists.
     */
    public void initializeUploadHistory(){
        // Default written to description.ksa only when no readable description exists.
        String description = "Uploaded By My Folder Sync App";
        try {
            FileInputStream fis = new FileInputStream(getFilesDir()+"/uploadPathHistory.ksa");
            ObjectInputStream ois = new ObjectInputStream(fis);
            uploadPathHistory = (ArrayList) ois.readObject();
            fis.close(); ois.close();
            Log.d("LauncherActivity", "Upload History Found.....");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LauncherActivity", "Error While Getting upload history, so creating it");
            try {
                File f = new File(act.getFilesDir()+"/uploadPathHistory.ksa");
                // Deleting and recreating yields an empty file that the stream then fills with a
                // freshly serialized empty list; the static field is set to that same empty list.
                if (f.exists()){
                    f.delete();
                }
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                uploadPathHistory=new ArrayList<UploadPathObj>();
                oos.writeObject(uploadPathHistory);
                oos.flush(); oos.close();
            } catch (Exception e2) {
                // If recreating fails before the assignment, uploadPathHistory keeps its previous
                // value, which is null on a first run.
                Log.d("LauncherActivity", "Error While saving upload history..");
            }
        }
        try {
            FileInputStream fis = new FileInputStream(getFilesDir() + "/description.ksa");
            ObjectInputStream ois = new ObjectInputStream(fis);
            description = (String) ois.readObject();
            fis.close(); ois.close();
            Log.d("LauncherActivity","Description Found.....");
        }catch(Exception e){
            try{
                File f = new File(act.getFilesDir()+"/description.ksa");
                if (f.exists()){
                    f.delete();
                }
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(description);
                oos.flush(); oos.close();
            }catch (Exception e1){
                e1.printStackTrace();
                Log.d("LauncherActivity","Description can not created.....");
            }
        }try {
            // Both offline maps are read in one try, so a failure on either file, such as only
            // mapForOffline_DropBox.ksa being missing, recreates both files empty.
            FileInputStream fis = new FileInputStream(getFilesDir()+"/mapForOffline_GDrive.ksa");
            ObjectInputStream ois = new ObjectInputStream(fis);
            HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_GDrive = (HashMap) ois.readObject();
            fis.close(); ois.close();
            fis = new FileInputStream(getFilesDir()+"/mapForOffline_DropBox.ksa");
            ois = new ObjectInputStream(fis);
            HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_DropBox = (HashMap) ois.readObject();
            fis.close(); ois.close();
            Log.d("LauncherActivity", "Description Found.....");
            Log.d("LauncherActivity", "Trying to fetch Offline Objects");
        } catch (Exception e) {
            Log.d("LauncherActivity", "Create First Time Offline Objects");
            try {
                HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_GDrive = new HashMap<String, CopyOnWriteArrayList<String>>();
                HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_DropBox = new HashMap<String, CopyOnWriteArrayList<String>>();
                // Each map starts with keys CLOSE_WRITE, CREATE and DELETE, each mapped to an
                // empty CopyOnWriteArrayList.
                mapForOffline_GDrive.put("CLOSE_WRITE",new CopyOnWriteArrayList<String>());
                mapForOffline_DropBox.put("CLOSE_WRITE",new CopyOnWriteArrayList<String>());
                mapForOffline_GDrive.put("CREATE",new CopyOnWriteArrayList<String>());
                mapForOffline_DropBox.put("CREATE",new CopyOnWriteArrayList<String>());
                mapForOffline_GDrive.put("DELETE",new CopyOnWriteArrayList<String>());
                mapForOffline_DropBox.put("DELETE",new CopyOnWriteArrayList<String>());
                File f;
                FileOutputStream fos;
                ObjectOutputStream oos;
                f = new File(act.getFilesDir()+"/mapForOffline_GDrive.ksa");
                if (f.exists()){
                    f.delete();
                }
                f.createNewFile();
                fos = new FileOutputStream(f);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(mapForOffline_GDrive);
                oos.flush(); oos.close();
                // If writing the first map throws, this second file is not written.
                f = new File(act.getFilesDir()+"/mapForOffline_DropBox.ksa");
                if (f.exists()){
                    f.delete();
                }
                f.createNewFile();
                fos = new FileOutputStream(f);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(mapForOffline_DropBox);
                oos.flush(); oos.close();
            } catch (Exception e1) {
                Log.d("LauncherActivity", "Error in creating Offline Objects");
                e1.printStackTrace();
            }
        }
    }

    /**
     * The first Back press only sets the flag and shows a toast; a second press within 2000 ms
     * runs the default back handling. The posted runnable clears the flag after 2000 ms, so a
     * later press starts over.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        }else{
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

}
