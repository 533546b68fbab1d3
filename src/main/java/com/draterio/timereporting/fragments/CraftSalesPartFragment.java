/*
 * Lets the user view and pick a craft and a sales part for a work-order time entry. The first
 * WorkOrderTimeParam from the fragment arguments is the model that every method reads and updates.
 * onCreate starts background retrieval of crafts and sales parts. onResume then either starts the
 * cursor loaders at once, when both receiving properties read false, or waits for MessageReceiver
 * to see both completions. onLoadFinished copies the first matching row into the model and
 * refreshes the button texts. A craft-button click followed by a text change on that button starts
 * a new sales-part retrieval, which SalesReceiver finishes by reloading the sales part.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.Craft;
import com.draterio.timereporting.db.SalesPart;
import com.draterio.timereporting.services.CraftReceiveService;
import com.draterio.timereporting.services.SalesPartReceiveService;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import java.util.ArrayList;

/**
 * Acts as loader callbacks, click listener and a TextWatcher on its own craft button, so all three
 * flows meet in this one object and share its fields.
 */
public class CraftSalesPartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TextWatcher {

    // Host container with callback methods
    private CraftSalesPartInterface craftSalesPartInterface;

    // UI elements
    private Button selectCraft;
    private Button selectSalesPart;
    /**
     * hideLoadingMessage swaps messageLoading for craftSalesPart.
     */
    private View craftSalesPart;
    private View messageLoading;
    /**
     * salesLoading and salesPartView swap while a sales-part retrieval started by a craft change
     * is running.
     */
    private View salesPartView;
    private View salesLoading;

    // Loader id constants
    private static final int LOADER_DEF_CRAFT = 2000;
    /**
     * The DEF ids query rows flagged as default, and the other two query by the ids held in the
     * model. onLoadFinished handles them in pairs, one pair per table.
     */
    private static final int LOADER_DEF_SALES_PART = 3000;
    private static final int LOADER_CRAFT = 5000;
    private static final int LOADER_SALES_PART = 6000;

    // Stored view model
    private WorkOrderTimeParam[] workOrderParam;
    /**
     * Hold the last row read from a cursor; clearCraft and clearSalesPart reset them to null.
     */
    private Craft craft;
    private SalesPart salesPart;

    // Variables
    public static boolean isLoaded = false;
    /**
     * Static, so it outlives the instance: false only between loadSalesPart and reloadSalesPart.
     * onResume uses false to register SalesReceiver again after a pause.
     */
    public static boolean isSalesLoaded = true;
    /**
     * True from onAttach to onDetach; newInstance resets it together with isLoaded.
     */
    public static volatile boolean isFragmentLoaded = false;
    /**
     * Set by a craft-button click and consumed by the next afterTextChanged.
     */
    private boolean userClicked = false;
    /**
     * True until the first craft loader result; while it is true, loadData leaves the loading
     * message shown.
     */
    private boolean init = true;

    // Broadcast receiver
    private MessageReceiver messageReceiver;
    /**
     * Created here so onPause always has a receiver to unregister; onResume replaces it with a new
     * one.
     */
    private SalesReceiver salesReceiver = new SalesReceiver();

