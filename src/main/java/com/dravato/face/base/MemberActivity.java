/*
 * Runs a membership purchase screen. It loads packages from the package endpoint into a horizontal
 * list, lets the user pick WXPay (pay type "1") or Alipay ("2") with two checkboxes that exclude
 * each other, and sends order_create for curModel. The returned param goes to WXPay or to an
 * Alipay PayTask; an Alipay status of 9000 leads to order_check and then to user_info, whose data
 * Util.saveInfo stores. A package flagged as activity is kept apart in hotModel and offered
 * through VipRetainDialog when a non-VIP user taps the back icon.
 */
package com.dravato.face.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.dravato.face.R;
import com.dravato.face.base.adapter.PackageAdapter;
import com.dravato.face.base.adapter.PhotoPosition;
import com.dravato.face.base.adapter.model.ItemPackageModel;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.widgets.Loading;
import com.dravato.face.base.widgets.VipRetainDialog;
import com.dravato.face.pay.alipay.PayResult;
import com.dravato.face.pay.wxpay.WXPay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberActivity extends BaseActivity {
    private ImageView backIv;
    private TextView payTv;
    Loading loading;
    /**
     * Set by getPackage to the model built for array index 0, whether or not that item goes into
     * packageList, and by the retain dialog to hotModel; createOrder refuses to run while it is
     * null.
     */
    public ItemPackageModel curModel = null;
    private List<ItemPackageModel> packageList = new ArrayList<>();
    private RecyclerView packageRecycler;
    private PackageAdapter packageAdapter;
    /**
     * "1" sends the order to WXPay and "2" to Alipay; it starts as "1".
     */
    String curPayType = "1";//支付类型
    /**
     * Written as the what of the Alipay result message sent to payHandler.
     */
    private int SDK_PAY_FLAG = 10000;
    /**
     * Set by a successful order_create and read by checkOrder, so checkOrder must follow
     * createOrder.
     */
    String orderNo = "";
    private CheckBox wxCb;
    private CheckBox zfbCb;
    private FrameLayout zfbLayout;
    private FrameLayout wxLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        initViews();
    }

    private void initViews() {
        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setTitle("套餐加载中");
        backIv = findViewById(R.id.iv_back);
        backIv.setOnClickListener(v -> {
            showRetainDialog();
        });
        wxCb = findViewById(R.id.cb_wx);
        zfbCb = findViewById(R.id.cb_zfb);
        zfbLayout = findViewById(R.id.fl_zfb);
        wxLayout = findViewById(R.id.fl_wx);
        // The pay type is set before the early return, so a tap on an already checked box still
        // puts the matching value back.
        zfbLayout.setOnClickListener(v -> {
            curPayType = "2";
            if (zfbCb.isChecked()) return;//避免重复执行
            zfbCb.setChecked(true);
            wxCb.setChecked(false);// 设置另一个互斥的单选框
        });
        wxLayout.setOnClickListener(v -> {
            curPayType = "1";
            if (wxCb.isChecked()) return;//避免重复执行
            zfbCb.setChecked(false);
            wxCb.setChecked(true);
        });
        // Checking either box unchecks the other and sets curPayType, so changes made in code, as
        // in showRetainDialog, keep the two in step.
        zfbCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                curPayType = "2";
                wxCb.setChecked(false);
            }
        });
        wxCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                curPayType = "1";
                zfbCb.setChecked(false);
            }
        });
        payTv = findViewById(R.id.tv_pay);
        payTv.setOnClickListener(v -> {
            createOrder();
        });
        packageRecycler = findViewById(R.id.recycler_package);
        LinearLayoutManager linearLayoutInfo = new LinearLayoutManager(this);
        linearLayoutInfo.setOrientation(RecyclerView.HORIZONTAL);
        packageRecycler.setLayoutManager(linearLayoutInfo);
        packageAdapter = new PackageAdapter(packageList, this);
        packageRecycler.setAdapter(packageAdapter);
        getPackage();
    }

    /**
     * Filled by getPackage from items whose is_activity is "1"; if there are several, the last
     * one's fields win.
     */
    private ItemPackageModel hotModel = new ItemPackageModel();

    private void showRetainDialog() {
        // VIP users leave at once; others see the retain offer first.
        if (!SharePreferenceUtils.getBoolean("key.isVip")) {
            VipRetainDialog vipRetainDialog = new VipRetainDialog(this, hotModel);
            vipRetainDialog.setCancelable(false);
            vipRetainDialog.setClick(v -> {
                // Only the first accept adds hotModel; later accepts skip this and just create
                // another order.
                if (!packageList.contains(hotModel)) {
                    hotModel.setSelect(true);
                    // With more than two packages, the third one is removed before hotModel is
                    // added at the end, e.g. [A, B, C] becomes [A, B, hot], with hotModel as the
                    // only selected item.
                    if (packageList.size() > 2) packageList.remove(2);
                    for (int j = 0; j < packageList.size(); j++) {
                        packageList.get(j).setSelect(false);
                    }
                    packageList.add(hotModel);
                    packageAdapter.notifyDataSetChanged();
                    packageRecycler.scrollToPosition(packageList.size() - 1);
                    curModel = hotModel;
                    // The dialog's pay type becomes current, and checking the matching box lets
                    // its listener uncheck the other.
                    curPayType = vipRetainDialog.getPayType();
                    if (curPayType.equals("1")) {
                        wxCb.setChecked(true);
                    } else {
                        zfbCb.setChecked(true);
                    }
                }
                createOrder();
            });
            vipRetainDialog.show();
        } else {
            finish();
        }
    }

    /**
     * 加载套餐
     */
    private void getPackage() {
        loading.show();
        new MHttp("package", new RequestCallBack() {
            @Override
            public void requestSuccess(String callNo, JSONObject result) {
                runOnUiThread(() -> {
                    loading.dismiss();
                    try {
                        JSONArray data = result.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            ItemPackageModel model = new ItemPackageModel();
                            model.setSelect(false);
                            model.setId(object.getString("id_"));
                            model.setTitle(object.getString("title"));
                            model.setCost(object.getString("cost"));
                            model.setOriginalCost(object.getString("original_cost"));
                            model.setSummary(object.getString("summary"));
                            model.setActivity(object.getString("is_activity").equals("1"));


                            // Positions use the index in the raw array, activity items included,
                            // e.g. with four items indexes 0, 1, 2 and 3 get First, Center, Center
                            // and Right.
                            if (i == 0) {
                                model.setPos(PhotoPosition.First);
                                curModel = model;
                            } else if (i == data.length() - 1) {
                                model.setPos(PhotoPosition.Right);
                            } else {
                                model.setPos(PhotoPosition.Center);
                            }
                            // Activity items never enter the list directly; their values are
                            // copied into hotModel, and discount and coupon are read only for
                            // them.
                            if (!object.getString("is_activity").equals("1")) {
                                packageList.add(model);
                            } else {
                                hotModel.setSelect(true);
                                hotModel.setId(object.getString("id_"));
                                hotModel.setTitle(object.getString("title"));
                                hotModel.setCost(object.getString("cost"));
                                hotModel.setOriginalCost(object.getString("original_cost"));
                                hotModel.setSummary(object.getString("summary"));
                                hotModel.setDiscount(object.getString("discount"));
                                hotModel.setCoupon(object.getString("coupon"));
                                hotModel.setActivity(true);
                            }

                        }

                        // Marks the first kept package as selected in the list.
                        if (packageList.size() > 0) {
                            packageList.get(0).setSelect(true);
                        }


                        packageAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void requestFailed(String callNo, String message, int code) {
                runOnUiThread(() -> {
                    loading.dismiss();
                    ToastUtil.toastShortMessage("套餐获取失败");
                });
            }
        }).request();
    }

    /**
     * 创建订单
     */

    final void createOrder() {
        if (curModel == null) {
            ToastUtil.toastShortMessage("请选择套餐");
            return;
        }
        // Renames the shared Loading dialog, which the package load also used.
        loading.setTitle("正在创建订单");
        loading.show();
        MParam[] params = new MParam[]{new MParam("token", SharePreferenceUtils.getString("key.token")),
                new MParam("pay_type_id", curPayType), new MParam("package_id", curModel.getId()),
                new MParam("source", "15")};
        new MHttp("order_create", new RequestCallBack() {
            @Override
            public void requestSuccess(String callNo, JSONObject result) {
                runOnUiThread(() -> {
                    loading.dismiss();

                    try {
                        JSONObject data = result.getJSONObject("data");
                        orderNo = data.getString("order_no");
                        String payParam = data.getString("param");
                        // Any pay type other than "1" or "2" does nothing once the order exists.
                        if (curPayType.equals("1")) {
                            WXPay.getInstance(MemberActivity.this).pay(payParam, orderNo, new WXPay.PayCallback() {
                                @Override
                                public void onSuccess(String orderNo) {
                                    createOrder();
                                }

                                @Override
                                public void onError(String error) {
                                    runOnUiThread(() -> {
                                        loading.dismiss();
                                        ToastUtil.toastShortMessage("支付失败");
                                    });

                                }
                            });

                        } else if (curPayType.equals("2")) {
                            aliPay(payParam);
                        }
                    } catch (JSONException e) {

                    }
                });
            }

            @Override
            public void requestFailed(String callNo, String message, int code) {
                runOnUiThread(() -> {
                    loading.dismiss();
                    ToastUtil.toastShortMessage("订单创建失败");
                });

            }
        }, params).request();
    }

    /**
     * 验证订单
     */

    private void checkOrder() {
        loading.setTitle("正在验证订单");
        // Sends the order number stored by the last createOrder together with the saved token.
        MParam[] params = new MParam[]{new MParam("token", SharePreferenceUtils.getString("key.token")),
                new MParam("order_no", orderNo)};
        new MHttp("order_check", new RequestCallBack() {
            @Override
            public void requestSuccess(String callNo, JSONObject result) {
                runOnUiThread(() -> {
                    loading.dismiss();
                    // A successful check fetches fresh user data, which refreshInfo saves.
                    refreshInfo();
                });
            }

            @Override
            public void requestFailed(String callNo, String message, int code) {
                runOnUiThread(() -> {
                    loading.dismiss();
                    ToastUtil.toastShortMessage("订单验证失败");
                });

            }
        }, params).request();
    }

    /**
     * 支付宝支付业务
     */
    final void aliPay(String url) {
        // payV2 runs on a new thread, and its result map comes back to payHandler as a Message, so
        // the handling happens on the handler's thread.
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(MemberActivity.this);
            Map<String, String> result = alipay.payV2(url, true);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            Log.e("Member", "ali pay result:" + result);
            payHandler.sendMessage(msg);
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // PayResult wraps the map from payV2; only a status of "9000" goes on to checkOrder,
            // and any other status shows a failure toast.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            Log.e("TAG", msg.obj + "");
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (resultStatus.equals("9000")) {
                checkOrder();
            } else {
                runOnUiThread(() -> {
                    loading.dismiss();
                    ToastUtil.toastShortMessage("支付失败");
                });
            }
        }
    };

    /**
     * 刷新用户信息
     */
    private void refreshInfo() {
        // Stores the returned data only; neither callback touches the UI, and a failure is
        // dropped.
        MParam param = new MParam("token", SharePreferenceUtils.getString("key.token"));
        new MHttp("user_info", new RequestCallBack() {
            @Override
            public void requestSuccess(String callNo, JSONObject result) {
                try {
                    JSONObject data = result.getJSONObject("data");
                    Util.saveInfo(data);
                } catch (JSONException e) {

                }

            }

            @Override
            public void requestFailed(String callNo, String message, int code) {

            }
        }, param).request();
    }

    /**
     * Left empty, so the system back action is ignored and the back icon, through
     * showRetainDialog, is the only way out.
     */
    @Override
    public void onBackPressed() {

    }
}
