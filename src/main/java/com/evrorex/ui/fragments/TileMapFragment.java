/*
 * Fills a detail screen with a tile map by passing the hosting BaseActivity, the request info and
 * this fragment's root view to the shared TileMapBuilder.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.TileMapBuilder;

public class TileMapFragment extends GenericDetailFragment {

	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException{
    	TileMapBuilder.getInstance().executeTileMapBuilder((BaseActivity) this.getActivity(), this.getRequestInfo(), this.getView());
	}
	
    
}