    /**
     * Resets the static flags because they are shared by every instance and keep values from
     * earlier fragments.
     */
    public static CraftSalesPartFragment newInstance(ArrayList<WorkOrderTimeParam> param) {
        isLoaded = false;
        isFragmentLoaded = false;
        CraftSalesPartFragment fragment = new CraftSalesPartFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    public CraftSalesPartFragment() {
        // Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls clearDb on a SalesPart before any retrieval is started.
        new SalesPart().clearDb(getActivity());

        ArrayList<WorkOrderTimeParam> params = getArguments().getParcelableArrayList(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM);
        // Only index 0 is ever read or written, so the list needs at least one element.
        workOrderParam = params.toArray(new WorkOrderTimeParam[params.size()]);
        // On recreation the retrieval is not restarted. On a fresh start both properties are set
        // to true before the services run, so onResume waits for the completion broadcasts.
        if (savedInstanceState == null){
            PropertyUtils.set(getActivity(), CraftReceiveService.PROPERTY_CRAFT_RECEIVING, true);
            PropertyUtils.set(getActivity(), SalesPartReceiveService.PROPERTY_SALES_PART_RECEIVING, true);
            CraftReceiveService.retrieveCrafts(getActivity());
            // Uses the craft id the entry already has, which may be null; onLoadFinished fetches
            // again once a craft is resolved.
            SalesPartReceiveService.retrieveSalesParts(getActivity(), workOrderParam[0].getWoNo(), workOrderParam[0].getCraftId());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_craft_sales_part, container, false);
        setupViews(view);
        setListeners();
        return view;
    }

    private void setupViews(View parentView) {
        selectCraft = (Button)parentView.findViewById(R.id.selectCraft);
        selectSalesPart = (Button)parentView.findViewById(R.id.selectSalesPart);
        craftSalesPart = parentView.findViewById(R.id.ll_craft_sales_part);
        messageLoading = parentView.findViewById(R.id.tv_messge_loading);
        salesPartView = parentView.findViewById(R.id.sales_part);
        salesLoading = parentView.findViewById(R.id.tv_sales_loading);
        setCraft();
        setSalesPart();
    }

    private void setListeners() {
        selectCraft.setOnClickListener(this);
        selectSalesPart.setOnClickListener(this);
        // Watching the craft button means every setText in setCraft also reaches afterTextChanged.
        selectCraft.addTextChangedListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isFragmentLoaded = true;
        // A host that does not implement the interface makes attach fail with ClassCastException.
        if (activity instanceof CraftSalesPartInterface)
            craftSalesPartInterface = (CraftSalesPartInterface) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement CraftSalesPartInterface");
    }

    @Override
    public void onDetach() {
        craftSalesPartInterface = null;
        super.onDetach();
        isFragmentLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        String craft = workOrderParam[0].getCraftId();
        String salespart = workOrderParam[0].getSalesPartNo();
        // An entry with either id already set shows the form without waiting for loaders.
        if ((craft != null && !craft.equals("")) || (salespart != null && !salespart.equals(""))) {
            hideLoadingMessage();
        }
        // Both properties false means both retrievals have finished, so the loaders start at once.
        // Otherwise a single MessageReceiver listens for both completion actions.
        if ((!PropertyUtils.get(getActivity(), SalesPartReceiveService.PROPERTY_SALES_PART_RECEIVING, true)
                && !PropertyUtils.get(getActivity(), CraftReceiveService.PROPERTY_CRAFT_RECEIVING, true))){
            loadData();
        }
        else{
            messageReceiver = new MessageReceiver();
            salesReceiver = new SalesReceiver();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.registerReceiver(messageReceiver, new IntentFilter(CraftReceiveService.ACTION_RECEIVE_COMPLETE));
            lbm.registerReceiver(messageReceiver, new IntentFilter(SalesPartReceiveService.ACTION_RECEIVE_COMPLETE));
        }
        // A sales-part retrieval started by a craft change is still pending after a pause, so its
        // receiver is registered again.
        if(!isSalesLoaded){
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.registerReceiver(salesReceiver, new IntentFilter(SalesPartReceiveService.ACTION_RECEIVE_COMPLETE));
        }
    }

    private void hideLoadingMessage(){
        messageLoading.setVisibility(View.GONE);
        craftSalesPart.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while paused are missed; onResume rechecks the properties instead.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(salesReceiver);
    }

    private void loadData() {
    	
        LoaderManager lm = getLoaderManager();
        // A new entry (0.0 hours, both ids null) loads the default rows, and any other entry loads
        // by its stored ids. clearCraft stores "" rather than null, so after a clear this check
        // takes the else branch.
        if (workOrderParam[0].getHours() == 0.0
        		&& workOrderParam[0].getCraftId() == null
                && workOrderParam[0].getSalesPartNo() == null) {
            // initLoader reuses a live loader with the same id; onLoadFinished destroys the
            // loaders so that each loadData runs a fresh query.
            lm.initLoader(LOADER_DEF_CRAFT, null, this);
            lm.initLoader(LOADER_DEF_SALES_PART, null, this);
        } else {
            lm.initLoader(LOADER_CRAFT, null, this);
            lm.initLoader(LOADER_SALES_PART, null, this);
        }
        // True only after the first craft result has arrived.
        if(!init){
            hideLoadingMessage();
        }
    }

    private void reloadSalesPart(){
        LoaderManager lm = getLoaderManager();
        // SalesReceiver sets the sales part number to null before calling this, so on that path
        // the default sales part query runs. restartLoader forces a fresh query even if a loader
        // with this id still exists.
        if (workOrderParam[0].getSalesPartNo() == null){
            lm.restartLoader(LOADER_DEF_SALES_PART, null, this);
        }
        else{
            lm.restartLoader(LOADER_SALES_PART, null, this);
        }
        salesLoading.setVisibility(View.GONE);
        salesPartView.setVisibility(View.VISIBLE);
        isSalesLoaded = true;
    }

    private void setCraft() {
        String desc = workOrderParam[0].getCraftDescription();
        String id = workOrderParam[0].getCraftId();

        // Falls back from description to id to the not-selected text; for example, a null
        // description with id "C12" shows "(C12)".
        String description = !(desc == null || desc.equals("")) ? desc
        	              : (id == null || id.equals("")) ? getResources()
        		                  .getString(R.string.value_not_selected)
        		              : "(" + id + ")";

        	selectCraft.setText(description);
    }

    private void clearCraft(){
        craft = null;
        // Empty strings rather than null make setCraft show the not-selected text.
        workOrderParam[0].setCraftId("");
        workOrderParam[0].setCraftDescription("");
        setCraft();
    }

    private void setSalesPart() {
        String desc = workOrderParam[0].getSalesPartDescription();
        String no = workOrderParam[0].getSalesPartNo();

        String description = !(desc == null || desc.equals("")) ?  desc
        	                :(no == null || no.equals("")) ? getResources()
        		                 .getString(R.string.value_not_selected)
        		                 : "(" + no + ")";

        selectSalesPart.setText(description);
    }

    private void clearSalesPart(){
        salesPart = null;
        // Same pattern as clearCraft: empty strings, then the button text is refreshed.
        workOrderParam[0].setSalesPartNo("");
        workOrderParam[0].setSalesPartDescription("");
        setSalesPart();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.selectCraft:
            // Flags the click so the next text change on this button refetches sales parts for the
            // new craft. The sales-part button sets no such flag.
            userClicked = true;
            craftSalesPartInterface.selectCraft(workOrderParam, null);
            break;
        case R.id.selectSalesPart:
            craftSalesPartInterface.selectSalesPart(workOrderParam, null);
            break;
        }
    }


