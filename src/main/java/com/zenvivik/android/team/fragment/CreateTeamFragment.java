/*
 * Drives one form that creates a team, edits an existing team's info, or edits a pending status
 * record. onCreateView chooses the mode from the host activity's requestParams map, which the
 * fragment both reads and writes back. Text watchers track whether the name and description are
 * filled and set contentChanged, and tags live in one list whose last entry is the add button.
 * Tapping the location row may take a network or GPS fix and reverse-geocode it, then parse
 * province.json off the main thread into three parallel lists for a three-level area picker.
 * submitTeam sends the form through ApiClient on an io thread, and the area load, the geocoding
 * and the submit each store their request in the shared loadSubscription.
 */
package com.zenvivik.android.team.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.ProvinceBean;
import com.zenvivik.android.dialog.AddTagDialog;
import com.zenvivik.android.util.AssetUtils;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.pickerview.AreaPickerView;
import com.zhy.view.flowlayout.TagFlowLayout;

import rx.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建团队
 */
public class CreateTeamFragment extends android.support.v4.app.Fragment implements LocationListener, View.OnClickListener, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    /**
     * Host activity cast to TeamBase. Its requestParams map supplies the mode and the initial
     * values, and it receives the new values after a successful edit.
     */
    private TeamBase activity;
    // 基础控件
    private TagFlowLayout tagLayout;
    private ImageView backButton;
    // 输入框
    private EditText nameEdit, descriptionEdit;
    /**
     * Shows the description length as half its GBK byte count out of 50. It turns red above 100
     * bytes.
     */
    private TextView limitText;
    /**
     * The location row opens the area picker. The superior row only shows the parent team's name
     * when requestParams holds teampid.
     */
    private RelativeLayout locationLayout, superiorLayout;
    // 加载控件
    private ImageView loadingIcon, submitButton, arrowIcon, arrowLoadingIcon;
    private TextView locationText, superiorText, titleText;
    // 定位
    private LocationManager locationManager;

    // 标签
    private List<String> tags = new ArrayList<>();
    /**
     * Draws the tags list; it must be told of every change to tags through notifyDataChanged.
     */
    private com.zhy.view.flowlayout.TagAdapter<String> tagAdapter;
    /**
     * Created on first use in showTagInput and reused for every later tag input.
     */
    private AddTagDialog tagInputDialog;

    // 状态
    private boolean nameFilled = true, descriptionFilled = false, submitEnabled = false;
    // 是否是更改团队信息
    private boolean editingTeam = false;
    // 是否是修改内容
    private boolean editingStatus = false;
    // 申请权限
    private String canApply = "1";
    // 可见权限
    private String canSee = "1";

    // 请求
    private Subscription loadSubscription;

    // 所在地
    private int provinceIndex = 0, cityIndex = 0, areaIndex = 0;
    /**
     * Parsed provinces. Index 0 gets no inserted placeholder city, and the picker treats province
     * 0 as clearing the selection.
     */
    private ArrayList<ProvinceBean> provinceList = new ArrayList<>();

    /**
     * cityList.get(i) holds the city names of province i, and areaList.get(i).get(j) holds the
     * area names of its city j. Both follow the order of provinceList, so picker indices map
     * straight back to the beans.
     */
    private ArrayList<ArrayList<String>> cityList = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> areaList = new ArrayList<>();
    /**
     * Ids stay empty until set, and the inserted placeholder entries carry id "0". locality and
     * adminArea come from reverse geocoding and decide where the picker starts when creating.
     */
    private String provinceId = "", cityId = "", areaId = "", areaStr = "", locality = "", adminArea = "";
    // 邀请码
    private String inviteCode = "";
    // 是否仍需定位
    private boolean locating = true;
    // 是否改变内容
    private boolean contentChanged = false;
    /**
     * purviewAddIcon and purviewSeeIcon show canApply and canSee. superiorArrow is hidden when the
     * parent team is fixed.
     */
    private ImageView purviewAddIcon, purviewSeeIcon, superiorArrow;

    /**
     * Binds the views, picks the mode from requestParams and fills the form. A title_text of
     * "修改团队信息" selects team-info editing. Otherwise a teamstatus of "2" selects editing a pending
     * status, whose fields come from the statusinfo JSON. Anything else is creation with the given
     * invite code.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_team, container, false);
        activity = (TeamBase) getActivity();
        // 基础
        tagLayout = (TagFlowLayout) view.findViewById(R.id.fl_flowlayout);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        // 输入框
        nameEdit = (EditText) view.findViewById(R.id.et_create_name);
        descriptionEdit = (EditText) view.findViewById(R.id.et_create_description);
        limitText = (TextView) view.findViewById(R.id.tv_create_limit);
        // 申请权限和可见权限
        purviewAddIcon = (ImageView) view.findViewById(R.id.iv_create_purview_add);
        purviewSeeIcon = (ImageView) view.findViewById(R.id.iv_create_purview_see);

        // 加载控件
        submitButton = (ImageView) view.findViewById(R.id.iv_yes);
        loadingIcon = (ImageView) view.findViewById(R.id.iv_loading);
        arrowLoadingIcon = (ImageView) view.findViewById(R.id.arrow_loading);
        arrowIcon = (ImageView) view.findViewById(R.id.arrow);
        superiorArrow = (ImageView) view.findViewById(R.id.superior_arrow);
        locationLayout = (RelativeLayout) view.findViewById(R.id.rl_select_location);
        superiorLayout = (RelativeLayout) view.findViewById(R.id.rl_add_superior);
        locationText = (TextView) view.findViewById(R.id.tv_select_location);
        superiorText = (TextView) view.findViewById(R.id.tv_add_superior);
        titleText = (TextView) view.findViewById(R.id.tv_title_text);
        // 填充数据
        nameEdit.setText(activity.requestParams.get("teamname"));
        bindTextWatchers();
        if (activity.requestParams.containsKey("title_text") && activity.requestParams.get("title_text").equals("修改团队信息")) {
            editingTeam = true;
            titleText.setText("修改团队信息");
            // fillTeamInfo runs after bindTextWatchers, so its setText calls pass through the
            // watchers and update the counter and the submit state. It also runs before initTags,
            // so saved tags end up in front of the add entry.
            fillTeamInfo(activity.requestParams.get("taglist"), activity.requestParams.get("teamname"), activity.requestParams.get("description"), activity.requestParams.get("areastr"), activity.requestParams.get("canapply"), activity.requestParams.get("cansee"), activity.requestParams.get("areaid"), activity.requestParams.get("cityid"), activity.requestParams.get("provinceid"));
        } else if (activity.requestParams.get("teamstatus").equals("2")) {
            try {
                // editingStatus is set before parsing. On malformed JSON the fragment stays in
                // status mode, keeping whatever fields were filled before the exception.
                editingStatus = true;
                JSONObject object = new JSONObject(activity.requestParams.get("statusinfo"));
                // Status records name the apply permission canadd, where team info uses canapply.
                fillTeamInfo(object.getString("taglist"), object.getString("name"), object.getString("description"), object.getString("areastr"), object.getString("canadd"), object.getString("cansee"), object.getString("areaid"), object.getString("cityid"), object.getString("provinceid"));
                // statusid is kept in requestParams for updateTeamStatus.
                activity.requestParams.put("statusid", object.getString("statusid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Only creation reads an invite code; in both edit modes inviteCode keeps its empty
            // default.
            inviteCode = activity.requestParams.get("invitecode");
        }
        // With a known parent team the row only displays its name. Otherwise the row gets a click
        // listener whose body is empty.
        if (activity.requestParams.containsKey("teampid")) {
            superiorArrow.setVisibility(View.GONE);
            superiorText.setText(activity.requestParams.get("teampname"));
            superiorText.setSingleLine();
            superiorText.setTextColor(ContextCompat.getColor(activity, R.color.replygary));
            ((RelativeLayout.LayoutParams) superiorText.getLayoutParams()).setMargins(0, 0, ActivityNavigator.dpToPx(activity, 15.0F), 0);
            superiorText.requestLayout();
        } else {
            superiorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // 默认标签
        initTags();
        // While the description can scroll, the parent is asked not to intercept touches, so a
        // drag scrolls the text instead of the page. The request is lifted on ACTION_UP. Returning
        // false keeps the normal EditText handling.
        descriptionEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_create_description && canScrollText(descriptionEdit)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // Resize mode makes the window shrink above the soft keyboard instead of being covered by
        // it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Filling the fields above fires the watchers, which set contentChanged. Resetting it here
        // means only later user edits count, and status mode needs such an edit before submitTeam
        // will send.
        contentChanged = false;
        return view;
    }

    // 填充已经保存内容
    private void fillTeamInfo(String taglist, String name, String description, String areastr, String canapply, String cansee, String areaid, String cityid, String provinceid) {
        // Copies the saved values into the form and the fields. taglist is a JSON string array
        // appended to tags. Only the value "0" changes canApply or canSee, which otherwise keep
        // "1". An empty taglist or areastr leaves tags or the location row untouched.
        if (!taglist.equals("")) {
            List<String> taglistTest = GsonUtils.fromJsonList(taglist, String.class);
            tags.addAll(taglistTest);
        }
        nameEdit.setText(name);
        descriptionEdit.setText(description);
        if (!areastr.equals("")) {
            locationText.setText(areastr);
            areaStr = areastr;
            locationText.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
        }
        if (canapply.equals("0")) {
            ImageLoader2.loadImage(R.drawable.preview_xuanhui, purviewAddIcon, activity);
            canApply = "0";
        }
        if (cansee.equals("0")) {
            ImageLoader2.loadImage(R.drawable.preview_xuanhui, purviewSeeIcon, activity);
            canSee = "0";
        }
        areaId = areaid;
        cityId = cityid;
        provinceId = provinceid;
    }

    /**
     * scrollRange is the text layout's height minus the view's inner height. Example: a 300 px
     * layout in a 200 px view with 10 px top and bottom padding gives 120, so at scrollY 0 the
     * test 0 < 119 returns true. Text shorter than the view gives a negative range, which returns
     * false at scrollY 0.
     */
    private boolean canScrollText(EditText et) {
        int scrollY = et.getScrollY();
        int scrollRange = et.getLayout().getHeight() - (et.getHeight() - et.getCompoundPaddingTop() - et.getCompoundPaddingBottom());
        return (0 != scrollRange) && (scrollY > 0 || scrollY < scrollRange - 1);
    }

    /**
     * Sends the back, permission, submit and location clicks to onClick. The superior row was
     * wired in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(this);
        // 选择申请权限和可见权限
        purviewAddIcon.setOnClickListener(this);
        purviewSeeIcon.setOnClickListener(this);

        submitButton.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The two permission toggles flip their value between "1" and "0" and swap the icon to
        // match.
        switch (view.getId()) {
            case R.id.iv_back:
                activity.popFragment();
                break;
            // 点击申请权限
            case R.id.iv_create_purview_add:
                if (canApply.equals("1")) {
                    ImageLoader2.loadImage(R.drawable.preview_xuanhui, purviewAddIcon, activity);
                    canApply = "0";
                } else {
                    ImageLoader2.loadImage(R.drawable.preview_xuanlan, purviewAddIcon, activity);
                    canApply = "1";
                }
                break;
            // 点击可见权限
            case R.id.iv_create_purview_see:
                if (canSee.equals("1")) {
                    ImageLoader2.loadImage(R.drawable.preview_xuanhui, purviewSeeIcon, activity);
                    canSee = "0";
                } else {
                    ImageLoader2.loadImage(R.drawable.preview_xuanlan, purviewSeeIcon, activity);
                    canSee = "1";
                }
                break;
            case R.id.iv_yes:
                submitTeam();
                break;
            case R.id.rl_select_location:
                // The row stays unclickable until showAreaPicker or a failed area load turns it
                // back on, so repeated taps start nothing new meanwhile.
                locationLayout.setClickable(false);
                activity.toggleSoftInput(false, descriptionEdit);
                // locating stays true only until the first area load. After that, every tap goes
                // straight to loadAreaData, which reuses the parsed lists.
                if (locating) {
                    // 系统版本23及以上使用动态权限校验
                    if (!editingTeam && !editingStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 是否已添加权限校验
                        if (hasLocationPermission()) {
                            // 定位
                            activity.showLoading("定位中");
                            requestLocation();
                            // If nothing has been handled within 5 s, the picker opens without a
                            // location. The activity and locating checks make this do nothing
                            // after a fix, an earlier picker load or onDestroy.
                            locationText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null && locating) {
                                        locating = false;
                                        activity.hideLoading();
                                        loadAreaData(true);
                                    }
                                }
                            }, 5000);
                        } else {
                            String cont = "允许云卡片定位你的地点";
                            // Uses request code 1. The answer arrives through
                            // onRequestPermissionsResult as onPermissionsGranted or
                            // onPermissionsDenied.
                            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, cont, 1, Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                    } else if (!editingTeam && !editingStatus && hasLocationPermission()) {
                        // 定位
                        activity.showLoading("定位中");
                        requestLocation();
                        locationText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && locating) {
                                    locating = false;
                                    activity.hideLoading();
                                    loadAreaData(true);
                                }
                            }
                        }, 5000);
                    } else {
                        // Reached in edit modes, and below API 23 when the permission check fails.
                        loadAreaData(true);
                    }
                } else {
                    loadAreaData(true);
                }
                break;
        }
    }

    /**
     * Every caller shows the loading dialog and schedules the 5 s fallback first. With neither a
     * network nor a GPS provider, this opens the system location settings and leaves the picker to
     * that fallback. Without fine or coarse permission, it opens the picker at once.
     */
    private void requestLocation() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // 判断定位是否可用，不可用跳转到定位设置
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null && locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.hideLoading();
            loadAreaData(true);
        } else {
            // A cached fix from the network provider, or from GPS when there is no network
            // provider, is used at once. Otherwise updates are requested with no minimum interval
            // and a 10 m minimum distance.
            String provider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                handleLocation(location);
            } else {
                // With no cached fix, this fragment registers as the listener, and
                // onLocationChanged forwards the first fix while locating is true.
                locationManager.requestLocationUpdates(provider, 0L, 10.0F, this);
            }
        }
    }

    /**
     * Clearing locating first makes the pending timeout and any late onLocationChanged do nothing.
     * needShow swaps the row's arrow for a spinner while the asset is parsed.
     */
    private void loadAreaData(boolean needShow) {
        locating = false;
        // All three lists being filled means an earlier parse finished. The picker then opens at
        // once, starting from the indices the last parse or selection left.
        if (provinceList.size() > 0 && cityList.size() > 0 && areaList.size() > 0) {
            showAreaPicker();
        } else {
            if (needShow) {
                arrowIcon.setVisibility(View.INVISIBLE);
                activity.showRotatingView(arrowLoadingIcon);
            }
            // The parse runs on an io thread and delivers its result on the main thread. The
            // observer then reads provinceList, cityList and areaList through showAreaPicker.
            loadSubscription = rx.Observable.fromCallable(new Callable<ArrayList<ProvinceBean>>() {
                @Override
                public ArrayList<ProvinceBean> call() throws JSONException {
                    // The lists are cleared and refilled on the io thread. provinceList is then
                    // replaced as a whole, while cityList and areaList are filled in place.
                    provinceList.clear();
                    cityList.clear();
                    areaList.clear();
                    String jsonStr = AssetUtils.readAssetText(activity, "province.json");
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    ArrayList<ProvinceBean> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ProvinceBean provinceTest = GsonUtils.fromJson(jsonArray.getString(i), ProvinceBean.class);
                        ArrayList<String> cities = new ArrayList<>();
                        ArrayList<ArrayList<String>> areas = new ArrayList<>();
                        // Each province except index 0 that has cities gets a "请选择" city with id
                        // "0" in front. City index 0 in such a province therefore means no city
                        // chosen.
                        if (provinceTest.getCitylist().size() > 0 && i != 0) {
                            ProvinceBean.CitylistBean oneCity = GsonUtils.fromJson("{\n" +
                                    "        \"id\": \"0\",\n" +
                                    "        \"pid\": \"\",\n" +
                                    "        \"name\": \"请选择\",\n" +
                                    "        \"type\": \"2\",\n" +
                                    "        \"area\": []\n" +
                                    "      }", ProvinceBean.CitylistBean.class);
                            provinceTest.getCitylist().add(0, oneCity);
                        }
                        String city = provinceTest.getName();
                        for (int j = 0; j < provinceTest.getCitylist().size(); j++) {
                            ProvinceBean.CitylistBean areaNode = provinceTest.getCitylist().get(j);
                            cities.add(areaNode.getName());
                            ArrayList<String> city_AreaList = new ArrayList<>();
                            // The check reads the province name held in city. Unless that name
                            // contains one of the five listed names, and the province is not index
                            // 0, each of its cities gets a "请选择" area with id "0" in front.
                            if (!city.contains("北京") && !city.contains("上海") && !city.contains("重庆") && !city.contains("澳门") && !city.contains("天津") && i != 0) {
                                ProvinceBean.CitylistBean.AreaBean oneArea = GsonUtils.fromJson("{\n" +
                                        "            \"id\": \"0\",\n" +
                                        "            \"pid\": \"\",\n" +
                                        "            \"name\": \"请选择\",\n" +
                                        "            \"type\": \"3\"\n" +
                                        "          }", ProvinceBean.CitylistBean.AreaBean.class);
                                areaNode.getArea().add(0, oneArea);
                            }
                            for (int k = 0; k < areaNode.getArea().size(); k++) {
                                ProvinceBean.CitylistBean.AreaBean thirdNode = areaNode.getArea().get(k);
                                city_AreaList.add(thirdNode.getName());
                                // In edit modes the saved ids pick the indices. The loop covers
                                // every province, so a matching id anywhere sets the index, and
                                // the last match wins.
                                if ((editingTeam || editingStatus) && areaId.equals(thirdNode.getId())) {
                                    areaIndex = k;
                                }
                            }
                            areas.add(city_AreaList);
                            if ((editingTeam || editingStatus) && cityId.equals(areaNode.getId())) {
                                cityIndex = j;
                            } else if (!locality.equals("") && locality.contains(areaNode.getName())) {
                                cityIndex = j;
                            }
                        }
                        if ((editingTeam || editingStatus) && provinceId.equals(provinceTest.getId())) {
                            provinceIndex = i;
                        } else if (!adminArea.equals("") && adminArea.equals(provinceTest.getName())) {
                            provinceIndex = i;
                        }
                        // 添加省份
                        list.add(provinceTest);
                        // Appended in step with list, so index i in every list refers to the same
                        // province.
                        cityList.add(cities);
                        areaList.add(areas);
                    }
                    provinceList = list;
                    return list;
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<ArrayList<ProvinceBean>>() {
                @Override
                public void onCompleted() {

                }

                // A failed parse restores the arrow and the row's clickability, and no picker is
                // shown.
                @Override
                public void onError(Throwable e) {
                    activity.hideLoading();
                    arrowIcon.setVisibility(View.VISIBLE);
                    activity.hideRotatingView(arrowLoadingIcon);
                    locationLayout.setClickable(true);
                }

                @Override
                public void onNext(ArrayList<ProvinceBean> list) {
                    try {
                        // showAreaPicker also hides the loading dialog and re-enables the row. Any
                        // exception it throws is only logged.
                        showAreaPicker();
                        arrowIcon.setVisibility(View.VISIBLE);
                        activity.hideRotatingView(arrowLoadingIcon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // 调用地区选择器
    private void showAreaPicker() {
        // Opens the picker on provinceIndex, cityIndex and areaIndex. The chosen entry is written
        // back into the ids, areaStr and the location row.
        activity.hideLoading();
        // With no area string chosen and no located province, the picker opens on index 0, the
        // placeholder, at every level; a located one opens it at the indices loadAreaData found.
        if (areaStr.equals("") && adminArea.equals("")) {
            provinceIndex = 0;
            cityIndex = 0;
            areaIndex = 0;
        }
        AreaPickerView pvCustomTime = new AreaPickerView.AreaPickerBuilder(activity, new AreaPickerView.OnAreaSelectListener() {
            @Override
            public void onAreaSelect(int options1, int option2, int options3, View v) {
                // Province index 0 clears the location and its ids, and the row shows the gray
                // prompt again.
                if (options1 == 0) {
                    locationText.setText("请选择地区");
                    locationText.setTextColor(ContextCompat.getColor(activity, R.color.changgray));
                    areaStr = "";
                    provinceId = "";
                    cityId = "";
                    areaId = "";
                } else {
                    // 省份、城市和区县id,名字
                    locationText.setTextColor(ContextCompat.getColor(activity, R.color.new3black));
                    // An area index of 0 (the placeholder) or -1 stores areaId "0" and a shorter
                    // string. Example: options 3, 2, 0 give areaId "0" and areaStr
                    // "<province>-<city>". Options 3, 0, 0 give only the province name, and cityId
                    // comes from the placeholder city, "0".
                    if (options3 != -1 && options3 != 0) {
                        areaId = provinceList.get(options1).getCitylist().get(option2).getArea().get(options3).getId();
                        areaStr = new StringBuffer(provinceList.get(options1).getName()).append("-").
                                append(provinceList.get(options1).getCitylist().get(option2).getName()).append("-").
                                append(provinceList.get(options1).getCitylist().get(option2).getArea().get(options3).getName()).toString();
                    } else {
                        areaId = "0";
                        if (option2 != 0) {
                            areaStr = new StringBuffer(provinceList.get(options1).getName()).append("-").append(provinceList.get(options1).getCitylist().get(option2).getName()).toString();
                        } else {
                            areaStr = new StringBuffer(provinceList.get(options1).getName()).toString();
                        }
                    }
                    provinceId = provinceList.get(options1).getId();
                    cityId = provinceList.get(options1).getCitylist().get(option2).getId();
                    locationText.setText(areaStr);
                }
                // The chosen indices are kept, so reopening starts on them unless areaStr and
                // adminArea are both empty.
                provinceIndex = options1;
                cityIndex = option2;
                areaIndex = options3;
            }
        })
                .setTitleText("选择地区")
                .setSubmitText("确定").setCancelText("取消")
                .setSubmitCancelSize(15).setTitleSize(15)
                .setTitleColor(ContextCompat.getColor(activity, R.color.new3black))
                .setSubmitColor(ContextCompat.getColor(activity, R.color.newblue))
                .setCancelColor(ContextCompat.getColor(activity, R.color.changgray))
                .setDividerColor(ContextCompat.getColor(activity, R.color.newline))
                .setCenterTextColor(ContextCompat.getColor(activity, R.color.new3black))
                .setOuterTextColor(ContextCompat.getColor(activity, R.color.new3black99))
                .setTitleBgColor(ContextCompat.getColor(activity, R.color.white))
                .setBgColor(ContextCompat.getColor(activity, R.color.white))
                .setCyclic(false, false, false)
                .setContentTextSize(17)
                .setSelectOptions(provinceIndex, cityIndex, areaIndex).build();
        pvCustomTime.setPicker(provinceList, cityList, areaList);
        pvCustomTime.show();
        // Hiding the keyboard and re-enabling the row end the tap that onClick began.
        activity.toggleSoftInput(false, descriptionEdit);
        locationLayout.setClickable(true);
    }

    /**
     * Checks only fine location, whereas requestLocation also accepts coarse permission.
     */
    private boolean hasLocationPermission() {
        return pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Clearing locating disarms any pending 5 s fallback, and removeUpdates stops fixes from
     * arriving after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locating = false;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // loadSubscription holds whichever of the area load or the submit started last. Only that
        // one is passed to unsubscribe() here.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
    }

    /**
     * The checks run in order and stop at the first failure: empty name, empty description, name
     * over 30 GBK bytes, description over 100 bytes, and in status mode no change since loading.
     * GBK takes two bytes per Chinese character, so the 30 and 100 byte limits show as 15 and 50
     * characters.
     */
    private void submitTeam() {
        final String name = nameEdit.getText().toString().trim();
        final String description = descriptionEdit.getText().toString().trim();
        if (name.equals("")) {
            activity.showToast("请添加团队名称");
        } else if (description.equals("")) {
            activity.showToast("请添加团队介绍");
        } else if (ByteLengthUtil.getGbkLength(nameEdit.getText()) > 30) {
            activity.showToast("名称不能超过15个字");
        } else if (ByteLengthUtil.getGbkLength(descriptionEdit.getText()) > 100) {
            activity.showToast("介绍不能超过50个字");
        } else if (editingStatus && !contentChanged) {
            activity.showToast("请修改内容");
        } else {
            // The button stays unclickable until onError or the end of onNext.
            submitButton.setClickable(false);
            activity.showRotatingView(loadingIcon);
            loadSubscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws JSONException {
                    String taglist = "";
                    JSONArray array = new JSONArray();
                    // The last entry of tags is the add placeholder and is skipped. Each real tag
                    // is followed by a comma, so ["a", "b", "添加"] gives taglist "a,b," and array
                    // ["a","b"]. With no real tags, taglist stays empty.
                    for (int i = 0; i < tags.size(); i++) {
                        if (i != tags.size() - 1) {
                            taglist = taglist + tags.get(i) + ",";
                            array.put(tags.get(i));
                        }
                    }
                    JSONObject jsonObject;
                    if (editingTeam) {
                        // On errno 0 the new values are written into requestParams on this io
                        // thread, with teamstatus "4". The taglist is stored as a JSON array, the
                        // form fillTeamInfo parses. onNext may later overwrite teamstatus with
                        // "1".
                        jsonObject = new ApiClient(activity).updateTeamInfo(name, description, taglist, canApply, canSee, provinceId, cityId, areaId, activity.requestParams.get("teamid"));
                        if (jsonObject != null && jsonObject.getInt("errno") == 0) {
                            activity.requestParams.put("teamname", name);
                            activity.requestParams.put("description", description);
                            activity.requestParams.put("provinceid", provinceId);
                            activity.requestParams.put("cityid", cityId);
                            activity.requestParams.put("areaid", areaId);
                            activity.requestParams.put("areastr", areaStr);
                            activity.requestParams.put("taglist", array.toString());
                            activity.requestParams.put("cansee", canSee);
                            activity.requestParams.put("canapply", canApply);
                            activity.requestParams.put("teamstatus", "4");
                        }
                    } else if (editingStatus) {
                        // Status edits are keyed by the statusid stored in onCreateView.
                        jsonObject = new ApiClient(activity).updateTeamStatus(name, description, taglist, canApply, canSee, provinceId, cityId, areaId, activity.requestParams.get("statusid"));
                    } else {
                        // need_update is set once the create call returns, whatever errno it
                        // carries.
                        jsonObject = new ApiClient(activity).buildTeam(name, description, taglist, canApply, canSee, provinceId, cityId, areaId, inviteCode);
                        BaseActivity.appPrefs.edit().putBoolean("need_update", true).apply();
                    }
                    return jsonObject;
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    submitButton.setClickable(true);
                    activity.hideRotatingView(loadingIcon);
                    activity.showDefaultNetworkError();
                }

                @Override
                public void onNext(JSONObject jsonObject) {
                    try {
                        // A null response, or an exception while reading it such as a missing key,
                        // shows the generic network error.
                        if (jsonObject != null) {
                            if (jsonObject.getInt("errno") == 0) {
                                // data is read only in team-edit mode. An edit whose isneedreview
                                // is 0 sets edit_team_info "1" and teamstatus "1", shows the
                                // server message and leaves.
                                if (editingTeam && jsonObject.getJSONObject("data").getInt("isneedreview") == 0) {
                                    activity.requestParams.put("edit_team_info", "1");
                                    activity.requestParams.put("teamstatus", "1");
                                    activity.showShortToast(jsonObject.getString("errstr"));
                                    activity.popFragment();
                                } else {
                                    // 邀请码
                                    if (inviteCode != null && !inviteCode.equals("")) {
                                        if (editingTeam || editingStatus) {
                                            activity.showShortToast(jsonObject.getString("errstr"));
                                        } else {
                                            ActivityNavigator.openSuccess(activity, "创建团队成功", "", "", "如何管理团队");
                                        }
                                    } else {
                                        ActivityNavigator.openSuccess(activity, "团队信息已提交审核", "24小时内进行审核，请您耐心等待。", "", "如何管理团队");
                                    }
                                    activity.popFragment();
                                }
                            } else {
                                // A non-zero errno shows the server's errstr and keeps the user on
                                // the form.
                                activity.showToast(jsonObject.getString("errstr"));
                            }
                        } else {
                            activity.showDefaultNetworkError();
                        }
                    } catch (Exception e) {
                        activity.showDefaultNetworkError();
                        e.printStackTrace();
                    }
                    // Reached on every onNext path, including errors, so the button is clickable
                    // again afterwards.
                    submitButton.setClickable(true);
                    activity.hideRotatingView(loadingIcon);
                }
            });
        }
    }

    /**
     * Bound before fillTeamInfo runs, so saved values also pass through these watchers. Any text
     * change sets contentChanged.
     */
    private void bindTextWatchers() {
        nameEdit.setSingleLine();
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filled flags flip only when the text moves between empty and non-empty.
                // updateSubmitButton then swaps the image only when the combined state changes.
                if (s.length() == 0 && nameFilled) {
                    nameFilled = false;
                } else if (s.length() > 0 && !nameFilled) {
                    nameFilled = true;
                }
                updateSubmitButton();
                if (!contentChanged) {
                    contentChanged = true;
                }
            }
        });
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            // overLimit remembers the colour already applied, so the colour is reset only when the
            // text crosses the 100-byte line.
            private boolean overLimit = false;
            private int limitStage = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is counted in GBK bytes, so a Chinese character counts twice, the same
                // measure submitTeam uses.
                int sLength = ByteLengthUtil.getGbkLength(s);
                if (!overLimit && sLength > 100) {
                    limitText.setTextColor(ContextCompat.getColor(activity, R.color.newred));
                    overLimit = true;
                } else if (overLimit && sLength <= 100) {
                    limitText.setTextColor(ContextCompat.getColor(activity, R.color.changgray));
                    overLimit = false;
                }
                if (limitStage == 0) {
                    limitText.setText(String.valueOf((sLength + 1) / 2) + "/50字");
                }
                // The count shown is half the byte length, rounded up. Five bytes (two Chinese
                // characters and one ASCII letter) show "3/50字", four bytes show "2/50字", and zero
                // shows "0/50字".
                if (sLength % 2 != 0) {
                    limitText.setText(String.valueOf((sLength + 1) / 2) + "/50字");
                } else if (sLength == 0) {
                    limitText.setText("0/50字");
                } else {
                    limitText.setText(String.valueOf(sLength / 2) + "/50字");
                }

                // Same empty/non-empty rule as the name, feeding the shared submit state.
                if (s.length() == 0 && descriptionFilled) {
                    descriptionFilled = false;
                } else if (s.length() > 0 && !descriptionFilled) {
                    descriptionFilled = true;
                }
                updateSubmitButton();
                if (!contentChanged) {
                    contentChanged = true;
                }
            }
        });
    }

    /**
     * Only changes the image. Clicks always reach submitTeam, which repeats its own checks.
     */
    private void updateSubmitButton() {
        if (nameFilled && descriptionFilled && !submitEnabled) {
            submitEnabled = true;
            submitButton.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
        } else if ((!descriptionFilled || !nameFilled) && submitEnabled) {
            submitEnabled = false;
            submitButton.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
        }
    }

    /**
     * Appends "添加" after any saved tags. It stays last, is drawn with the add layout, and every
     * insert goes just before it.
     */
    private void initTags() {
        tags.add("添加");
        tagAdapter = new com.zhy.view.flowlayout.TagAdapter<String>(tags) {
            @Override
            public View getView(com.zhy.view.flowlayout.FlowLayout parent, int position, String s) {
                View view;
                if (position == (tags.size() - 1)) {
                    view = LayoutInflater.from(activity).inflate(R.layout.fragment_create_team_tag_add, tagLayout, false);
                } else {
                    view = LayoutInflater.from(activity).inflate(R.layout.fragment_create_team_tag, tagLayout, false);
                    TextView tag = (TextView) view.findViewById(R.id.text);
                    tag.setText(tags.get(position));
                }
                return view;
            }
        };
        tagLayout.setAdapter(tagAdapter);
        tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, com.zhy.view.flowlayout.FlowLayout parent) {
                // Counting the add entry, a size of 6 means five real tags, the limit. Tapping any
                // other tag removes it at once.
                if (position == tags.size() - 1) {
                    if (tags.size() == 6) {
                        activity.showToast("无法添加，标签数已到上限");
                    } else {
                        showTagInput();
                    }
                } else {
                    // A removal counts as a change for the status-mode check in submitTeam.
                    tags.remove(position);
                    tagAdapter.notifyDataChanged();
                    if (!contentChanged) {
                        contentChanged = true;
                    }
                }
                return true;
            }
        });
    }

    /**
     * On confirm, non-empty text that matches no existing tag is inserted. A duplicate calls the
     * dialog's showError and returns before dismiss, so the dialog stays open. Any other click, or
     * empty text, just closes the dialog.
     */
    private void showTagInput() {
        if (tagInputDialog == null) {
            tagInputDialog = new AddTagDialog(activity, new AddTagDialog.ItemClickListener() {
                @Override
                public void onItemClick(View v) {
                    String content = tagInputDialog.getInputText();
                    if (v.getId() == R.id.right_click && !content.equals("")) {
                        // The comparison covers only real tags and stops before the add entry.
                        if (tags.size() > 1) {
                            for (int i = 0; i < tags.size() - 1; i++) {
                                if (content.equals(tags.get(i))) {
                                    tagInputDialog.showError();
                                    return;
                                }
                            }
                        }
                        // Inserting at size minus one keeps the add entry last.
                        tags.add(tags.size() - 1, content);
                        tagAdapter.notifyDataChanged();
                        if (!contentChanged) {
                            contentChanged = true;
                        }
                    }
                    tagInputDialog.dismiss();
                    activity.toggleSoftInput(false, descriptionEdit);
                }
            });
        }
        tagInputDialog.show();

        // After 30 ms the keyboard is toggled, which shows it if it is hidden, so it appears over
        // the freshly shown dialog.
        tagLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, 30);
    }

    /**
     * Same locating and 5 s fallback as the tap path, but the fallback loads with needShow false,
     * so no arrow spinner appears.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        activity.showLoading("定位中");
        requestLocation();
        locationText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null && locating) {
                    locating = false;
                    activity.hideLoading();
                    loadAreaData(false);
                }
            }
        }, 5000);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A refusal opens the picker without a location.
        loadAreaData(true);
    }

    // 申请权限后回调系统返回
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The forward to EasyPermissions is what calls onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // ----------------------位置管理-----------------------------------------

    // 重写监听方法onLocationChanged()获取最新位置信息
    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after a handled fix, the timeout or a picker load are ignored.
        if (locating) {
            handleLocation(location);
        }
    }

    /**
     * Clears locating and stops updates first, so only one fix is handled. The address lookup runs
     * on an io thread. The picker then loads with needShow false, whether the lookup failed,
     * returned nothing or returned an address.
     */
    private void handleLocation(final Location location) {
        locating = false;
        locationManager.removeUpdates(this);
        loadSubscription = rx.Observable.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() {
                return geocodeLocation(location.getLatitude(), location.getLongitude());
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<Address>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                loadAreaData(false);
            }

            @Override
            public void onNext(List<Address> listAddresses) {
                if (null != listAddresses && listAddresses.size() > 0) {
                    Address _Address = listAddresses.get(0);
                    String ipCountry = _Address.getCountryName();
                    String ipCountryCode = _Address.getCountryCode();
                    // A null locality or admin area becomes an empty string, which turns off name
                    // matching in loadAreaData.
                    locality = _Address.getLocality() != null ? _Address.getLocality() : "";
                    adminArea = _Address.getAdminArea() != null ? _Address.getAdminArea() : "";

                }
                loadAreaData(false);
            }
        });
    }

    // 地理编码
    private List<Address> geocodeLocation(double latitude, double longitude) {
        // Asks for at most one address. An IOException is logged and null is returned, which
        // onNext treats like an empty list.
        List<Address> listAddresses = null;
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listAddresses;
    }

    /**
     * Provider and status changes trigger nothing; only onLocationChanged acts.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
