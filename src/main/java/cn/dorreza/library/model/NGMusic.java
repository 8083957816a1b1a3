/*
 * Names one music pack by its SysNo and PackTitle and carries a download flag. Because it is
 * Serializable, a pack can be written with Java serialization along with all three fields.
 */
package cn.dorreza.library.model;

import java.io.Serializable;

/**
 * A music pack of the NG club music channels.
 */
public class NGMusic implements Serializable {
    private String SysNo;
    private String PackTitle;
    private boolean IsDown;

    public String getSysNo() {
        return SysNo;
    }

    public void setSysNo(String sysNo) {
        SysNo = sysNo;
    }

    public String getPackTitle() {
        return PackTitle;
    }

    public void setPackTitle(String packTitle) {
        PackTitle = packTitle;
    }

    public void setIsDown(boolean isDown) {
        IsDown = isDown;
    }
}
