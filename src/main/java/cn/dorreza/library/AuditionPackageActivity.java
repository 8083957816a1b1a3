/*
 * Lists audio packages using the RefreshActivity base class. This class supplies the title, the
 * page name, the API path and a PackageType of Audio, and receives the response text through the
 * TextCallback methods. Both callbacks parse that text as a JSON array of AuditionPackage and add
 * the entries to the list shown by the adapter.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.TextCallback;
import cn.dorreza.library.model.AuditionPackage;
import cn.dorreza.library.views.adapters.AuditionPackageAdapter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 宝宝听听的书包列表
 */
public class AuditionPackageActivity extends RefreshActivity implements TextCallback {

    private AuditionPackageAdapter packageAdapter;
    private ArrayList<AuditionPackage> packageList = new ArrayList<>();

    @Override
    protected String getTitleText() {
        return "宝宝听听";
    }

    @Override
    protected String getPageName() {
        return "AudioPackageList";
    }

    @Override
    protected void setupAdapter() {
        // Registers this activity to receive the response text through onSuccess and onFailure.
        setOnLoadListener(this);
        packageAdapter = new AuditionPackageAdapter(this, packageList);
        listView.setAdapter(packageAdapter);
    }

    @Override
    protected String getApiPath() {
        return "facade/package/type";
    }

    @Override
    protected HashMap<String, String> getRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("PackageType", "Audio");
        return params;
    }

    @Override
    public void onSuccess(String result) {
        // Success clears before parsing. onFailure gets a later page (RefreshActivity hands it
        // there) and appends it without clearing.
        packageList.clear();
        parsePackages(result);
    }

    @Override
    public void onFailure(String error) {
        parsePackages(error);
    }

    private void parsePackages(String result) {
        // Entries are appended in array order, then the adapter redraws the whole list.
        ArrayList<AuditionPackage> pkgList = (ArrayList<AuditionPackage>)
                JSON.parseArray(result, AuditionPackage.class);
        packageList.addAll(pkgList);
        packageAdapter.notifyDataSetChanged();
    }

}
