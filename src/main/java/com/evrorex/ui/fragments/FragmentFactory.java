package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;

/**
 * Makes detail fragments whose content is filled by a callback.
 */
public class FragmentFactory {
	private static FragmentFactory instance = new FragmentFactory();

	/**
	 * Fills the fragment me, with the parameters it was created with.
	 */
	public interface OnPopulate<T> {
		void populate(T me, MultiTypedMap params) throws ABSystemException;
	}

	/**
	 * The fragment createDetailFragment makes: a public static class, as the fragment manager requires.
	 */
	public static class PopulatedDetailFragment extends GenericDetailFragment {
		private OnPopulate<GenericDetailFragment> onPopulate;

		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			if(onPopulate != null){
				onPopulate.populate(this, getParams());
			}
		}
	}

	protected FragmentFactory() {
	}

	public static FragmentFactory getInstance() {
		return instance;
	}

	/**
	 * A detail fragment for the module with the given layout and parameters; its populate hands the
	 * fragment and its parameters to onPopulate.
	 */
	public GenericDetailFragment createDetailFragment(Modules module, SLNavigationLocation navLocation, int layoutId, MultiTypedMap params, final OnPopulate<GenericDetailFragment> onPopulate) {
		PopulatedDetailFragment fragment = new PopulatedDetailFragment();
		fragment.onPopulate = onPopulate;
		fragment.init(module, navLocation, layoutId);
		fragment.setParams(params);
		return fragment;
	}
}
