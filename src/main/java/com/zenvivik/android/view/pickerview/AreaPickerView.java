package com.zenvivik.android.view.pickerview;

import android.content.Context;
import android.view.View;

import com.zenvivik.android.bean.ProvinceBean;
import com.zenvivik.android.view.wheel.ArrayWheelAdapter2;
import com.zenvivik.android.view.wheel.OnWheelChangedListener;
import com.zenvivik.android.view.wheel.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Province / city / area picker: three wheels, the city and area wheels following the province and
 * city chosen. Submit reports the three indices; -1 stands for a level without entries.
 */
public class AreaPickerView extends BasePickerView {
    private final AreaPickerBuilder builder;
    private final WheelView provinceWheel, cityWheel, areaWheel;
    private ArrayList<ArrayList<String>> cityList;
    private ArrayList<ArrayList<ArrayList<String>>> areaList;

    public interface OnAreaSelectListener {
        void onAreaSelect(int options1, int option2, int options3, View v);
    }

    public static class AreaPickerBuilder extends BasePickerView.Builder<AreaPickerBuilder> {
        private final OnAreaSelectListener listener;
        private boolean cyclic1, cyclic2, cyclic3;
        private int option1, option2, option3;

        public AreaPickerBuilder(Context context, OnAreaSelectListener listener) {
            super(context);
            this.listener = listener;
        }

        public AreaPickerBuilder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
            this.cyclic1 = cyclic1;
            this.cyclic2 = cyclic2;
            this.cyclic3 = cyclic3;
            return this;
        }

        public AreaPickerBuilder setSelectOptions(int option1, int option2, int option3) {
            this.option1 = option1;
            this.option2 = option2;
            this.option3 = option3;
            return this;
        }

        public AreaPickerView build() {
            return new AreaPickerView(this);
        }
    }

    private AreaPickerView(AreaPickerBuilder builder) {
        super(builder);
        this.builder = builder;
        provinceWheel = addWheel();
        cityWheel = addWheel();
        areaWheel = addWheel();
    }

    public void setPicker(ArrayList<ProvinceBean> provinces, ArrayList<ArrayList<String>> cityList,
                          ArrayList<ArrayList<ArrayList<String>>> areaList) {
        this.cityList = cityList;
        this.areaList = areaList;
        List<String> names = new ArrayList<String>();
        for (ProvinceBean province : provinces) {
            names.add(province.getName());
        }
        provinceWheel.setAdapter(new ArrayWheelAdapter2(0, names.size() - 1, names, builder.cyclic1));
        provinceWheel.setCurrentItem(builder.option1);
        showCities(builder.option2, builder.option3);
        provinceWheel.addChangeListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                showCities(0, 0);
            }
        });
        cityWheel.addChangeListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                showAreas(0);
            }
        });
    }

    private void showCities(int city, int area) {
        List<String> cities = cityList.get(provinceWheel.getCurrentItem());
        cityWheel.setAdapter(new ArrayWheelAdapter2(0, cities.size() - 1, cities, builder.cyclic2));
        cityWheel.setCurrentItem(city);
        showAreas(area);
    }

    private List<String> areas() {
        int province = provinceWheel.getCurrentItem();
        return cityList.get(province).isEmpty() ? Collections.<String>emptyList()
                : areaList.get(province).get(cityWheel.getCurrentItem());
    }

    private void showAreas(int area) {
        List<String> areas = areas();
        areaWheel.setAdapter(new ArrayWheelAdapter2(0, areas.size() - 1, areas, builder.cyclic3));
        areaWheel.setCurrentItem(area);
        cityWheel.rebuild();
        areaWheel.rebuild();
    }

    @Override
    void onSubmit(View submit) {
        int province = provinceWheel.getCurrentItem();
        int city = cityList.get(province).isEmpty() ? -1 : cityWheel.getCurrentItem();
        int area = areas().isEmpty() ? -1 : areaWheel.getCurrentItem();
        builder.listener.onAreaSelect(province, city, area, submit);
    }
}