    public interface CraftSalesPartInterface {
        void selectCraft(WorkOrderTimeParam[] workOrderParam, OnCraftSelectedListener listener);

        void selectSalesPart(WorkOrderTimeParam[] workOrderParam, OnSalesPartSelectedListener listener);
    }


    /**
     * Each case selects from one table; the default cases match rows whose flag is 1. An unknown
     * id returns null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
        case LOADER_DEF_CRAFT: {
        	Craft craft = new Craft();
        	loader = LoaderHelper.query(getActivity(), 
        			QueryBuilder.selectAllFrom(craft)                              
        			.where(craft.isDefCraft)
        			.is(1L)
        			.getQuery());
        	break;
        }
        case LOADER_DEF_SALES_PART: {
        	SalesPart salesPart = new SalesPart();
        	loader = LoaderHelper.query(getActivity(), 
        			QueryBuilder.selectAllFrom(salesPart)   
        			.where(salesPart.isDef)
        			.is(1L)
        			.getQuery());
        	break;
        }
        case LOADER_CRAFT: {
        	Craft craft = new Craft();
        	loader = LoaderHelper.query(getActivity(), 
        			QueryBuilder.selectAllFrom(craft)
        			.where(craft.craftId)
        			.is(workOrderParam[0].getCraftId())
        			.getQuery());
        	break;
        }
        case LOADER_SALES_PART: {
        	SalesPart salesPart = new SalesPart();
        	loader = LoaderHelper.query(getActivity(), 
        			QueryBuilder.selectAllFrom(salesPart)
        			.where(salesPart.salesPartNo)
        			.is(workOrderParam[0].getSalesPartNo())
        			.getQuery());
        	break;
        }
        }
        return loader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LoaderManager lm = getLoaderManager();
        int id = loader.getId();
        switch (id) {
        case LOADER_DEF_CRAFT:
        case LOADER_CRAFT:
            // Only the first row is used, even if the query matches several.
            if (data.moveToFirst()){
                craft = new Craft();
                craft.valuesFromCursor(data);
                workOrderParam[0].setCraftId(craft.craftId.getValue());
                workOrderParam[0].setCraftDescription(craft.description.getValue());
            }
            else if (id != LOADER_CRAFT){
                clearCraft();
            }
            // Both craft loaders are destroyed so the next initLoader queries again instead of
            // returning this result.
            lm.destroyLoader(LOADER_DEF_CRAFT);
            lm.destroyLoader(LOADER_CRAFT);
            // On the first craft result, sales parts are fetched again for the craft just
            // resolved, and later loadData calls then hide the loading message.
            if(init){
            SalesPartReceiveService.retrieveSalesParts(getActivity(), workOrderParam[0].getWoNo(), workOrderParam[0].getCraftId());
            init = false;
            }
            // This setText fires afterTextChanged, which starts a reload only if userClicked is
            // set.
            setCraft();
            break;
        case LOADER_DEF_SALES_PART:
        case LOADER_SALES_PART:
            if (data.moveToFirst()){
                salesPart = new SalesPart();
                salesPart.valuesFromCursor(data);
                workOrderParam[0].setSalesPartNo(salesPart.salesPartNo.getValue());
                workOrderParam[0].setSalesPartDescription(salesPart.description.getValue());
            }
            else if (id != LOADER_SALES_PART){
                clearSalesPart();
            }
            lm.destroyLoader(LOADER_DEF_SALES_PART);
            lm.destroyLoader(LOADER_SALES_PART);
            setSalesPart();
            break;
        }
        // Static flag that is set once any loader result arrives. SalesReceiver resets it before
        // reloading sales parts.
        isLoaded = true;
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the flag first stops later setText calls from starting more retrievals.
        if (userClicked){
            userClicked = false;
            loadSalesPart();
            salesLoading.setVisibility(View.VISIBLE);
            salesPartView.setVisibility(View.GONE);
        }
    }


    public void loadSalesPart() {
        // Set to false before registering, so onResume can register the receiver again if the
        // fragment pauses before the broadcast arrives.
        isSalesLoaded = false;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(salesReceiver, new IntentFilter(SalesPartReceiveService.ACTION_RECEIVE_COMPLETE));
        SalesPartReceiveService.retrieveSalesParts(getActivity(), workOrderParam[0].getWoNo(), workOrderParam[0].getCraftId());
    }


    private class SalesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only once the sales-part property reads false. The model's sales part is set to
            // null so that reloadSalesPart queries the default row.
            if(!PropertyUtils.get(getActivity(), SalesPartReceiveService.PROPERTY_SALES_PART_RECEIVING, true)){
                workOrderParam[0].setSalesPartNo(null);
                workOrderParam[0].setSalesPartDescription(null);
                isLoaded = false;
                reloadSalesPart();
            }
        }
    }
    
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver gets both completion actions, so a broadcast that arrives while the
            // other property still reads true does nothing. loadData runs only once both read
            // false.
            if((!PropertyUtils.get(getActivity(), SalesPartReceiveService.PROPERTY_SALES_PART_RECEIVING, true)
                    && !PropertyUtils.get(getActivity(), CraftReceiveService.PROPERTY_CRAFT_RECEIVING, true)))
            {
            	loadData();
            }
        }
    }

}
