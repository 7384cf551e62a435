package com.zenvivik.android.bean;

import java.util.List;

/**
 * A province of assets/province.json (filled by Gson): a JSON array of
 * {"id", "pid", "name", "type": "1", "citylist": [{"id", "pid", "name", "type": "2",
 * "area": [{"id", "pid", "name", "type": "3"}]}]}, ids as strings.
 */
public class ProvinceBean {
    private String id;                  //省份id
    private String name;                //省份名
    private List<CitylistBean> citylist;  //城市

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CitylistBean> getCitylist() {
        return citylist;
    }

    public static class CitylistBean {
        private String id;              //城市id
        private String name;            //城市名
        private List<AreaBean> area;    //区县

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<AreaBean> getArea() {
            return area;
        }

        public static class AreaBean {
            private String id;          //区县id
            private String name;        //区县名

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
