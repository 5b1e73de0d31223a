/*
 * Base for the app's fragments. On start it copies the host activity's current background into the
 * fragment's background view. It also offers a startActivity variant that sets the static skip
 * flag, and forwards menu opening and drag toggling to the side menu the host sets.
 */
package nl.solnonia.mijnassistent.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.interfaces.SideMenuTogglableInterface;

public abstract class SolnoNiaFragment extends Fragment {

	private SideMenuTogglableInterface mMenuToToggle;
	
	public abstract String getTAG();
	
	@Override
	public void onStart() {
    super.onStart();
    
    // Each subclass layout hosted by a SolnoNiaBaseActivity needs a view with id
    // background_imageview, or the next line fails on null.
    if (canUseGetActivity() && getActivity() instanceof SolnoNiaBaseActivity) {
      // Set the background image to the activity's current background
      ImageView theBackgroundView = (ImageView) getView().findViewById(R.id.background_imageview);
      theBackgroundView.setImageBitmap(((SolnoNiaBaseActivity) getActivity()).getCurrentBackgroundBitmap());
    }
	}

  public void startActivitySkipBackgroundCheck(Intent intent) {
    // The flag is static, so it applies to SolnoNiaBaseActivity as a whole, not just this
    // fragment's host.
    SolnoNiaBaseActivity.skipBackgroundCheck = true;
    super.startActivity(intent);
  }

  //===========================================================================
	// SIDE MENU CONTROLS

	protected class OpenMenuOnClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			// The side menu is optional; without it a click only logs a warning.
			if (mMenuToToggle == null) {
				Log.w("OpenMenuOnClickListener", "MENU TO TOGGLE IS NOT BEEN SET");
				return;
			}
			mMenuToToggle.openSideMenu();
    	
		}
	}
	
	public SideMenuTogglableInterface getMenuToToggle() {
		return mMenuToToggle;
	}

	public void setMenuToToggle(SideMenuTogglableInterface mMenuToToggle) {
		this.mMenuToToggle = mMenuToToggle;
	}
	
	/**
	 * Does nothing when no side menu was set.
	 */
	protected void enableDragging(boolean shouldEnable) {
		if (mMenuToToggle != null) {
			if (shouldEnable == true) {
				mMenuToToggle.enableDragging();
			} else {
				mMenuToToggle.disableDragging();
			}
		}
	}

  /**
   * True only while attached to an activity that is not finishing; callbacks that can arrive after
   * detach should check this first.
   */
  public boolean canUseGetActivity() {
    return (getActivity() != null && getActivity().isFinishing() != true);
  }

}
