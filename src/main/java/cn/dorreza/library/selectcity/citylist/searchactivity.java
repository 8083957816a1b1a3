/*
 * Runs the city search screen: each edit of the query asks CitySearcher to search, then shows its
 * shared results list, or a no-result adapter when that list is empty. Tapping a result looks its
 * name up in the _city table of the copied city database and returns the matching row as a "city"
 * extra with RESULT_OK. The back button finishes with no result.
 */
package cn.dorreza.library.selectcity.citylist;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.dorreza.library.selectcity.model.Contacts;
import cn.dorreza.library.selectcity.search.CitySearcher;

import com.drabeto.borrow.R;

import java.io.Serializable;
import java.util.ArrayList;

public class searchactivity extends Activity {

    private SQLiteDatabase database;
	private EditText searchInput;
	private ImageButton clearButton;
	private ImageButton backButton;
	ListView resultListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchlayout);
		resultListView = (ListView) findViewById(R.id.searchresult);
		searchInput = (EditText) findViewById(R.id.input);
		clearButton = (ImageButton) findViewById(R.id.clear);
		backButton = (ImageButton) findViewById(R.id.left_title_button);


		// Opens the file that CityDbHelper copies; queries here expect it to already hold the
		// _city table.
		database = SQLiteDatabase.openOrCreateDatabase(CityDbHelper.dbDirectory + "/fflibrary.db", null);

		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				// Clearing the text fires afterTextChanged, which hides this button and searches
				// with null.
				searchInput.setText("");
			}
		});

		// Built over CitySearcher.results, the static list that each search updates and that item
		// clicks read by position.
		final SearchResultAdapter adapter = new SearchResultAdapter(CitySearcher.results, this);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		resultListView.setAdapter(adapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // The tapped position indexes CitySearcher.results, the same list the
                        // result adapter shows.
                        Contacts cityModel = CitySearcher.results.get(position);
                        Intent intent = new Intent();
                        // The name must equal a CityName in _city; the first matching row is
                        // returned, and CityList reads it from the "city" extra.
                        intent.putExtra("city", (Serializable) queryCities(cityModel.getName()).get(0));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String curCharacter = s.toString().trim();

				// A blank or all-space query is sent as null.
				if (TextUtils.isEmpty(curCharacter)) {
					clearButton.setVisibility(View.INVISIBLE);
					CitySearcher.getInstance().search(null);
				} else {

					clearButton.setVisibility(View.VISIBLE);
					CitySearcher.getInstance().search(curCharacter);
				}
				// An empty result swaps in NoResultAdapter; any hit puts the result adapter back
				// and hands it the current list.
				if (CitySearcher.results.size() == 0) {
					resultListView.setAdapter(new NoResultAdapter(
							searchactivity.this));
				} else {
					resultListView.setAdapter(adapter);
					adapter.setContacts(CitySearcher.results);
				}
			}
		});
	}


    private ArrayList<CityModel> queryCities(String string) {
        ArrayList<CityModel> names = new ArrayList<CityModel>();
        // Exact match on CityName; only id and name are filled in, and NameSort is left unset.
        Cursor cursor = database.query("_city", new String[]{"CityId", "CityName", "NameSort"}, "CityName=?", new String[]{string}, null, null, null);
        while (cursor.moveToNext()) {
            CityModel cityModel = new CityModel();
            cityModel.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
            cityModel.setCityID(cursor.getString(cursor.getColumnIndex("CityId")));
            names.add(cityModel);
        }
        return names;
    }
}
