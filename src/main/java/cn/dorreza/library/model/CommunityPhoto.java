/*
 * Two links per photo, photoUrl and realPhotoUrl, stored separately and never derived from each
 * other here, plus the add flag. The class does not tie the flag to the links, so an add cell can
 * hold null URLs and readers should check the flag first.
 */
package cn.dorreza.library.model;

/**
 * A photo of a community post; the add flag marks the trailing "add photo" cell.
 */
public class CommunityPhoto {
    private String photoUrl;
    private String realPhotoUrl;
    private boolean isAddFlag;

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getRealPhotoUrl() {
        return realPhotoUrl;
    }

    public void setRealPhotoUrl(String realPhotoUrl) {
        this.realPhotoUrl = realPhotoUrl;
    }

    public boolean isAddFlag() {
        return isAddFlag;
    }

    public void setIsAddFlag(boolean isAddFlag) {
        this.isAddFlag = isAddFlag;
    }
}
