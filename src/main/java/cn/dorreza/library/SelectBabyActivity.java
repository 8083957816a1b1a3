/*
 * Shows a list of babies passed in by the caller and returns the tapped one's details as the
 * activity result. The list and the current baby name come from the launching intent in onCreate
 * and go to the adapter. The item-click listener reads the same list by position to build the
 * result intent, so the list and the adapter rows must stay in the same order.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.dorreza.library.model.BabyModel;
import cn.dorreza.library.views.adapters.BabySelectAdapter;

import com.drabeto.borrow.R;

import java.util.List;

public class SelectBabyActivity extends Activity {

    private ImageButton backButton;
    private ListView babyListView;
    /**
     * Deserialized from the intent extra "babyModelList"; row positions in the list view index
     * straight into this list.
     */
    private List<BabyModel.ResultEntity> babies;
    private BabySelectAdapter babyAdapter;
    private String babyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_baby);
        backButton = (ImageButton)findViewById(R.id.select_baby_img_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        babyListView = (ListView)findViewById(R.id.select_baby_list_view);
        // The listener reads babies lazily, so it is safe to register it before the list is
        // loaded: no row can be clicked until the adapter is set below.
        babyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The caller receives three extras (name, id, balance), all taken from the same
                // list entry; for example, tapping the second row returns the fields of
                // babies.get(1).
                intent.putExtra("babyName", babies.get(position).getEduName());
                intent.putExtra("babyId", babies.get(position).getEduSysNo());
                intent.putExtra("babyBalance", babies.get(position).getBalance());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        babyName = getIntent().getStringExtra("babyName");
        // Unchecked cast: the extra is only assumed to be a List of ResultEntity, and a wrong type
        // would fail when an element is first read.
        babies = (List<BabyModel.ResultEntity>) getIntent().getSerializableExtra("babyModelList");
        // The current baby name goes to the adapter along with the list; this activity does not
        // use it itself.
        babyAdapter = new BabySelectAdapter(this, babies, babyName);
        babyListView.setAdapter(babyAdapter);
    }
}
