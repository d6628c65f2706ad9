/*
 * Device-code entry screen. A number keyboard fills the text field, and the confirm button sends
 * the code through MachineDataPresenter to fetch the ad list. While the request runs, the field is
 * disabled and a progress bar shows; an error restores both and shows a toast. On success, the
 * code is saved to preferences, and the ad response is returned to the caller as JSON under
 * "dataAds" with RESULT_OK.
 */
package com.renvevan.ads.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.renvevan.ads.R;
import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.data.model.DataRespone;
import com.renvevan.ads.data.model.ResponeBase;
import com.renvevan.ads.data.presenter.MachineDataPresenter;
import com.renvevan.ads.data.presenter.MachineDataView;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.ToastUtil;
import com.renvevan.ads.util.custom.NumberKeyBoardView;

public class DeviceActivity extends BaseActivity implements MachineDataView {
    private EditText et;
    private ProgressBar progressBar;

    private MachineDataPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        et = findViewById(R.id.activity_device_et);
        NumberKeyBoardView keyboardView = findViewById(R.id.view_number_keyboard_rootLayout);
        progressBar = findViewById(R.id.progress_bar);
        Button sureBt = findViewById(R.id.view_number_keyboard_sureBt);

        presenter = new MachineDataPresenter(this);
        // Binds this activity as the presenter's view so the callbacks below receive results.
        // onDestroy detaches it.
        presenter.attachView(this);

        keyboardView.build(this, et);

        sureBt.setOnClickListener(view -> {
            // Empty input only shows a hint toast; the field stays enabled and no request is made.
            if (et.getText().length() == 0) {
                ToastUtil.showToast(R.string.input_device_id_explain);
            } else {
                et.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                presenter.deviceCode = et.getText().toString();
                presenter.onGetAds();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }


    @Override
    public void onError(String msg) {
        progressBar.setVisibility(View.GONE);
        et.setEnabled(true);
        ToastUtil.showToast(msg);
    }

    @Override
    public void onResultListAdvertise(AdvertiseResponeModel respone) {
        // The code is stored only after a successful answer, so a failed attempt saves nothing.
        // MainActivity reads it back when it sees RESULT_OK.
        SharePreferencesManager.getInstance().setDeviceCode(et.getText().toString());
        Intent returnIntent = new Intent();
        returnIntent.putExtra("dataAds", new Gson().toJson(respone));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onResultAds(ResponeBase model) {

    }

    @Override
    public void onResultUpdateApk(DataRespone respone) {

    }
}
