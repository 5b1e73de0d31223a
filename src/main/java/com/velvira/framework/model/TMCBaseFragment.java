/*
 * Base fragment that moves Observer notifications onto the UI thread of its activity, where a
 * non-null data value goes to onSuccessUpdating and a null one to onErrorUpdating.
 */
package com.velvira.framework.model;

import android.support.v4.app.Fragment;

import java.util.Observable;
import java.util.Observer;

public abstract class TMCBaseFragment extends Fragment implements Observer {

	public abstract void onSuccessUpdating(Object observable, Object data);
	public abstract void onErrorUpdating(Observable observable);
	
	@Override
	public void update(Observable observable, final Object data) {
		UpdateRunnable updateRunnable = new UpdateRunnable();
		updateRunnable.setObservable(observable);
		updateRunnable.setData(data);

		getActivity().runOnUiThread(updateRunnable);
		
	}

	private class UpdateRunnable implements Runnable {
		private Object mData;
		private Observable mObservable;

		@Override
		public void run() {
			if (mData != null) {
				onSuccessUpdating(mObservable, mData);
			} else {
				onErrorUpdating(mObservable);
			}

		}

		public void setObservable(Observable observable) {
			this.mObservable = observable;

		}

		public void setData(Object data) {

			this.mData = data;
		}

	}
	
}
