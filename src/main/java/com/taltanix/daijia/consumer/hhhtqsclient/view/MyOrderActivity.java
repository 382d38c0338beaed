/*
 * Lists the user's orders of one service type in a plain ListView. onCreate reads the type from
 * the intent, makes the list the whole content view and starts the first load. onRefresh shows the
 * loading dialog, calls Api.findOrders and, in the main-thread answer, always hides the dialog
 * before filling the list or toasting the error. It is public so the list can be reloaded later.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.taltanix.daijia.consumer.hhhtqsclient.R;
import com.taltanix.daijia.consumer.hhhtqsclient.app.Api;
import com.taltanix.daijia.consumer.hhhtqsclient.data.ShenBuOrder;

/**
 * 我的订单
 */
public class MyOrderActivity extends BaseActivity {
    /**
     * Package-private so tests in this package can read the row count.
     */
    ArrayAdapter<ShenBuOrder> adapter;
    private String serviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 从桌面打开时默认代驾订单
        serviceType = getIntent().hasExtra("serviceType") ? getIntent().getStringExtra("serviceType") : "daijia";
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
        onRefresh();
    }

    public void onRefresh() {
        showLoading(this);
        Api.getInstance().findOrders(serviceType, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                hideLoading(MyOrderActivity.this);
                // Clearing first makes a reload replace the rows instead of appending duplicates.
                adapter.clear();
                adapter.addAll(new Gson().fromJson(data, ShenBuOrder[].class));
            }

            @Override
            public void doError(String message) {
                hideLoading(MyOrderActivity.this);
                showMessage(MyOrderActivity.this, message);
            }

            @Override
            public void connErr() {
                hideLoading(MyOrderActivity.this);
                showMessage(MyOrderActivity.this, getString(R.string.conn_error));
            }
        });
    }
}
