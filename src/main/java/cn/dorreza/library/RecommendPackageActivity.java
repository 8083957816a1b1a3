/*
 * Lists recommendation packages of type "Normal" on top of RefreshActivity, which gets the API
 * path, request params, title and page name from the overrides. It registers itself as the load
 * listener, so results arrive as JSON array strings in onSuccess or onFailure and are parsed into
 * the list behind the adapter.
 */
package cn.dorreza.library;

import cn.dorreza.library.common.TextCallback;
import cn.dorreza.library.model.RecommendPackage;
import cn.dorreza.library.views.adapters.RecommendPackageAdapter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendPackageActivity extends RefreshActivity implements TextCallback {

    private RecommendPackageAdapter packageAdapter;
    /**
     * Shared with the adapter, so changes here appear after notifyDataSetChanged.
     */
    private ArrayList<RecommendPackage> packages = new ArrayList<>();

    @Override
    protected void setupAdapter() {
        setOnLoadListener(this);
        packageAdapter = new RecommendPackageAdapter(this, packages);
        listView.setAdapter(packageAdapter);


    }

    @Override
    protected String getApiPath() {
        return "facade/package/type";
    }

    @Override
    protected HashMap<String, String> getRequestParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("PackageType", "Normal");
        return params;
    }

    @Override
    protected String getTitleText() {
        return "主题包";
    }

    @Override
    protected String getPageName() {
        return "NormalPackageList";
    }

    @Override
    public void onSuccess(String data) {
        // A success replaces the list's contents, while onFailure appends without clearing.
        packages.clear();
        addPackages(data);
    }

    @Override
    public void onFailure(String data) {
        addPackages(data);
    }

    private void addPackages(String data) {
        ArrayList<RecommendPackage> recommendPackageArrayList =
                (ArrayList<RecommendPackage>) JSON.parseArray(data, RecommendPackage.class);
        packages.addAll(recommendPackageArrayList);
        packageAdapter.notifyDataSetChanged();
    }
}
