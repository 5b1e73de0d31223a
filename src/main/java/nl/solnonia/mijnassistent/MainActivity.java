/*
 * Hosts the app's main screen. It pairs a left sliding side menu with one fragment container.
 * Fragments are created on first use, added once, and then hidden and shown rather than replaced.
 * Menu clicks, back presses and observer notifications from the session, assistant, client,
 * campaign and config-engine managers all lead to switchToFragment, which hides the current
 * fragment, shows the target and records it in currentFragment. selectMenuItemAtIndex then bolds
 * the matching menu row. Menu indexes tie both parts together: 0 and 1 are fixed, extra browser
 * rows start at tagStartingIndex, and checklist, my data and about follow them, so extraOptionsNo
 * must be current before any index is computed.
 */
package nl.solnonia.mijnassistent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.velvira.framework.analytics.TMCAnalytics;
import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity;
import com.velvira.tmc_notificationpanel.model.MessageModel;
import com.velvira.tools.configengine.engine.TMCEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.definitions.SolnoNiaAnalyticsDefine;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.fragments.AboutFragment;
import nl.solnonia.mijnassistent.fragments.BrowserFragment;
import nl.solnonia.mijnassistent.fragments.ChecklistFragment;
import nl.solnonia.mijnassistent.fragments.SolnoNiaFragment;
import nl.solnonia.mijnassistent.fragments.MyDataFragment;
import nl.solnonia.mijnassistent.fragments.NewClientFragment;
import nl.solnonia.mijnassistent.fragments.NoClientDataFragment;
import nl.solnonia.mijnassistent.fragments.PRAFragment;
import nl.solnonia.mijnassistent.fragments.ShopsLocatorFragment;
import nl.solnonia.mijnassistent.interfaces.SideMenuTogglableInterface;
import nl.solnonia.mijnassistent.manager.AssistantManager;
import nl.solnonia.mijnassistent.manager.CampaignManager;
import nl.solnonia.mijnassistent.manager.ClientManager;
import nl.solnonia.mijnassistent.manager.PushRegistrationManager;
import nl.solnonia.mijnassistent.manager.SessionManager;
import nl.solnonia.mijnassistent.model.MenuItemModel;
import nl.solnonia.mijnassistent.utils.AndroidDeviceUtils;
import nl.solnonia.mijnassistent.views.MenuItemView;

/**
 * Fragments receive this activity through setMenuToToggle, so they can open, close and lock the
 * side menu through the SideMenuTogglableInterface methods below.
 */
public class MainActivity extends SolnoNiaBaseActivity implements SideMenuTogglableInterface {

    /**
     * Bundle key for menuExtraOptionsSelectedIndex, written in onSaveInstanceState and read back
     * in onCreate.
     */
    private static final String kMAINACTIVITY_TABLET_EXTRA_OPTIONS_SELECTED_INDEX_KEY = "MAINACTIVITY_TABLET_EXTRA_OPTIONS_SELECTED_INDEX";

    /**
     * Bundle key for the tag of currentFragment; onCreate compares each restored fragment's tag
     * with it to decide which one to show and which to hide.
     */
    private static final String kMAINACTIVITY_CURRENT_FRAGMENT_ID_KEY = "MAINACTIVITY_CURRENT_FRAGMENT_ID";

    /**
     * The fragment now shown in the container, or null before the first switch. switchToFragment
     * hides it before showing another one, and back handling and state checks compare it by
     * identity with the fields below.
     */
    public Fragment currentFragment;
    /**
     * Each fragment field is created on demand by its getter or set from saved state in onCreate;
     * a null field means that fragment has not been created in this activity instance.
     */
    private MyDataFragment _myDataFragment;
    private AboutFragment _aboutFragment;
    private ChecklistFragment _checklistFragment;
    private NewClientFragment _newClientFragment;
    private PRAFragment _praFragment;
    private ShopsLocatorFragment _shopsLocatorFragment;
    private NoClientDataFragment _noClientDataFragment;
    private BrowserFragment _browserFragment;

    private SlidingMenu menu;

    /**
     * Set once the start screen has been chosen. handleSessionManagerState only switches to the
     * PRA screen without a menu click while this is false, so later session updates do not pull
     * the user away from another screen.
     */
    private boolean isAppAlreadyStarted = false;

    private MenuOnClickListener menuOnclickListener;

    // MENU VIEWS
    private MenuItemView mPRAMenuView;
    private MenuItemView mShopsLocatorMenuView;
    private MenuItemView mCheckListMenuView;
    private MenuItemView mMyDataMenuView;
    private MenuItemView mAboutAppMenuView;
    private ArrayList<MenuItemView> arrayListMenuExtraViews;

    /**
     * Built once in onCreate so onBackPressed can check whether this same toast is still on
     * screen, which turns a second back press into an exit.
     */
    private Toast toast;

    /**
     * True after a layout pass found the keyboard open; the next pass that finds it closed clears
     * it and notifies the current fragment once.
     */
    private boolean keyboardWasProbablyShown = false;

    private FragmentManager fm;

    /**
     * Menu index of the first extra browser option; 0 and 1 are taken by the PRA and shops locator
     * rows.
     */
    private int tagStartingIndex = 2;
    /**
     * Menu index of the extra browser option last clicked, parsed from that view's tag and saved
     * across re-creation.
     */
    private int menuExtraOptionsSelectedIndex;
    /**
     * Number of extra browser rows built by refreshExtraMenuItems. The checklist, my data and
     * about rows sit at extraOptionsNo + tagStartingIndex plus 0, 1 and 2; with three extras they
     * are 5, 6 and 7.
     */
    private int extraOptionsNo;
    /**
     * Option maps read from the config engine's app-specific data, one map per extra row, each
     * holding a title and a URL entry.
     */
    private List<Map<String, Object>> listDictMenuExtraOptions;

