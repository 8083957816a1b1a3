/*
 * Lets the user pick one string from a list supplied by the caller and returns it under the extra
 * "account". onCreate reads the string list ("Data") and a request type ("REQUEST_SELECT") from
 * the intent before initViews runs. The request type only chooses the title text, and the inner
 * adapter renders the strings and finishes the activity when a row's text is tapped. The same
 * screen serves several choices: the caller decides the title through the request type and the
 * contents through the list.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drabeto.borrow.R;

import java.util.ArrayList;

public class SelectBankActivity extends Activity {

    private ImageButton backButton;
    private TextView titleView;
    private int requestType;
    private ListView bankListView;
    /**
     * Owned by the caller's intent; the adapter reads its size and items directly, so it must not
     * be null by the time the list view asks for rows.
     */
    private ArrayList<String> banks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bank);
        banks =  getIntent().getStringArrayListExtra("Data");
        // Defaults to 0 when absent, which falls to the switch's default case and leaves the title
        // as the layout defines it.
        requestType = getIntent().getIntExtra("REQUEST_SELECT", 0);
        initViews();
    }

    private void initViews(){
        backButton = (ImageButton)findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView)findViewById(R.id.txt_title);
        // Only the values 2 and 3 change the title; any other value keeps the layout text.
        switch (requestType){
            case 2:
                titleView.setText("选择银行");
                break;
            case 3:
                titleView.setText("选择退款原因");
                break;
            default:
                break;
        }
        bankListView = (ListView)findViewById(R.id.mList);
        bankListView.setAdapter(new BankAdapter());
    }

    /**
     * Caches the row's TextView in the row's tag, so a recycled row skips findViewById.
     */
    class BankItemHolder{
        TextView nameView;
    }
    class BankAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // The row count follows the list size, so the adapter shows exactly one row per
            // string.
            return banks.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BankItemHolder mViewHold;
            // A null convertView means no recycled row is available, so a new one is inflated and
            // its holder attached; otherwise the holder already stored in the tag is reused.
            if(convertView == null){
                mViewHold = new BankItemHolder();
                convertView = LayoutInflater.from(SelectBankActivity.this).inflate(R.layout.activity_select_bank_item, null);
                mViewHold.nameView = (TextView)convertView.findViewById(R.id.name);

                convertView.setTag(mViewHold);
            } else{
                mViewHold = (BankItemHolder)convertView.getTag();
            }
            mViewHold.nameView.setText(banks.get(position));
            // The click listener is set again on every bind, because a recycled row now shows a
            // different position. Each listener captures the final position of its own bind, so it
            // returns the string that row currently shows.
            mViewHold.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("account", banks.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            return convertView;
        }
    }
}
