/*
 * Shows the wallet names passed in the intent and returns only the tapped row's position. onCreate
 * finds the views, builds a plain ArrayAdapter over the names, and then attaches the listeners, in
 * that order, since each step uses fields set by the one before it. onResume and onPause bracket
 * the page for StatService tracking under the same page name.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.drabeto.borrow.R;
import com.tencent.stat.StatService;

import java.util.ArrayList;

public class SelectWalletActivity extends Activity {

    private ListView walletListView;
    private ImageButton backButton;
    private ArrayAdapter<String> walletAdapter;
    private ArrayList<String> wallets;
    /**
     * Both trackBeginPage and trackEndPage use this single constant, so every begin has a matching
     * end under the same name.
     */
    private final String pageName = "选择钱包";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wallet);
        findViews();
        initAdapter();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(this, pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(this, pageName);
    }
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        walletListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                // Only the index is returned, not the name, so the caller must read it against the
                // same list it sent; for example, position 0 means the first element of "wallets".
                i.putExtra("position", position);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.btn_back);
        walletListView = (ListView)findViewById(R.id.wallet_list);
    }

    private void initAdapter(){
        // Read from the "wallets" extra; the ArrayAdapter shows each string in the
        // adapter_wallet_item layout, in list order.
        wallets = getIntent().getStringArrayListExtra("wallets");
        walletAdapter = new ArrayAdapter<String>(this,R.layout.adapter_wallet_item, wallets);
        walletListView.setAdapter(walletAdapter);
    }
}
