/*
 * Lets the user assign a label from a fixed list to each page control ID of an auto-fill rule,
 * then returns the result to the caller. onCreate turns the elementIDs map into a list of
 * PageCtrlWithAssignedName rows, which MyMappingArrayAdapter displays. Tapping a row opens a
 * chooser that offers only labels no row holds yet, and the choice updates that row in place. Save
 * returns a map of control ID to label, with None for unassigned controls, plus the URL. It does
 * so only when at least one control has a real label.
 */
package com.garrobex.iscanbrowser.wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.iscanbrowser.MainBroadcastActivity;
import com.garrobex.iscanbrowser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PageCtrlWithNameMappingActivity extends MainBroadcastActivity{

	/**
	 * Each constant equals the index of its label in PDF417_SHORT_LIST_OF_ITEMS. That is why DAK
	 * is 8 while DAI and DAJ are 9 and 10, matching the order Zip, City, State.
	 */
	public static final int DAC_OR_DCT = 1;
	public static final int DCS = 2;
	public static final int DBC = 3;
	public static final int DBB = 4;
	public static final int DCU = 5;
	public static final int DAG = 6;
	public static final int DAH = 7;
	public static final int DAI =9; //City
	public static final int DAJ =10; // State
	public static final int DAK = 8;
	/**
	 * Index 0, None, marks no assignment: rows store it as null, and prepareMap writes it back as
	 * the string.
	 */
	public final static String[] PDF417_SHORT_LIST_OF_ITEMS =
			{ "None" //0
					,"First Name (DAC or DCT)" //1
					,"Last Name (DCS)"//2
					,"Sex/Gender (DBC)"//3
					,"Date of Birth (DBB)" //4
					,"Suffix (DCU)"//5
					,"Street Address 1 (DAG)" //6
					,"Street Address 2 (DAH)" //7
					,"Zip (DAK)"//8
					,"City (DAI)"//9
					,"State (DAJ)"//10
			};



	MyMappingArrayAdapter adapter ;
	String strUrl;
	ArrayList<PageCtrlWithAssignedName> arrayListMapping;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autofill_mapping_activity);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		strUrl = getIntent().getStringExtra("url");
		// Without a url extra, falls back to the last URL in the default shared preferences, which
		// is null if none was saved.
		if(strUrl == null)
			strUrl = getLastURL();
		// The map is iterated without a null check, so every caller must pass the elementIDs
		// extra.
		HashMap<String,String> ctrlWithNameMapping = (HashMap<String,String>)getIntent().getSerializableExtra("elementIDs");

		arrayListMapping = new ArrayList<PageCtrlWithAssignedName>();

		for(Map.Entry<String,String> entry: ctrlWithNameMapping.entrySet()){
			String key = entry.getKey();
			// a saved map marks an unassigned control with the string None: it is null here
			String value  = PDF417_SHORT_LIST_OF_ITEMS[0].equals(entry.getValue()) ? null : entry.getValue();
			arrayListMapping.add(new PageCtrlWithAssignedName(key, value));
		}
		lvMapping = (ListView) findViewById(R.id.lvMapping);
		adapter= new MyMappingArrayAdapter(this,arrayListMapping);
        lvMapping.setAdapter(adapter);

        // The clicked item is the same instance held in arrayListMapping, so the dialog edits the
        // list directly.
        lvMapping.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                final PageCtrlWithAssignedName mappingObj =(PageCtrlWithAssignedName) parent.getItemAtPosition(position);
                openDialog(mappingObj);
            }
        });

		TextView tvURL = (TextView) findViewById(R.id.tvURL);
		tvURL.setText(strUrl);
		Button btnSave = (Button) findViewById(R.id.btnSave);

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(isMappingHasEvenOneAssign(arrayListMapping)){
					Intent data = new Intent();
					// Activity finished ok, return the data
					data.putExtra("ctrlWithNameMapping", prepareMap(arrayListMapping));
					data.putExtra("url", strUrl);
					setResult(RESULT_OK, data);
					finish();
				}else {
					Toast.makeText(PageCtrlWithNameMappingActivity.this,
							"Please make at least one assignment",
							Toast.LENGTH_LONG).show();
				}
			}
		});


	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}

	/**
	 * Keeps every control and writes None for unassigned ones, so the caller gets the full control
	 * list and a later edit rebuilds every row; onCreate turns None back into null.
	 */
	private HashMap<String,String> prepareMap(ArrayList<PageCtrlWithAssignedName> arrayListMapping){
		HashMap<String,String> res = new HashMap<String,String>();
		
		for(PageCtrlWithAssignedName obj:arrayListMapping){
			if(obj.getFirldName() != null)
				res.put(obj.getCtrlID(), obj.getFirldName());
			else
				res.put(obj.getCtrlID(), "None");
		}
		return res;
	}
	/**
	 * Returns true at the first row whose label is neither null nor None. An empty list or an
	 * all-unassigned list gives false, so Save shows the toast instead.
	 */
	private boolean isMappingHasEvenOneAssign(ArrayList<PageCtrlWithAssignedName> arrayListMapping){
		boolean res = false;
		for(PageCtrlWithAssignedName obj:arrayListMapping){
			if(obj.getFirldName() != null && !obj.getFirldName().equals("None")){
				res = true;
				break;
			}
		}
		return res;
	}


	ListView lvMapping;


	private String getLastURL()
	{
		String lastURL;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		lastURL = pref.getString("last_url", null);
		return lastURL;
	}

	/**
	 * Resource -1 is passed because getView builds each row itself from autofill_list_item rather
	 * than using a layout supplied to the adapter.
	 */
	public class MyMappingArrayAdapter extends ArrayAdapter<PageCtrlWithAssignedName> {
		  private final Context context;
		  private final ArrayList<PageCtrlWithAssignedName> values;

		  public MyMappingArrayAdapter(Context context,ArrayList<PageCtrlWithAssignedName> values) {
		    super(context, -1,values );
		    this.context = context;
		    this.values = values;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.autofill_list_item, parent, false);
		    TextView tvElementId = (TextView) rowView.findViewById(R.id.tvElemntID);
		    TextView tvMappedField = (TextView) rowView.findViewById(R.id.tvMappedField);
		  
		    tvElementId.setText(values.get(position).getCtrlID());
		    tvMappedField.setText(values.get(position).getFirldName()==null?"None":values.get(position).getFirldName());

		    return rowView;
		  }
	}
