/*
 * Shows a list of business-card info entries, with a footer that lets the user add one more entry,
 * either directly or after paying in kcoin or diamonds. loadData fetches the entries and the
 * per-entry costs on an io thread. Back on the main thread it replaces infoList, fills in the
 * footer prices and appends placeholder rows for paid slots that are not used yet. The footer
 * click, the payment dialog and purchase() form the buying path: a successful purchase updates the
 * host's card counts and balances, then a message dialog adds a placeholder row and opens the
 * editor. Most shared state lives on the host BusinessCardSetting activity, and CardDataAdapter
 * reads infoList directly.
 */
package com.zenvivik.android.businesscard;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PaymentDialog;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCardDataListFragment extends Fragment implements View.OnClickListener {
    private BusinessCardSetting activity;
    private TextView kcoinText, diamondText;
    private LinearLayout footerLayout;
    private View footerView;
    private MessageDialog messageDialog;
    public PaymentDialog paymentDialog;
    private Map<String, Object> dialogParams;
    private CardDataAdapter adapter;
    /**
     * Holds the handle of whichever request was started last (load, balance refresh or purchase),
     * so that onDestroy can unsubscribe it.
     */
    private Subscription subscription;
    private ListView listView;
    /**
     * Shared between the worker thread in loadData and its main-thread callback: the worker
     * records the response status here and onNext reads the same status back.
     */
    private Mresult result = new Mresult();
    /**
     * Backing list for CardDataAdapter. Real entries are maps parsed from the "infolist" array,
     * and placeholders are maps whose only key is "unused".
     */
    private List<Map<String, Object>> infoList = new ArrayList<>();
    private ImageView backButton;
    /**
     * Both costs stay 0 until loadData gets a successful response, so the footer and the payment
     * checks work with zero costs before then.
     */
    private double costKcoin = 0, costDiamond = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_card_data_list, container, false);
        // The cast assumes the host is always BusinessCardSetting, because every later step reads
        // its fields (myCardInfo, accountCost, sharePrefs) and calls its methods.
        activity = (BusinessCardSetting) getActivity();
        activity.valueX = "BusinessCardDataListFragment";

        backButton = (ImageView) view.findViewById(R.id.iv_back);
        listView = (ListView) view.findViewById(R.id.lv_list);
        // initFooter adds the footer to listView, so it must run after listView is found and
        // before setAdapter. Older Android versions only accept footers added before the adapter
        // is set.
        initFooter();
        adapter = new CardDataAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Starts the asynchronous load. The list stays empty, with only the footer and zero
        // prices, until the response arrives.
        loadData();
        return view;
    }


    public void loadData() {
        subscription = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return loadInfo();
            }

            public JSONObject loadInfo() throws JSONException {
                ApiClient client = new ApiClient(activity);
                // The request runs inside fromCallable on the io scheduler. Any JSONException
                // thrown here reaches the onError callback below, which is empty.
                JSONObject json = client.getMyInfoList("0");
                result.setError(json);
                // Fields are assigned only on a successful response. The UI callback checks the
                // same result object, so a failed response leaves the list and costs untouched. A
                // missing "data" or "costlist" throws from here.
                if (result.isRight()) {
                    costKcoin = json.getJSONObject("data").getJSONObject("costlist").getDouble("cost_kcoin");
                    costDiamond = json.getJSONObject("data").getJSONObject("costlist").getDouble("cost_diamond");
                }
                return json;
            }

        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onNext(JSONObject json) {
                try {
                    if (result.isRight()) {
                        // The adapter's list changes here on the main thread, right before the list is told.
                        infoList = JsonUtils.jsonArrayToList(activity, json.getJSONObject("data").getJSONArray("infolist"));
                        adapter.notifyDataSetChanged();
                        kcoinText.setText(String.valueOf(costKcoin));
                        diamondText.setText(String.valueOf(costDiamond));
                        // Paid slots minus used slots become empty rows. For example, infonum 3
                        // and useinfonum 1 append 2 placeholders, while 0 or less appends nothing.
                        addPlaceholders(activity.myCardInfo.getInfonum() - activity.myCardInfo.getUseinfonum());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onCompleted() {
            }
        });
    }


    private void initFooter() {
        // Inflated with no parent because ListView.addFooterView attaches it. The footer holds the
        // clickable add area and the two price labels.
        footerView = LayoutInflater.from(activity).inflate(R.layout.fragment_business_card_data_foot, null);
        footerLayout = (LinearLayout) footerView.findViewById(R.id.text);
        kcoinText = (TextView) footerView.findViewById(R.id.kcoin);
        diamondText = (TextView) footerView.findViewById(R.id.diamond);
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the loaded costs into the shared accountCost before either branch, so
                // other screens opened from here see the current prices.
                activity.accountCost.setCostdiamond(costDiamond);
                activity.accountCost.setCostkcoin(costKcoin);
                if (activity.myCardInfo.getVipstatus().equals("1")) {
                    //Vip 需要判断上限
                    if (activity.myCardInfo.getAllowinfonum() <= infoList.size()) {
                        CustomDialogToast.makeTwoLineToast(activity, "无法添加", "微名片资料数已达上限", 0, 0).show();
                    } else {
                        openCardEditor();
                    }
                } else {
                    //plain
                    if (dialogParams == null && paymentDialog == null) {
                        dialogParams = new HashMap<>();
                        dialogParams.put("top", "购买1套微名片资料");
                        dialogParams.put("costkcoin", costKcoin);
                        dialogParams.put("costdiamond", costDiamond);
                        dialogParams.put("kcoin", activity.accountCost.getKcoin());
                        dialogParams.put("diamond", activity.accountCost.getDiamond());
                        paymentDialog = new PaymentDialog(activity, dialogParams, new PaymentDialog.PaymentListener() {
                            // One Bundle is kept for the listener's lifetime; each recharge click
                            // writes the same "type" key again before navigating.
                            Bundle bundle = new Bundle();

                            @Override
                            public void onPaymentClick(View v) {
                                switch (v.getId()) {
                                    case R.id.left:
                                        // The kcoin button buys with type "1". A balance exactly
                                        // equal to the cost is enough, because the test is <=.
                                        if (costKcoin <= activity.accountCost.getKcoin()) {
                                            purchase("1");
                                            paymentDialog.dismiss();
                                        }else{
                                            paymentDialog.showError("余额不足，立即充值 >>");
                                        }
                                        break;
                                    case R.id.recharge:
                                    case R.id.error:
                                        // needRefresh is set on the host before leaving, so the
                                        // host can reload balances when the user comes back from
                                        // the recharge screen.
                                        activity.needRefresh = true;
                                        bundle.putString("type", "recharge");
                                        ActivityNavigator.openMyMineMore(activity, bundle);
                                        break;
                                    case R.id.right:
                                        // The diamond button buys with type "2". If the locally
                                        // known diamond balance is too low, the balance is fetched
                                        // again from the server instead of failing at once.
                                        if (costDiamond <= activity.accountCost.getDiamond()) {
                                            purchase("2");
                                            paymentDialog.dismiss();
                                        } else {
                                            refreshBalance();
                                        }
                                        break;
                                }
                            }

                            private void refreshBalance() {
                                // subscription always holds the most recently started request.
                                // Earlier ones are no longer referenced and are not released in
                                // onDestroy().
                                subscription = Observable.fromCallable(new Callable<JSONObject>() {
                                    @Override
                                    public JSONObject call() {
                                        return fetchAccountInfo();
                                    }

                                    public JSONObject fetchAccountInfo() {
                                        ApiClient client = new ApiClient(activity);
                                        return client.getAccountInfo();
                                    }

                                }).subscribeOn(Schedulers.io())
                                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<JSONObject>() {
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                paymentDialog.showError("网络不给力");
                                            }

                                            @Override
                                            public void onNext(JSONObject json) {
                                                try {
                                                    // Only errno 0 counts as success. Any other value, a
                                                    // missing field or a non-numeric diamond string
                                                    // (Double.valueOf throws) ends in the same
                                                    // network-error message in the dialog.
                                                    if (json.getInt("errno") == 0) {
                                                        JSONObject data = json.getJSONObject("data");
                                                        // The server value replaces the cached diamond
                                                        // entry, so a second attempt compares against the
                                                        // refreshed balance.
                                                        dialogParams.put("diamond", data.getString("diamond"));
                                                        if (costDiamond <= Double.valueOf(dialogParams.get("diamond").toString())) {
                                                            purchase("2");
                                                            // The "kcoin" value written here is the one stored
                                                            // in dialogParams when the dialog was built. Only
                                                            // the diamond value comes from the fresh response.
                                                            activity.sharePrefs.edit()
                                                                    .putString("kcoin", dialogParams.get("kcoin").toString())
                                                                    .putString("diamond", dialogParams.get("diamond").toString())
                                                                    .putBoolean("need_update_k_d", true)
                                                                    .apply();
                                                            activity.accountCost.setKcoin(Double.parseDouble(dialogParams.get("kcoin").toString()));
                                                            activity.accountCost.setDiamond(Double.parseDouble(dialogParams.get("diamond").toString()));
                                                        } else {
                                                            paymentDialog.showError("余额不足，立即充值 >>");
                                                        }
                                                    } else {
                                                        paymentDialog.showError("网络不给力");
                                                    }
                                                } catch (Exception e) {
                                                    paymentDialog.showError("网络不给力");
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }

                        });
                    }
                    paymentDialog.show();
                }
            }
        });
        listView.addFooterView(footerView);
    }

    /**
     * 购买微名片接口
     */
    private void purchase(final String type) {
        subscription = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return buyCard();
            }

            public JSONObject buyCard() {
                return new ApiClient(activity).buyCardInfo(type);
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        try {
                            if (json.getInt("errno") == 0) {
                                // The server's totals replace the local counts, so slot numbers
                                // come from the response rather than from a local increment.
                                activity.myCardInfo.setInfonum(json.getJSONObject("data").getInt("infototalnum"));
                                activity.myCardInfo.setUseinfonum(json.getJSONObject("data").getInt("useinfonum"));
                                activity.saveKcoinDiamond(Double.valueOf(json.getJSONObject("data").getDouble("kcoin")), Double.valueOf(json.getJSONObject("data").getDouble("diamond")));
                                // Builds the right-hand title from the cost used. With type "1"
                                // and costKcoin 10.0, the text reads "使用：10.0K币".
                                showMessageDialog("购买成功", ("使用：" + (type.equals("1") ? costKcoin : costDiamond) + (type.equals("1") ? "K币" : "钻石")), "", "确定");
                            } else {
                                // A non-zero errno shows the server's errstr, while missing data
                                // fields fall through to the catch and show the host's default
                                // network error.
                                activity.showToast(json.getString("errstr"));
                            }
                        } catch (Exception e) {
                            activity.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * 显示提示信息
     */
    private void showMessageDialog(String leftTitle, String rightTitle, String confirmMessage, String cancelMessage) {
        // Confirming the success dialog appends one placeholder for the slot just bought, then
        // opens the editor. The placeholder is added to the current list and is not reloaded from
        // the server.
        messageDialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
            @Override
            public void onButtonClick(View v) {
                addPlaceholders(1);
                openCardEditor();
                messageDialog.dismiss();
            }
        }, leftTitle, rightTitle, confirmMessage, cancelMessage, 1);
        // Every call in this class passes "确定", so the purchase-success dialog can't be closed by
        // tapping outside it.
        if (cancelMessage.equals("确定")) {
            messageDialog.setCanceledOnTouchOutside(false);
        }
        messageDialog.show();
    }

    /**
     * 打开微名片编辑器（微名片或模板）
     */
    private void openCardEditor() {
        // More than one card template means the template chooser opens first; otherwise the info
        // editor opens directly. Both paths set the host's loading flag to true.
        if (activity.myCardInfo.getCardtempnum() > 1) {
            activity.loading = true;
            activity.addFragment(R.id.fl_bc_template);
        } else {
            activity.loading = true;
            activity.addFragment(R.id.fl_bc_info);
        }
    }

    /**
     * 添加微名片占位符
     */
    private void addPlaceholders(int placeholders) {
        // A zero or negative count is ignored and no refresh is triggered. This lets loadData pass
        // infonum minus useinfonum without checking it first.
        if (placeholders > 0) {
            for (int i = 0; i < placeholders; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("unused", "");
                infoList.add(map);
            }
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // backButton is assigned when the view is inflated in onCreateView(...), so this must run after that.
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Delegates the back button to the host, which pops this fragment with argument 0.
                activity.popFragment(0);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only the request held in the field is unsubscribed. A callback that is still pending
            // can still run after this fragment has been destroyed.
            if (subscription != null) {
                subscription.unsubscribe();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both dialogs are passed to the host even when they were never created, in which case the
        // argument is null.
        activity.dismissDialog(messageDialog);
        activity.dismissDialog((Dialog) paymentDialog);
    }

    class CardDataAdapter extends BaseAdapter {
        private int itemHeight;

        CardDataAdapter() {
            // The row height is 38.8% of the screen width minus 30dp of margin. If dpToPx returns
            // 90 on a 1080-pixel-wide screen, the height is (1080-90)*0.388 = 384 after
            // truncation.
            itemHeight = (int) ((activity.getScreenWidth() - ActivityNavigator.dpToPx(activity, 30.0F)) * 0.388);
        }

        @Override
        public int getCount() {
            return infoList.size();
        }

        @Override
        public Object getItem(int position) {
            return infoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Map<String, Object> info = infoList.get(position);
            ViewHolder viewHolder;

            // Standard holder pattern: views are looked up once per inflated row and cached in the
            // tag, then reused for later positions.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_business_card_data_item, null);
                viewHolder.username = (TextView) convertView.findViewById(R.id.tv_username);
                viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.tv_status);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.qrcodeImage = (ImageView) convertView.findViewById(R.id.iv_img);
                viewHolder.shadowImage = (ImageView) convertView.findViewById(R.id.shadow);
                viewHolder.mainLayout = (LinearLayout) convertView.findViewById(R.id.main);
                viewHolder.unusedLayout = (LinearLayout) convertView.findViewById(R.id.unused);
                viewHolder.usedLayout = (LinearLayout) convertView.findViewById(R.id.used);
                viewHolder.changeText = (TextView) convertView.findViewById(R.id.tv_change);
                viewHolder.firstMarker = convertView.findViewById(R.id.first);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Visibility is set in both branches because a recycled row that was first may be
            // reused for another position.
            if (position == 0) {
                viewHolder.firstMarker.setVisibility(View.VISIBLE);
            } else {
                viewHolder.firstMarker.setVisibility(View.GONE);
            }


            // Heights are applied on every bind. The main layout is 4dp shorter than the shadow,
            // so with the earlier example it is 384 minus the pixel value of 4dp.
            viewHolder.shadowImage.getLayoutParams().height = itemHeight;
            viewHolder.mainLayout.getLayoutParams().height = (itemHeight - ActivityNavigator.dpToPx(activity, 4.0F));

            // Placeholders only switch layouts and the button text. Real entries must carry
            // "showname", "description", "qrcode" and "status", because a missing key makes
            // toString throw.
            if (info.containsKey("unused")) {
                viewHolder.usedLayout.setVisibility(View.GONE);
                viewHolder.unusedLayout.setVisibility(View.VISIBLE);
                viewHolder.changeText.setText("完善资料");
            } else {
                viewHolder.usedLayout.setVisibility(View.VISIBLE);
                viewHolder.unusedLayout.setVisibility(View.GONE);
                viewHolder.changeText.setText("修改资料");
                viewHolder.username.setText(info.get("showname").toString());
                viewHolder.contentText.setText(info.get("description").toString());
                ImageLoader2.loadImage(info.get("qrcode").toString(), viewHolder.qrcodeImage, activity);
                //状态
                if (info.get("status").toString().equals("1")) {
                    viewHolder.statusImage.setVisibility(View.GONE);
                } else {
                    viewHolder.statusImage.setVisibility(View.VISIBLE);
                    if (!info.get("status").toString().equals("0") && !info.get("status").toString().equals("4")) {
                        ImageLoader2.loadImage(R.drawable.card_info_not_pass, viewHolder.statusImage, activity);
                    } else {
                        ImageLoader2.loadImage(R.drawable.card_info_under_review, viewHolder.statusImage, activity);
                    }
                }
            }

            // A fresh listener is set on every bind so that a recycled view acts on the entry now
            // shown, not the one it was created for.
            viewHolder.shadowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a placeholder opens the info editor with loading on and without
                    // setting infoId. Tapping a real entry sets infoId so the editor opens that
                    // entry.
                    if (info.containsKey("unused")) {
                        activity.loading = true;
                        activity.addFragment(R.id.fl_bc_info);
                    } else {
                        activity.loading = false;
                        // Entries under review (status "0" or "4") cannot be edited; loading is
                        // already false at this point.
                        if (info.get("status").toString().equals("0") || info.get("status").toString().equals("4")) {
                            activity.showToast("审核中无法修改");
                        } else {
                            activity.infoId = info.get("infoid").toString();
                            activity.addFragment(R.id.fl_bc_info);
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches the child views of one row, so that getView only binds data to views that already
         * exist.
         */
        private class ViewHolder {
            TextView username;
            ImageView statusImage;
            TextView contentText;
            ImageView qrcodeImage;
            ImageView shadowImage;
            LinearLayout mainLayout, unusedLayout, usedLayout;
            TextView changeText;
            View firstMarker;
        }
    }

}
