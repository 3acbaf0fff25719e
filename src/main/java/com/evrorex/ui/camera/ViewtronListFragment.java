/*
 * Shows the DVR sites held in DVR_Manager.m_vecDVR as a list and routes user actions through one
 * Handler, so screen changes and list refreshes run from the message queue. Item taps, edits,
 * deletes and the navigation bar's right button each post a DF_ message. handleMessage reacts by
 * pushing ViewtronAddFragment or ViewtronLiveFragment onto the navigation stack, or by rebuilding
 * the list adapter. The callbacks store the chosen item and its index in fields before posting,
 * and handleMessage reads them later. When populate runs with a positive requestCode parameter,
 * onResult decides whether to refresh the list or show a connection error.
 */
package com.evrorex.ui.camera;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.viewtron.util.DVRListItem;
import com.evrorex.viewtron.util.DVR_Manager;
import com.evrorex.viewtron.util.NavigateBarView;
import com.evrorex.viewtron.util.SiteAdapter;
import com.smartvision.Global;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewtronListFragment extends GenericDetailFragment implements Handler.Callback, DVRListItem.Listener, NavigateBarView.Listener{

	/**
	 * Not notified of changes; a new adapter is built from DVR_Manager.m_vecDVR and set on the
	 * list view in populate and in the DELETE and UPDATE cases.
	 */
	private SiteAdapter m_SiteAdapter;
	/**
	 * Created in onCreate with this fragment as its callback, so posted messages are handled by
	 * handleMessage on the main thread.
	 */
	public Handler m_stHandler = null;
	/**
	 * Set by the select and modify callbacks just before their message is posted; the MODIFY and
	 * LIVE cases dereference it, so those messages must only be posted after it is set.
	 */
	public DVR_Manager.DVRItem m_stSelectDVRItem  = null;
	/**
	 * Position from DVR_Manager.GetDVRIndex for the item being modified, passed on as "position".
	 */
	private int m_iSelectDVR;
	
	/**
	 * Message codes. ADD and MODIFY also serve as request and result codes, and LIVE_ACTIVITY as
	 * the request code for the live view, all compared in onResult.
	 */
	public static final int DF_DVRLIST_ADD			= 0x01;
	public static final int DF_DVRLIST_MODIFY 		= 0x02;
	public static final int DF_DVRLIST_DELETE 		= 0x03;
	public static final int DF_DVRLIST_UPDATE 		= 0x04;
	public static final int DF_LIVE_ACTIVITY 		= 0x05;
	
	 /**
	  * Does nothing if the layout has no navbar view, so the list, adapter and codec setup all
	  * depend on it being present.
	  */
	 public void populate(Bundle savedState) throws ABSystemException {
		
		 final NavigateBarView navigateBarView = (NavigateBarView)getView().findViewById(R.id.navbar);

		 if(navigateBarView != null){
			
			navigateBarView.setListener(this);
			
			ListView listView = (ListView)getView().findViewById(R.id.listview);

			// The adapter gets this fragment as its listener, so row taps, edits and deletes come
			// back through the On* callbacks.
			m_SiteAdapter = new SiteAdapter(getActivity(), DVR_Manager.m_vecDVR, this);
	        
			listView.setAdapter(m_SiteAdapter);
			
			//Codec Initialize & Create Global
			Global.CodecMGRInitialize();
			// The codec manager is initialized before it is created, and both run again on each
			// populate that finds the navbar.
			Global.CodecMGRCreate(64, Global.DXS_IMG_RGB);
			
			// A positive requestCode means the fragment was reopened with a result; for example
			// requestCode 1 with resultCode 1 leads to a DF_DVRLIST_UPDATE message, while 0 skips
			// onResult.
			if(getParamInteger("requestCode") > 0)
				onResult(getParamInteger("requestCode"), getParamInteger("resultCode"));
		}
	}
	    
	/** Called when the fragment is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
    	// Each creation starts outside edit mode.
    	m_bEditMode = false;
    	
        super.onCreate(savedInstanceState);
                        
        //Handle Initialize
        m_stHandler = new Handler(this);
        
        //DVR Manager Initialize
        DVR_Manager.Initialize();
        
    }
    
        
    public void onConfigurationChanged(final Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);        
    }    
    
    
    @Override
	public boolean handleMessage(Message msg) {
    	// Only MODIFY and UPDATE return true; returning false lets the Handler fall through to its
    	// own handleMessage, which does nothing for a plain Handler.
    	boolean bRet = false;
    	
    	// Looked up on each message; only the DELETE and UPDATE cases use them.
    	ListView listView = (ListView)getView().findViewById(R.id.listview);
    	NavigateBarView navigateBarView = (NavigateBarView)getView().findViewById(R.id.navbar);
    	
    	switch(msg.what)
    	{    		
    		case DF_DVRLIST_ADD:
    			{
    				MultiTypedMap params = new MultiTypedMap();
    				
    				params.add("action", "ADD");
    				// onResult refreshes the list only when the returned resultCode equals
    				// DF_DVRLIST_ADD.
    				params.add("result", DF_DVRLIST_ADD);
    				
    				//Add 호출...
    				GenericDetailFragment detail = new ViewtronAddFragment();
    				detail.init(getModule(), getNavLocation(), R.layout.viewtron_dvr_edit);
    				detail.setParams(params);
    				// The edit screen is pushed onto the main activity's navigation stack.
    				ActionBarBuilder.getInstance().addNavigationFragment(ABApplication.getMainActivity(), new EmptyNavigationFragment(), detail);
    			}
    			break;
    		case DF_DVRLIST_MODIFY:
    		{
    			MultiTypedMap params = new MultiTypedMap();
    			
    			// MODIFY reuses the add screen and layout, told apart by "action" and prefilled
    			// with the selected DVR's fields and list position.
    			params.add("action", "MODIFY");
    			params.add("result", DF_DVRLIST_MODIFY);
    			params.add("dvr_name", m_stSelectDVRItem.m_strName);
    			params.add("dvr_userid", m_stSelectDVRItem.m_strID);
    			params.add("dvr_password", m_stSelectDVRItem.m_strPW);
    			params.add("dvr_ipaddress", m_stSelectDVRItem.m_strIP);
    			params.add("dvr_port", m_stSelectDVRItem.m_iPort);
    			params.add("position",  m_iSelectDVR);
    			//Modify 호출... 
    			GenericDetailFragment detail = new ViewtronAddFragment();
    			detail.init(getModule(), getNavLocation(), R.layout.viewtron_dvr_edit);
    			detail.setParams(params);
    			ActionBarBuilder.getInstance().addNavigationFragment(ABApplication.getMainActivity(), new EmptyNavigationFragment(), detail);
    			bRet = true;
    		}
    		break;
    		case DF_DVRLIST_DELETE:
    			
    			// The DVR was already removed from the vector in OnDVRItemDelete, so the rebuilt
    			// adapter no longer shows it; edit mode is then switched off and the label reset
    			// to match.
    			m_SiteAdapter = new SiteAdapter(getActivity(), DVR_Manager.m_vecDVR, this);
    			
    			listView.setAdapter(m_SiteAdapter);
    			
    			m_bEditMode = false;
    			
				m_SiteAdapter.SetEditMode(m_bEditMode);
				
    			navigateBarView.SetLeftButton_Text("Edit");
				
    			bRet = false;
    			
    			break;
    		case DF_DVRLIST_UPDATE:
    		{    						
    			// Only rebuilds the list; edit mode and the button label are left unchanged.
    			m_SiteAdapter = new SiteAdapter(getActivity(), DVR_Manager.m_vecDVR, this);
    			
    			listView.setAdapter(m_SiteAdapter);
    			
    			bRet  = true;    			    			
    		}
    			break;
    		case DF_LIVE_ACTIVITY:
    			{
    				MultiTypedMap params = new MultiTypedMap();    				
        			
        			// The live screen gets only the connection fields, without action, result or
        			// position.
        			params.add("dvr_name", m_stSelectDVRItem.m_strName);
        			params.add("dvr_userid", m_stSelectDVRItem.m_strID);
        			params.add("dvr_password", m_stSelectDVRItem.m_strPW);
        			params.add("dvr_ipaddress", m_stSelectDVRItem.m_strIP);
        			params.add("dvr_port", m_stSelectDVRItem.m_iPort);
        			
        			GenericDetailFragment detail = new ViewtronLiveFragment();
        			detail.init(getModule(), getNavLocation(), R.layout.viewetron_live);
        			detail.setParams(params);
        			ActionBarBuilder.getInstance().addNavigationFragment(ABApplication.getMainActivity(), new EmptyNavigationFragment(), detail);
    			}
    			break;    		
    	}
    	
		return bRet;
	}
    
    private boolean m_bEditMode;
    
    /***********************************************************************************/
    /** AB_ListItem Listener  ******************************************************/
    /***********************************************************************************/
	@Override
	public void OnDVRItemSelect(DVR_Manager.DVRItem stItem) {
		
		// Stored before posting because handleMessage reads the field when the message is
		// dequeued, not now.
		m_stSelectDVRItem = stItem;
		Message msg = new Message();
		msg.what = DF_LIVE_ACTIVITY;
		m_stHandler.sendMessage(msg);
	}
    /***********************************************************************************/
    /** AB_ListItem Modify  ******************************************************/
    /***********************************************************************************/
	@Override
	public void OnDVRItemModify(DVR_Manager.DVRItem stItem)
	{
		m_stSelectDVRItem = stItem;
		// The index is looked up at tap time and later sent as "position" with the modify request.
		m_iSelectDVR = DVR_Manager.GetDVRIndex(stItem);
		Message msg = new Message();
		msg.what = DF_DVRLIST_MODIFY;
		m_stHandler.sendMessage(msg);
	}
	/***********************************************************************************/
    /** AB_ListItem Delete  ******************************************************/
    /***********************************************************************************/
	@Override
	public void OnDVRItemDelete(DVR_Manager.DVRItem stItem) {
		// The DVR is removed from DVR_Manager at once, before the posted message rebuilds the list
		// from the vector.
		DVR_Manager.DeleteDVR(stItem);
		Message msg = new Message();
		msg.what = DF_DVRLIST_DELETE;
		m_stHandler.sendMessage(msg);
	}
	/***********************************************************************************/
    /** AB_NavigationBar Listener  ******************************************************/
    /***********************************************************************************/
	@Override
	public void OnNavigateBar_LButton(NavigateBarView Ctrl) {
		
    	final NavigateBarView navigateBarView = (NavigateBarView)getView().findViewById(R.id.navbar);    	
		
    	// Flips edit mode and keeps the adapter and the left button label in step: true shows
    	// "Done", false shows "Edit".
    	m_bEditMode = !m_bEditMode;
		
		m_SiteAdapter.SetEditMode(m_bEditMode);
		
		if(m_bEditMode)
		{
			navigateBarView.SetLeftButton_Text("Done");
		}
		else
		{
			navigateBarView.SetLeftButton_Text("Edit");
		}
	}
	/***********************************************************************************/
    /** AB_NavigationBar RButton Listener  ******************************************************/
    /***********************************************************************************/
	@Override
	public void OnNavigateBar_RButton(NavigateBarView Ctrl) {
		// The right button starts an add.
		Message msg = new Message();
		msg.what = DF_DVRLIST_ADD;
		m_stHandler.sendMessage(msg);
	}	
	
	/** Handles the request and result codes passed in as parameters. **/
	protected void onResult(int requestCode, int resultCode) {
		
		// For add or modify requests, only a resultCode equal to DF_DVRLIST_ADD posts a refresh;
		// for example request 2 with result 1 refreshes, while request 2 with result 2 does
		// nothing.
		if((DF_DVRLIST_ADD == requestCode) || (DF_DVRLIST_MODIFY == requestCode))
		{
			if(DF_DVRLIST_ADD == resultCode)
			{
				//add 가 정상적으로 추가 되는 경우	
				//list update
				Message msg = new Message();
				msg.what = DF_DVRLIST_UPDATE;
				m_stHandler.sendMessage(msg);
			}
		}
		else if(DF_LIVE_ACTIVITY == requestCode)
		{
			// Maps the three Global error codes to alert dialogs whose OK button only closes them;
			// any other result code shows nothing.
			switch(resultCode)
			{
				case Global.DVR_ERR_HOST:
				{
					new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage("Host not founded.")
	                .setNeutralButton("OK",new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) 
	                	{
	                    }})		                    
	                .show();
				}
				break;
				case Global.DVR_ERR_AUTH:
				{
					new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage("Authentication fail.")
	                .setNeutralButton("OK",new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) 
	                	{
	                    }})		                    
	                .show();
				}
				break;
				case Global.DVR_ERR_UNKNOWN:
				{
					new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage("Unknown error.")
	                .setNeutralButton("OK",new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) 
	                	{
	                    }})		                    
	                .show();
				}
				break;
				default:
				break;
			}
			
			// Cleared after every return from the live view, whether or not an error was shown.
			Global.m_strSessionID = "";
		}
  
	}
	
	/**
	 * These lifecycle overrides only defer to the base class.
	 */
	@Override
    public void onStart() {

		super.onStart();
               
    }
	
	@Override
	public void onResume() {
    	super.onResume();
	}
    
	@Override
	public void onPause() {
        super.onPause();
	}
	   
    @Override
    public void onStop() {

    	super.onStop();
	}
        
    @Override
	public void onDestroy() {
		super.onDestroy();
    }	
}