    /**
     * Set by a menu click only when it moves to the shops locator from another screen. At the end
     * of the click it decides whether location observing is started or stopped.
     */
    private boolean mapFragmentSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registers for config engine events so update() can rebuild the extra menu rows once the
        // engine reports it finished.
        TMCEngine.getSharedInstance(this).addObserver(this);

        menuOnclickListener = new MenuOnClickListener();
        toast = Toast.makeText(this, getResources().getString(R.string.exit_app), Toast.LENGTH_LONG);

        // Must run before any selectMenuItemAtIndex call below, because it binds the menu views
        // and sets extraOptionsNo, which the index sums use.
        setupMenu();

        // Register device for push notification
        PushRegistrationManager.getSharedInstance(getApplicationContext()).registerForPush();
        // Session changes re-run handleSessionManagerState on the UI thread through update(). All
        // three observers added in this method are removed again in onDestroy.
        SessionManager.getSharedInstance(this).addObserver(this);

        // handling assistant update at MainActivity level.
        AssistantManager.getSharedInstance(this).addObserver(this);

        if (savedInstanceState != null) {
            // the process was re-created automatically by Android OS, so a previous
            // instance state exists => reload the fragments

            if (fm == null) {
                // fm is fetched lazily here, in switchToFragment and in onSaveInstanceState,
                // whichever runs first.
                fm = getSupportFragmentManager();
            }

            // getFragment returns null when the bundle has no entry for the key, so a fragment
            // that was not saved leaves its field null and its getter will create a fresh one
            // later.
            setNewClientFragment((NewClientFragment) fm.getFragment(savedInstanceState, NewClientFragment.TAG));
            setPRAFragment((PRAFragment) fm.getFragment(savedInstanceState, PRAFragment.TAG));
            setAboutFragment((AboutFragment) fm.getFragment(savedInstanceState, AboutFragment.TAG));
            setShopsLocatorFragment((ShopsLocatorFragment) fm.getFragment(savedInstanceState, ShopsLocatorFragment.TAG));
            setChecklistFragment((ChecklistFragment) fm.getFragment(savedInstanceState, ChecklistFragment.TAG));
            setMyDataFragment((MyDataFragment) fm.getFragment(savedInstanceState, MyDataFragment.TAG));
            setNoClientDataFragment((NoClientDataFragment)fm.getFragment(savedInstanceState, NoClientDataFragment.TAG));
            setBrowserFragment((BrowserFragment) fm.getFragment(savedInstanceState, BrowserFragment.TAG));

            // Null when no fragment was current at save time; then no tag matches and every
            // restored fragment is hidden.
            String currentFragmentTag = savedInstanceState.getString(kMAINACTIVITY_CURRENT_FRAGMENT_ID_KEY);
            menuExtraOptionsSelectedIndex = savedInstanceState.getInt(kMAINACTIVITY_TABLET_EXTRA_OPTIONS_SELECTED_INDEX_KEY);

            // One transaction hides every restored fragment except the one whose tag matches the
            // saved tag, then shows that one.
            FragmentTransaction ft = fm.beginTransaction();

            // NewClientFragment and PRAFragment both map to menu index 0, the assistant row.
            if (_newClientFragment != null) {
                if (getNewClientFragment().getTag().equals(currentFragmentTag)) {
                    selectMenuItemAtIndex(0);
                    currentFragment = getNewClientFragment();
                } else {
                    ft.hide(getNewClientFragment());
                }
            }

            if (_praFragment != null) {
                if (getPRAFragment().getTag().equals(currentFragmentTag)) {
                    selectMenuItemAtIndex(0);
                    currentFragment = getPRAFragment();
                } else {
                    ft.hide(getPRAFragment());
                }
            }

            if (_shopsLocatorFragment != null) {
                if (getShopsLocatorFragment().getTag().equals(currentFragmentTag)) {
                    selectMenuItemAtIndex(1);
                    currentFragment = getShopsLocatorFragment();
                }
                else {
                    ft.hide(getShopsLocatorFragment());
                }
            }

            if (_aboutFragment != null) {
                if (getAboutFragment().getTag().equals(currentFragmentTag)) {
                    // The about row comes after all extras; with two extras it is at 2 + 2 + 2 =
                    // 6.
                    selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 2);
                    currentFragment = getAboutFragment();
                }
                else {
                    ft.hide(getAboutFragment());
                }
            }

