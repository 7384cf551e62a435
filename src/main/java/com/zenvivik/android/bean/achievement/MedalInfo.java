package com.zenvivik.android.bean.achievement;

import java.util.List;

/**
 * The levels of one medal, an item {name, infolist} of medal/get_medalinfo_list (Gson).
 */
public class MedalInfo {
    private List<Info> infolist;        //各等级信息

    public List<Info> getInfolist() {
        return infolist;
    }

    public static class Info {
        private int stage;              //等级
        private String type;            //等级名称
        private List<String> condition;  //获得条件
        private String description;     //描述
        private Icon icon;              //图标

        public int getStage() {
            return stage;
        }

        public String getType() {
            return type;
        }

        public List<String> getCondition() {
            return condition;
        }

        public String getDescription() {
            return description;
        }

        public Icon getIcon() {
            return icon;
        }

        public static class Icon {
            private String big;         //大图url
            private String small;       //小图url

            public String getBig() {
                return big;
            }

            public String getSmall() {
                return small;
            }
        }
    }
}