/**
 * A label is free when no row holds it; None is always free because rows store it as null.
 */
private boolean isAssignedFieldFree(String fieldName){
		boolean res = true;
		for(PageCtrlWithAssignedName obj:arrayListMapping){
			if(obj.getFirldName() != null && obj.getFirldName().equals(fieldName)){
				res =false;
				break;
			}
		}
		return res;
	}
	/**
	 * Keeps the list order. For example, with Zip (DAK) held by one row, the chooser shows the
	 * other 10 labels. A row's own current label is not offered to it again.
	 */
	private String[] prepareItems(){
		ArrayList<String> tmp = new ArrayList<String>();
		for(String str : PDF417_SHORT_LIST_OF_ITEMS){
			if(isAssignedFieldFree(str))
				tmp.add(str);
		}
		String[] items =  tmp.toArray(new String[tmp.size()]);
		return items;
	}
	private void openDialog(final PageCtrlWithAssignedName mappingObj) {
		final String[] items = prepareItems();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose a field");
		// item indexes the filtered items array, not PDF417_SHORT_LIST_OF_ITEMS, so the choice is
		// matched by its text.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        if(items[item].equals(PDF417_SHORT_LIST_OF_ITEMS[0]))
		        	mappingObj.setFirldName(null);
		        else
		        	mappingObj.setFirldName(items[item]);
		        
		        // Redraws the list so the tapped row shows its new label.
		        adapter.notifyDataSetChanged();
		    }
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

}
