/*
 * Wraps a list of course entries. The fields have getters only, so Gson fills them by reflection,
 * and with default naming the capitalized field names must match the JSON keys exactly.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * The Our World courses of one level (read with Gson).
 */
public class OurWorldCourse {
    private List<ResultBean> Result;

    public List<ResultBean> getResult() {
        return Result;
    }

    public static class ResultBean {
        private int SysNo;
        private String Title;
        private String FacadePicture;

        public int getSysNo() {
            return SysNo;
        }

        public String getTitle() {
            return Title;
        }

        public String getFacadePicture() {
            return FacadePicture;
        }
    }
}
