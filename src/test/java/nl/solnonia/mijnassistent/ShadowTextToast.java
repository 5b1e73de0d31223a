package nl.solnonia.mijnassistent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of a text toast, as Android gives it to an app that targets an API level below 30: the toast
 * keeps the framework's text view, which is in a window while the toast shows (Robolectric's own toast has no
 * view and no window).
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			View view = getView();
			if (view.getParent() != null) {
				((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(view);
			}
		}
	};

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}

	/**
	 * Shows the view in a window for the toast's duration.
	 */
	@Implementation
	protected void show() {
		super.show();
		View view = getView();
		if (view.getParent() == null) {
			((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).addView(view, new WindowManager.LayoutParams());
			// The system shows a toast's window at once
			((ViewRootImpl) view.getParent()).dispatchAppVisibility(true);
		}
		handler.removeCallbacks(hide);
		handler.postDelayed(hide, getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
	}

	@Implementation
	protected void cancel() {
		super.cancel();
		handler.removeCallbacks(hide);
		hide.run();
	}
}