            if (_checklistFragment != null) {
                if (getChecklistFragment().getTag().equals(currentFragmentTag)) {
                    selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex);
                    currentFragment = getChecklistFragment();
                }
                else {
                    ft.hide(getChecklistFragment());
                }
            }

            if (_myDataFragment != null) {
                if (getMyDataFragment().getTag().equals(currentFragmentTag)) {
                    selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 1);
                    currentFragment = getMyDataFragment();
                }
                else {
                    ft.hide(getMyDataFragment());
                }
            }

            if (_noClientDataFragment != null) {
                if (getNoClientDataFragment().getTag().equals(currentFragmentTag)) {
                    // NoClientDataFragment shares the my data index, since it is shown from the my
                    // data row while the session is not verified.
                    selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 1);
                    currentFragment = getNoClientDataFragment();
                }
                else {
                    ft.hide(getNoClientDataFragment());
                }
            }

            // A restored browser screen is not reshown. currentFragment is cleared and
            // isAppAlreadyStarted reset so that handleSessionManagerState below chooses the start
            // screen again.
            if (_browserFragment != null) {
                if (getBrowserFragment().getTag().equals(currentFragmentTag)) {
                    currentFragment = null;
                    isAppAlreadyStarted = false;
                    // consider the app was never started in this case, so we'd be able to switch any of the other finally chosen screens.
                    ft.hide(getBrowserFragment());
                    ft.commit();
                }
                else {
                    ft.hide(getBrowserFragment());
                }
            }

            // Reached when no restored fragment matched the saved tag, or when the browser was the
            // current screen.
            if (currentFragment == null) {
                // The browser fragment is hidden before this call, so the session state decides which fragment is shown
                handleSessionManagerState(false);
            }
            else {
                // Re-links the restored fragment to this new activity instance so its menu calls
                // reach the current side menu.
                if (currentFragment instanceof SolnoNiaFragment)
                    ((SolnoNiaFragment)currentFragment).setMenuToToggle(this);

                ft.show(currentFragment);
                ft.commit();
            }
        } else {
            // Fresh start: the session state chooses between the new client screen and the PRA
            // screen.
            handleSessionManagerState(false);
        }

        // Installed after the first screen is chosen; from then on the listener reads
        // currentFragment on every layout pass.
        handleKeyboardNotifications();
    }

    // Save state for current active fragment
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (fm == null) {
            fm = getSupportFragmentManager();
        }

        // Only fragments the manager still holds under their tag are stored, since putFragment
        // needs a fragment that is in the FragmentManager. Keys come from getTAG(), while onCreate
        // reads them by the class TAG constants, so both must yield the same string.
        if (_shopsLocatorFragment != null && fm.findFragmentByTag(_shopsLocatorFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _shopsLocatorFragment.getTAG(), _shopsLocatorFragment);

        if (_aboutFragment != null && fm.findFragmentByTag(_aboutFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _aboutFragment.getTAG(), _aboutFragment);

        if (_praFragment != null && fm.findFragmentByTag(_praFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _praFragment.getTAG(), _praFragment);

        if (_checklistFragment != null && fm.findFragmentByTag(_checklistFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _checklistFragment.getTAG(), _checklistFragment);

        if (_myDataFragment != null && fm.findFragmentByTag(_myDataFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _myDataFragment.getTAG(), _myDataFragment);

        if (_newClientFragment != null && fm.findFragmentByTag(_newClientFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _newClientFragment.getTAG(), _newClientFragment);

        if (_noClientDataFragment != null && fm.findFragmentByTag(_noClientDataFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _noClientDataFragment.getTAG(), _noClientDataFragment);

        if (_browserFragment != null && fm.findFragmentByTag(_browserFragment.getTAG()) != null)
            fm.putFragment(savedInstanceState, _browserFragment.getTAG(), _browserFragment);

        savedInstanceState.putInt(kMAINACTIVITY_TABLET_EXTRA_OPTIONS_SELECTED_INDEX_KEY, menuExtraOptionsSelectedIndex);

        // Without a current fragment the tag key is left out, and onCreate falls back to the
        // session state.
        if (currentFragment != null)
            savedInstanceState.putString(kMAINACTIVITY_CURRENT_FRAGMENT_ID_KEY, currentFragment.getTag());

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, and passes the active base
        // campaign to openBrowser with false.
        openBrowser(CampaignManager.getSharedInstance(this).getActiveBaseCampaign(), false);
    }

    @Override
    protected void onDestroy() {
        // Removes the three observers added in onCreate, so the shared managers stop calling this
        // destroyed activity.
        TMCEngine.getSharedInstance(this).deleteObserver(this);
        SessionManager.getSharedInstance(this).deleteObserver(this);
        AssistantManager.getSharedInstance(this).deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu, before any screen-specific handling.
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        } else if (currentFragment == _praFragment || currentFragment == _newClientFragment) {

            // On the PRA and new client screens back needs two presses. The first shows the exit
            // toast; a second while that toast is still visible cancels it and lets the activity
            // finish.
            if (toast.getView().getWindowVisibility() == View.VISIBLE) {
                toast.cancel();
                getApplication().onTerminate();
                super.onBackPressed();
            } else {
                toast.show();
            }
        } else {
            // On the browser screen back walks the web view history first, unless the fragment has
            // marked its history for clearing. Otherwise back returns to the session's main
            // screen.
            if (currentFragment == _browserFragment && getBrowserFragment().getWebviewBrowser().canGoBack() && !getBrowserFragment().isClearBrowserHistory()) {
                getBrowserFragment().goBrowserBack();
            }
            else {
                // The shops locator keeps menu dragging locked while shown, so it is unlocked
                // before leaving.
                if (currentFragment == _shopsLocatorFragment) {
                    enableDragging();
                }
                // Passing true forces a switch to new client or PRA whatever the value of
                // isAppAlreadyStarted.
                handleSessionManagerState(true);
            }
        }
    }


    //********************************************//
    //*********************************************//
    //***     Handling of fragments                 //
    //*********************************************//
    //*********************************************//

    // Fragment Getter NewClientFragment
    public NewClientFragment getNewClientFragment() {

        // Creates the fragment on first use. The instance is then kept and reused by every later
        // switch, so its state survives being hidden.
        if (_newClientFragment == null)
            setNewClientFragment();

        return _newClientFragment;
    }

    /**
     * Used by onCreate to put back a restored instance, which may be null.
     */
    protected void setNewClientFragment(NewClientFragment mNewClientFragment) {

        this._newClientFragment = mNewClientFragment;
    }

    /**
     * The getter calls this only when the field is null.
     */
    protected void setNewClientFragment() {

        this._newClientFragment = new NewClientFragment();
    }

    // Fragment Getter PRAFragment
    public PRAFragment getPRAFragment() {

        // Same lazy creation as getNewClientFragment.
        if (_praFragment == null)
            setPRAFragment();

        return _praFragment;
    }

    protected void setPRAFragment(PRAFragment mPRAFragment) {

        this._praFragment = mPRAFragment;
    }

    protected void setPRAFragment() {

        this._praFragment = new PRAFragment();
    }

    // Fragment Getter ShopsLocatorFragment
    public ShopsLocatorFragment getShopsLocatorFragment() {

        if(_shopsLocatorFragment == null)
            setShopsLocatorFragment();

        return _shopsLocatorFragment;
    }

    protected void setShopsLocatorFragment(ShopsLocatorFragment mShopsLocatorFragment) {

        this._shopsLocatorFragment = mShopsLocatorFragment;
    }

    protected void setShopsLocatorFragment() {

        this._shopsLocatorFragment = new ShopsLocatorFragment();
    }

    public AboutFragment getAboutFragment() {

        if(_aboutFragment == null)
            setAboutFragment();

        return _aboutFragment;
    }

    protected void setAboutFragment(AboutFragment mAboutFragment) {

        this._aboutFragment = mAboutFragment;
    }

    protected void setAboutFragment() {

        this._aboutFragment = new AboutFragment();
    }

    // Fragment Getter ChecklistFragment
    public ChecklistFragment getChecklistFragment() {

        if(_checklistFragment == null)
            setChecklistFragment();

        return _checklistFragment;
    }

    protected void setChecklistFragment(ChecklistFragment mChecklistFragment) {

        this._checklistFragment = mChecklistFragment;
    }

    protected void setChecklistFragment() {

        this._checklistFragment = new ChecklistFragment();
    }

    // Fragment Getter MyDataFragment
    public MyDataFragment getMyDataFragment() {

        if(_myDataFragment == null)
            setMyDataFragment();

        return _myDataFragment;
    }

    protected void setMyDataFragment(MyDataFragment mMyDataFragment) {

        this._myDataFragment = mMyDataFragment;
    }

    protected void setMyDataFragment() {

        this._myDataFragment = new MyDataFragment();
    }

    public NoClientDataFragment getNoClientDataFragment() {

        if(_noClientDataFragment == null)
            setNoClientDataFragment();

        return _noClientDataFragment;
    }

    protected void setNoClientDataFragment(NoClientDataFragment mDataFragment) {

        this._noClientDataFragment = mDataFragment;
    }

    protected void setNoClientDataFragment() {

        this._noClientDataFragment = new NoClientDataFragment();
    }

    public BrowserFragment getBrowserFragment() {

        if(_browserFragment == null)
            setBrowserFragment();

        return _browserFragment;
    }

    protected void setBrowserFragment(BrowserFragment mBrowserFragment) {

        this._browserFragment = mBrowserFragment;
    }

    protected void setBrowserFragment() {

        this._browserFragment = new BrowserFragment();
    }

    //************************************************//
    //***********************************************//
    //*      Switching between fragments           ///
    //**********************************************//
    //**********************************************//

    public void switchToFragment(Fragment fragmentTo, String fragmentTag) {
        // by default, no transition animation
        switchToFragment(fragmentTo, fragmentTag, R.anim.do_nothing, R.anim.do_nothing);
    }

    /**
     * Same switch as the two-argument form, but with fade in and fade out animations.
     */
    public void switchToFragmentWithDissolveAnimation(Fragment fragmentTo, String fragmentTag) {
        switchToFragment(fragmentTo, fragmentTag, R.anim.fade_in,  R.anim.fade_out);
    }

    /**
     * Hides the current fragment, adds the target to the container on its first use, shows it and
     * makes it current, all in one transaction.
     */
    public void switchToFragment(Fragment fragmentTo, String fragmentTag, int animEnter, int animExit) {

        // A null target is ignored and leaves currentFragment unchanged.
        if (fragmentTo != null) {

            if (fm == null) {
                fm = getSupportFragmentManager();
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(animEnter, animExit);

            // Switching to the fragment that is already current skips the hide and keeps
            // currentFragment, so the transaction only reshows it.
            if (fragmentTo != currentFragment) {

                // Do not attempt to hide null fragment
                if (currentFragment != null) {
                    ft.hide(currentFragment);
                }
                currentFragment = fragmentTo;
            }

            // Each fragment is added to the container once, under its tag, the first time it is
            // shown. After that it is only hidden and shown, keeping its views, and
            // findFragmentByTag in onSaveInstanceState can find it.
            if (!currentFragment.isAdded()) {
                ft.add(R.id.mainactivity_fragmentcontainer, currentFragment, fragmentTag);
            }

            ft.show(currentFragment);

            // Keeps the fragment instance across configuration changes instead of destroying and
            // re-creating it.
            currentFragment.setRetainInstance(true);
            // commitAllowingStateLoss lets this run from observer callbacks even after the state
            // was saved, where commit would throw an IllegalStateException. The cost is that such
            // a transaction can be lost if the activity is re-created.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Only refreshes the no client data screen if it already exists; it never creates it. The work
     * is posted to the UI thread so callers on other threads can use this method.
     */
    public void updateNoClientDataScreen() {
        // Update the screen but make sure it has been loaded alraedy
        if (_noClientDataFragment != null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getNoClientDataFragment().updateScreen();
                }
            });
        }
    }

    //*****************************************//
    //***************************************//
    //*          Sliding Menu              ///
    //**************************************//
    //**************************************//

    @Override
    public void update(Observable observable, Object data) {

        // Managers notify this activity as an Observer, possibly from background threads, so
        // screen changes are posted with runOnUiThread.
        if (observable instanceof SessionManager) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleSessionManagerState(false);
                }
            });
        }
        else if (observable instanceof AssistantManager) {

            // The runnable reads the assistant state from the shared manager when it runs, not
            // when it is posted.
            runOnUiThread(new UpdatePRAInfoRunnable(AssistantManager.getSharedInstance(this)));
        }
        else if (observable instanceof ClientManager) {
            // Client and campaign updates go to the base activity's handling first; client updates
            // then also pick the screen on the UI thread.
            super.update(observable, data);
            handleClientManagerResponseInMainThread();
        }
        else if (observable instanceof CampaignManager) {
            super.update(observable, data);
        }
        // Config engine finished: reload the extra menu items
        else if (observable instanceof TMCEngine) {
            // Config engine events carry a String event tag in data; only the finished event
            // rebuilds the extra menu rows.
            String eventTag = (String)data;
            if (eventTag.equalsIgnoreCase("com.velvira.configengine.TMCEngineFinished")) {
                refreshExtraMenuItems();
            }
        }
    }

    @Override
    public void openSideMenu() {
        // SlidingMenu.toggle flips the current state with animation, so this closes the menu if it
        // is already showing.
        menu.toggle(true);
    }

    @Override
    public void closeSideMenu() {
        // Only toggles when the menu is open, so calling this on a closed menu never opens it. It
        // closes without animation.
        if (menu.isMenuShowing())
            menu.toggle(false);
    }

    @Override
    public void disableDragging() {
        // Stops swipe gestures from dragging the menu; selectMenuItemAtIndex(1) and the shops
        // locator click lock it in the same way.
        menu.setSlidingEnabled(false);
    }

    @Override
    public void enableDragging() {
        menu.setSlidingEnabled(true);
    }

    @Override
    public boolean isMenuShowing() {
        return menu.isMenuShowing();
    }

    //***********************************//
    //**********************************//
    //*          Private Helpers        //
    //*********************************//
    //*********************************//

    private void handleKeyboardNotifications() {

        // Keyboard notifications : notify the current fragment when the keyboard is hidden
        final RelativeLayout main = (RelativeLayout) findViewById(R.id.relativelayout_main);

        // Runs on every layout pass of the main layout.
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap between the root view height and the main layout height is taken as the
                // keyboard height. Example: root 1920 px and main 1100 px give 820, which is above
                // 100, so the keyboard counts as shown. A later gap of 0 counts as hidden.
                int heightDiff = main.getRootView().getHeight() - main.getHeight();
                if (heightDiff > 100) {
                    keyboardWasProbablyShown = true;
                    Log.d("onGlobalLayout", "Keyboard shown");
                } else if (keyboardWasProbablyShown) {
                    keyboardWasProbablyShown = false;
                    Log.d("onGlobalLayout", "Keyboard HIDDEN");

                    // Only the new client and checklist screens receive the keyboard-hidden call.
                    if (currentFragment != null && currentFragment instanceof NewClientFragment) {
                        NewClientFragment newClientFrag = (NewClientFragment) currentFragment;
                        newClientFrag.backWasPressedAtActivity();
                    } else if (currentFragment != null && currentFragment instanceof ChecklistFragment) {
                        ChecklistFragment checklistFragment = (ChecklistFragment) currentFragment;
                        checklistFragment.backWasPressedAtActivity();
                    }
                }
            }
        });

    }

    /**
     * Chooses the main screen from the session state. With bMenuOptionClicked true (menu or back)
     * it always switches: new client on error, PRA otherwise. With false (start or session change)
     * it shows new client on error and moves from no client data to my data once the session is
     * verified. Otherwise it shows PRA only while isAppAlreadyStarted is false.
     */
    private void handleSessionManagerState(boolean bMenuOptionClicked) {

        SessionManager sessionManager = SessionManager.getSharedInstance(this);

        //chking for session states
        if (bMenuOptionClicked) {

            if (sessionManager.getState() == SessionManager.SessionManagerState.SESSION_MANAGER_ERROR) {
                getNewClientFragment().setMenuToToggle(this);
                switchToFragment(getNewClientFragment(), NewClientFragment.TAG);
                selectMenuItemAtIndex(0);
            } else {
                getPRAFragment().setMenuToToggle(this);
                switchToFragmentWithDissolveAnimation(getPRAFragment(), PRAFragment.TAG);
                // onResume is called directly because a hidden fragment that is shown again gets
                // no lifecycle resume of its own.
                getPRAFragment().onResume();
                selectMenuItemAtIndex(0);
            }

        } else {
            if (sessionManager.getState() == SessionManager.SessionManagerState.SESSION_MANAGER_ERROR) {
                getNewClientFragment().setMenuToToggle(this);
                switchToFragment(getNewClientFragment(), NewClientFragment.TAG);
                selectMenuItemAtIndex(0);
            } else if (currentFragment != null && currentFragment instanceof NoClientDataFragment) {
                if (sessionManager.getState() == SessionManager.SessionManagerState.SESSION_MANAGER_VERIFIED) {
                    getMyDataFragment().setMenuToToggle(this);
                    switchToFragmentWithDissolveAnimation(getMyDataFragment(), MyDataFragment.TAG);
                    selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 1);
                }
            } else {
                // After the first call this branch does nothing, so repeated session notifications
                // do not reset the screen.
                if (!isAppAlreadyStarted) {
                    isAppAlreadyStarted = true;
                    getPRAFragment().setMenuToToggle(this);
                    switchToFragmentWithDissolveAnimation(getPRAFragment(), PRAFragment.TAG);
                    selectMenuItemAtIndex(0);
                }
            }
        }
    }

    private void setupMenu() {
        menu = new SlidingMenu(this, SlidingMenu.LEFT);
        menu.setMode(SlidingMenu.LEFT);
        // TOUCHMODE_MARGIN lets the menu be dragged open only from the screen edge; the behind
        // offset sets how much of the content stays visible while the menu is open.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setFadeDegree(0.35f);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setMenu(R.layout.side_menu);
        setupMenuButtons();
    }

    private void setupMenuButtons() {
        // Reset before the extras are counted, so without app-specific data the checklist, my data
        // and about rows land at indexes 2, 3 and 4.
        extraOptionsNo = 0;

        // The assistant row is listened to through its enclosing layout, not through mPRAMenuView,
        // which is why onClick treats a LinearLayout as the assistant choice.
        findViewById(R.id.side_menu_option1_layout).setOnClickListener(menuOnclickListener);

        // PRA
        MenuItemModel praModel = new MenuItemModel(getString(R.string.menu_option_assistant), null, MenuItemModel.MenuItemType.MENU_ITEM_TYPE_PRA);
        mPRAMenuView = (MenuItemView) findViewById(R.id.menu_pra);
        mPRAMenuView.setMenuModel(praModel);

        // Shops Locator
        MenuItemModel shopsLocator = new MenuItemModel(getString(R.string.menu_option_shopsLocator), null, MenuItemModel.MenuItemType.MENU_ITEM_TYPE_SHOPSLOCATOR);
        mShopsLocatorMenuView = (MenuItemView) findViewById(R.id.menu_shopsLocator);
        mShopsLocatorMenuView.setMenuModel(shopsLocator);
        mShopsLocatorMenuView.setOnClickListener(menuOnclickListener);

        // Checklist
        MenuItemModel checkListModel = new MenuItemModel(getString(R.string.menu_option_checklist), null, MenuItemModel.MenuItemType.MENU_ITEM_TYPE_CHECKLIST);
        mCheckListMenuView = (MenuItemView) findViewById(R.id.menu_checklist);
        mCheckListMenuView.setMenuModel(checkListModel);
        mCheckListMenuView.setOnClickListener(menuOnclickListener);

        // MyData
        MenuItemModel myDataModel = new MenuItemModel(getString(R.string.menu_option_info), null, MenuItemModel.MenuItemType.MENU_ITEM_TYPE_MY_INFO);
        mMyDataMenuView = (MenuItemView) findViewById(R.id.menu_my_data);
        mMyDataMenuView.setMenuModel(myDataModel);
        mMyDataMenuView.setOnClickListener(menuOnclickListener);

        // About App
        MenuItemModel aboutAppModel = new MenuItemModel(getString(R.string.menu_option_over), null, MenuItemModel.MenuItemType.MENU_ITEM_TYPE_ABOUT_APP);
        mAboutAppMenuView = (MenuItemView) findViewById(R.id.menu_about);
        mAboutAppMenuView.setMenuModel(aboutAppModel);
        mAboutAppMenuView.setOnClickListener(menuOnclickListener);

        // Builds any extra rows now; the method runs again when the config engine reports it
        // finished.
        refreshExtraMenuItems();
    }

    /**
     * Rebuilds the extra browser rows from the config engine's app-specific data and recounts
     * extraOptionsNo, which shifts the indexes of the checklist, my data and about rows.
     */
    private void refreshExtraMenuItems() {

        Map<String, Object> appSpecifics = TMCEngine.getSharedInstance(this).getAppspecificsInfo();

        // Without app-specific data nothing is rebuilt, and the previous extra views and count
        // stay as they were.
        if (appSpecifics != null) {
            arrayListMenuExtraViews = new ArrayList();
            // Tablets and phones read separate option lists.
            if (AndroidDeviceUtils.isTablet(this)) {
                listDictMenuExtraOptions = (List) appSpecifics.get(SolnoNiaDefine.kSolnoNiaTabletExtraOptions);
            } else {
                listDictMenuExtraOptions = (List) appSpecifics.get(SolnoNiaDefine.kSolnoNiaPhoneExtraOptions);
            }

            if (listDictMenuExtraOptions != null) {
                LinearLayout extraOptionsLayout = (LinearLayout) findViewById(R.id.menu_extra_options_layout);
                // Old rows are removed first, so a second call after the engine finishes does not
                // duplicate them.
                extraOptionsLayout.removeAllViews();
                int tagIndex = tagStartingIndex;

                LayoutInflater inflater = LayoutInflater.from(this);

                for (Map<String, Object> dictOption : listDictMenuExtraOptions) {

                    MenuItemModel extraItemModel = new MenuItemModel(
                            (String) dictOption.get(SolnoNiaDefine.kSolnoNiaMenuExtraOptionTitle),
                            (String) dictOption.get(SolnoNiaDefine.kSolnoNiaMenuExtraOptionUrl),
                            MenuItemModel.MenuItemType.MENU_ITEM_TYPE_BROWSER);

                    MenuItemView menuExtraOptionView = (MenuItemView) inflater.inflate(R.layout.item_menu_cell, null);

                    menuExtraOptionView.setMenuModel(extraItemModel);
                    menuExtraOptionView.setOnClickListener(menuOnclickListener);
                    // The tag holds the row's global menu index as a string, which onClick parses
                    // back. With tagStartingIndex 2, the first three options get tags 2, 3 and 4
                    // and are added at layout positions 0, 1 and 2.
                    menuExtraOptionView.setTag(Integer.toString(tagIndex));
                    arrayListMenuExtraViews.add(menuExtraOptionView);
                    extraOptionsLayout.addView(menuExtraOptionView, tagIndex - tagStartingIndex);

                    tagIndex++;
                }

                // tagIndex only moves past tagStartingIndex when at least one option was added, so
                // an empty list hides the block.
                if (tagIndex > tagStartingIndex) {
                    extraOptionsLayout.setVisibility(View.VISIBLE);
                } else {
                    extraOptionsLayout.setVisibility(View.GONE);
                }

                if (arrayListMenuExtraViews != null) {
                    extraOptionsNo = arrayListMenuExtraViews.size();
                }
            }
        }
    }


    /**
     * Handles a tap on the my data row by session state. Verified shows my data. Non-verified goes
     * through handleClientManagerResponse to the no client data screen. Error sends the user to
     * the new client screen with an error message. A null state does nothing.
     */
    private void configureMyDataScreen() {

        SessionManager.SessionManagerState sessionState = SessionManager.getSharedInstance(this).getState();

        //chking for session states
        if (sessionState != null) {
            switch (sessionState) {
                case SESSION_MANAGER_VERIFIED:
                    selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 1);
                    menu.toggle(true);
                    getMyDataFragment().setMenuToToggle(this);
                    switchToFragmentWithDissolveAnimation(getMyDataFragment(), MyDataFragment.TAG);
                    break;

                case SESSION_MANAGER_NONVERIFIED:
                    selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 1);
                    handleClientManagerResponse();
                    break;

                case SESSION_MANAGER_ERROR:
                    // Switches only when some other screen is current. When new client is already
                    // shown, or no screen is current, only the message appears.
                    if (currentFragment != null && !(currentFragment instanceof NewClientFragment)) {
                        selectMenuItemAtIndex(0);
                        switchToFragmentWithDissolveAnimation(getNewClientFragment(), NewClientFragment.TAG);
                    }

                    String errorText = getResources().getString(R.string.my_data_screen_not_registered_error_message);
                    showErrorWithMessage(errorText, TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeError);
                    break;

            }
        }
    }

    private void handleClientManagerResponseInMainThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleClientManagerResponse();
            }
        });
    }

    /**
     * Acts on the session state, then the client state. Non-verified shows the no client data
     * screen. Verified with a client error shows the server message. Verified while on no client
     * data moves to my data. Every branch ends by hiding the blocking spinner.
     */
    private void handleClientManagerResponse() {
        ClientManager clientManager = ClientManager.getSharedInstance(this);

        SessionManager sessionManager = SessionManager.getSharedInstance(this);

        if (sessionManager.getState() == SessionManager.SessionManagerState.SESSION_MANAGER_NONVERIFIED) {
            showNoClientDataScreen();
        } else if (sessionManager.getState() == SessionManager.SessionManagerState.SESSION_MANAGER_VERIFIED) {
            if (clientManager.getState() == ClientManager.ClientManagerState.CLIENT_MANAGER_ERROR) {
                showErrorWithMessage(clientManager.getServerMessage(), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeError);
            } else if (currentFragment != null && currentFragment instanceof NoClientDataFragment) {
                getMyDataFragment().setMenuToToggle(this);
                switchToFragmentWithDissolveAnimation(getMyDataFragment(), MyDataFragment.TAG);
                selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 1);
            }
        }

        hideBlockingLoadingSpinner();
    }

    /**
     * Closes the menu if it is open, then shows the no client data screen with the my data row
     * highlighted.
     */
    private void showNoClientDataScreen() {
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }

        getNoClientDataFragment().setMenuToToggle(this);
        switchToFragmentWithDissolveAnimation(getNoClientDataFragment(), NoClientDataFragment.TAG);
        selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 1);
    }


    private void showErrorWithMessage(String message, TMCNotificationBaseActivity.TMCMessageType messageType) {

        String messageToShow = message;

        // A null or empty message falls back to the generic error text; the title is always empty.
        if (messageToShow == null || messageToShow.equalsIgnoreCase("")) {
            messageToShow = getResources().getString(R.string.my_data_screen_generic_error_message);
        }

        String title = "";

        showMessage(new MessageModel(title, messageToShow, messageType));
    }

    /**
     * Sets every row back to its plain title, dropping any bold markup, so only the row selected
     * next is highlighted. The fixed rows go through Html.fromHtml; the extra rows get their raw
     * title text.
     */
    private void resetMenuStates() {

        mPRAMenuView.setText(Html.fromHtml(mPRAMenuView.getMenuModel().getTitle()));
        mShopsLocatorMenuView.setText(Html.fromHtml(mShopsLocatorMenuView.getMenuModel().getTitle()));
        mCheckListMenuView.setText(Html.fromHtml(mCheckListMenuView.getMenuModel().getTitle()));
        mMyDataMenuView.setText(Html.fromHtml(mMyDataMenuView.getMenuModel().getTitle()));
        mAboutAppMenuView.setText(Html.fromHtml(mAboutAppMenuView.getMenuModel().getTitle()));

        if (arrayListMenuExtraViews != null) {
            for (int i = 0; i < arrayListMenuExtraViews.size(); i++) {
                MenuItemView menuExtraOption = arrayListMenuExtraViews.get(i);
                menuExtraOption.setText(menuExtraOption.getMenuModel().getTitle());
            }
        }
    }

    /**
     * Maps an index to a menu row: 0 is PRA, 1 is the shops locator, which also locks menu
     * dragging, and checklist, my data and about follow the extras. Any other index is taken as an
     * extra at list position index minus tagStartingIndex. With 3 extras, 5 bolds checklist, 7
     * bolds about and 3 bolds the second extra.
     */
    private void selectMenuItemAtIndex(int index) {

        resetMenuStates();

        if (index == 0) { // PRA screen
            mPRAMenuView.setText(Html.fromHtml("<b>" + mPRAMenuView.getMenuModel().getTitle() + "</b>"));
        } else if (index == 1) { // ShopsLocator screen
            menu.setSlidingEnabled(false);
            mShopsLocatorMenuView.setText(Html.fromHtml("<b>" + mShopsLocatorMenuView.getMenuModel().getTitle() + "</b>"));
        } else if (index == extraOptionsNo + tagStartingIndex) { // ChecklistFragment screen
            mCheckListMenuView.setText(Html.fromHtml("<b>" + mCheckListMenuView.getMenuModel().getTitle() + "</b>"));
        } else if (index == extraOptionsNo + tagStartingIndex + 1) { // MyDataFragment or NoClientDataFragment
            mMyDataMenuView.setText(Html.fromHtml("<b>" + mMyDataMenuView.getMenuModel().getTitle() + "</b>"));
        } else if (index == extraOptionsNo + tagStartingIndex + 2) { // AboutFragment
            mAboutAppMenuView.setText(Html.fromHtml("<b>" + mAboutAppMenuView.getMenuModel().getTitle() + "</b>"));
        } else if (arrayListMenuExtraViews != null) {
            MenuItemView menuOptionExtra = arrayListMenuExtraViews.get(index - tagStartingIndex);
            menuOptionExtra.setText(Html.fromHtml("<b>" + menuOptionExtra.getMenuModel().getTitle() + "</b>"));
        }
    }

    /**
     * Sets the flag that decides whether handleSessionManagerState, without a menu click, may
     * still switch to the PRA screen.
     */
    public void setAppAlreadyStarted(boolean isAppAlreadyStarted) {

        this.isAppAlreadyStarted = isAppAlreadyStarted;
    }

    //********************************************//
    //********************************************//
    //****               Private Classes         //
    //********************************************//
    //********************************************//

    private class UpdatePRAInfoRunnable implements Runnable {
        /**
         * The shared manager whose assistant state and info are read when the runnable runs.
         */
        private AssistantManager assistantManager;

        public UpdatePRAInfoRunnable(AssistantManager assistantManager) {

            this.assistantManager = assistantManager;
        }

        @Override
        public void run() {

            // A changed assistant is announced with a success message before the image is
            // refreshed.
            if (assistantManager.getAssistantDataState() == AssistantManager.AssistantDataState.ASSISTANT_CHANGED) {
                Log.d("assistantManager", "ASSISTANT_CHANGED");
                showMessage(new MessageModel("", getResources().getString(R.string.generic_pra_newer), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeSucces));
            }

            // The border and assistant image are looked up in the activity layout; when the border
            // view is absent, nothing is changed.
            ImageView imageviewBorder = (ImageView) findViewById(R.id.imageview_border);
            if (imageviewBorder != null) {
                imageviewBorder.setVisibility(View.VISIBLE);

                if (assistantManager.getAssistantInfo() != null) {
                    final ImageView imageViewAssisant = (ImageView) findViewById(R.id.pra_imageview_assistant);

                    // Picasso loads the assistant image URL into the view and shows the loading
                    // picture meanwhile. On failure the loading picture is set again, so no broken
                    // image stays.
                    RequestCreator requestCreator = Picasso.with(MainActivity.this).load(assistantManager.getAssistantInfo().getImageURL());
                    requestCreator.placeholder(R.drawable.photo_loading);

                    requestCreator.into(imageViewAssisant, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d("Picasso", "Picasso succeed downloading image");

                        }

                        @Override
                        public void onError() {
                            Log.d("Picasso", "Picasso FAILED downloading image");
                            imageViewAssisant.setImageResource(R.drawable.photo_loading);
                        }
                    });
                }
                else {
                    // Without assistant info the loading picture is shown.
                    ImageView imageViewAssisant = (ImageView) findViewById(R.id.pra_imageview_assistant);
                    imageViewAssisant.setImageResource(R.drawable.photo_loading);
                }
            }
        }
    }


    /**
     * Handles every side menu click. It resets the shops locator flag and unlocks dragging,
     * switches screens by the clicked row's type, then starts or stops location observing and logs
     * the row title as an analytics event.
     */
    public class MenuOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            mapFragmentSelected = false;
            // Dragging is unlocked on every click; only the shops locator branch locks it again.
            menu.setSlidingEnabled(true);
            String viewTitleToLog = "";

            // The assistant layout is the only LinearLayout wired to this listener; all other
            // listened rows are MenuItemView instances.
            if (view instanceof LinearLayout) {
                if (view.getId() == R.id.side_menu_option1_layout) {
                    menu.toggle(true);
                    handleSessionManagerState(true);
                }

                viewTitleToLog = getString(R.string.menu_option_assistant);
            } else {
                MenuItemView menuView = (MenuItemView) view;
                viewTitleToLog = menuView.getMenuModel().getTitle();
                switch (menuView.getMenuModel().getType()) {
                    // The PRA row view has no listener of its own, so this case does nothing.
                    case MENU_ITEM_TYPE_PRA:
                        break;

                    case MENU_ITEM_TYPE_SHOPSLOCATOR:
                        // Compared before the switch, so a tap while the locator is already
                        // current leaves the flag false.
                        if (currentFragment != getShopsLocatorFragment()) {
                            mapFragmentSelected = true;
                        }
                        selectMenuItemAtIndex(1);
                        menu.toggle(true);
                        getShopsLocatorFragment().setMenuToToggle(MainActivity.this);
                        switchToFragmentWithDissolveAnimation(getShopsLocatorFragment(), ShopsLocatorFragment.TAG);

                        // selectMenuItemAtIndex(1) has already locked dragging; this locks it
                        // again 100 ms later.
                        menu.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                menu.setSlidingEnabled(false);
                            }
                        }, 100);
                        break;

                    case MENU_ITEM_TYPE_CHECKLIST:
                        selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex);
                        menu.toggle(true);
                        getChecklistFragment().setMenuToToggle(MainActivity.this);
                        switchToFragmentWithDissolveAnimation(getChecklistFragment(), ChecklistFragment.TAG);
                        break;

                    case MENU_ITEM_TYPE_MY_INFO:

                        // When the no client data screen is already current, the tap only closes
                        // the menu.
                        if (currentFragment != null && currentFragment instanceof NoClientDataFragment) {
                            menu.toggle(true);
                        } else {
                            configureMyDataScreen();
                        }
                        break;

                    case MENU_ITEM_TYPE_ABOUT_APP:
                        selectMenuItemAtIndex(extraOptionsNo + tagStartingIndex + 2);
                        menu.toggle(true);
                        getAboutFragment().setMenuToToggle(MainActivity.this);
                        switchToFragmentWithDissolveAnimation(getAboutFragment(), AboutFragment.TAG);
                        break;

                    case MENU_ITEM_TYPE_BROWSER:
                        // The view tag holds the menu index set in refreshExtraMenuItems; it is
                        // kept for saved state and used to bold the row.
                        menuExtraOptionsSelectedIndex = Integer.parseInt(view.getTag().toString());
                        selectMenuItemAtIndex(menuExtraOptionsSelectedIndex);
                        menu.toggle(true);
                        MenuItemModel itemModel = menuView.getMenuModel();
                        // One browser fragment serves all extra options; each click loads the new
                        // URL and title into it before it is shown.
                        getBrowserFragment().refreshInAppWebsite(itemModel.getBrowserUrl(), itemModel.getTitle());
                        getBrowserFragment().setMenuToToggle(MainActivity.this);
                        switchToFragmentWithDissolveAnimation(getBrowserFragment(), BrowserFragment.TAG);
                        break;
                }
            }

            // Location observing is started only when the locator was just chosen and monitoring
            // is not already on; every other click stops it.
            if (mapFragmentSelected) {
                if (!getShopsLocatorFragment().isLocationMonitoringEnabled()) {
                    getShopsLocatorFragment().startObservingMyLocation();
                }
            }
            else {
                getShopsLocatorFragment().stopObservingMyLocation();
            }

            // Logs the tapped row's title under the Menu category; the assistant layout logs the
            // assistant menu string.
            TMCAnalytics.getInstance(SolnoNiaApplication.getContext(), SolnoNiaAnalyticsDefine.class).
                    trackEvent("Menu", "Menu item geselecteerd", viewTitleToLog, "");
        }
    }
}
