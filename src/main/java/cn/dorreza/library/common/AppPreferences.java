/*
 * Stores the app's settings, login state and cached user data as key/value pairs in one private
 * SharedPreferences file named by the caller. The constructor opens that file and keeps a single
 * Editor. Every setter puts one or more values on that Editor and then calls commit, so each write
 * is saved synchronously before the setter returns; commit's boolean result is dropped. Getters
 * read straight from the file and return a fixed default when a key is absent. The password, FID,
 * UcToken and account values pass through Base64Coder on write and back on read, and the one-line
 * methods near the end forward to the other accessors under other names, so they share the same
 * keys.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dorreza.library.lib.http.Base64Coder;
import cn.dorreza.library.model.AddrClass;
import cn.dorreza.library.model.AddrKindergarten;
import cn.dorreza.library.model.Parent;

public class AppPreferences {

    /**
     * Opened once in the constructor, and all getters read from it, so a value is visible to them
     * as soon as a setter's commit has run.
     */
    private SharedPreferences preferences;
    /**
     * One Editor is taken at construction and reused by every setter. Puts stay pending until the
     * next commit, which lets setClass, setKindergarten, clearClass, setLocation and setUser save
     * several keys in one write.
     */
    private SharedPreferences.Editor editor;

    /**
     * Instances created with the same prefName share the same SharedPreferences, so they read and
     * write the same keys; MODE_PRIVATE limits the file to this app.
     */
    public AppPreferences(Context context, String prefName) {
        preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Stored as given, without encoding, under the key Tonken. The value is also passed to
     * AppUtils.log with that tag before the write.
     */
    public void setToken(String value) {
        AppUtils.log("Tonken", value);
        editor.putString("Tonken", value);
        editor.commit();
    }

    /**
     * Returns an empty string when no token was saved; the value read is logged with a ++ prefix.
     */
    public String getToken() {
        String token = preferences.getString("Tonken", "");
        AppUtils.log("Tonken", "++" + token);
        return token;
    }

    public void setUserPassword(String value) {
        // The stored form is Base64Coder's encoding of the string's bytes in the platform charset,
        // and getUserPassword reverses it. A null value throws NullPointerException at getBytes.
        editor.putString("UserPW", Base64Coder.encodeToString(value.getBytes(), 0));
        editor.commit();
    }

    public String getUserPassword() {
        String value = preferences.getString("UserPW", "");
        // The empty default means nothing was stored, so it is returned without decoding. Any
        // other value is decoded and rebuilt as a string with the platform charset, mirroring
        // setUserPassword.
        if (!value.equals(""))
            value = new String(Base64Coder.decode((value.getBytes()), 0));
        return value;
    }

    /**
     * FID uses the same encode-on-write scheme as the password. getFid decodes it, and so do
     * getParent, getFancyId and getUserId through getFid.
     */
    public void setFid(String value) {
        editor.putString("FID", Base64Coder.encodeToString(value.getBytes(), 0));
        editor.commit();
    }

    public String getFid() {
        String value = preferences.getString("FID", "");
        if (!value.equals(""))
            value = new String(Base64Coder.decode(value.getBytes(), 0));
        return value;
    }

    /**
     * Encoded the same way as FID, and getUcToken decodes it.
     */
    public void setUcToken(String value) {
        editor.putString("UcToken", Base64Coder.encodeToString(value.getBytes(), 0));
        editor.commit();
    }

    public String getUcToken() {
        String value = preferences.getString("UcToken", "");
        if (!value.equals(""))
            value = new String(Base64Coder.decode(value.getBytes(), 0));
        return value;
    }

    /**
     * Encoded like the password. getAccount near the end reads it back, and setUserIdentity
     * forwards here.
     */
    public void setAccount(String value) {
        editor.putString("account", Base64Coder.encodeToString(value.getBytes(), 0));
        editor.commit();
    }

    public void setPhone(String value) {
        // Stored in plain form, unlike the encoded keys above.
        editor.putString("Phone", value);
        editor.commit();
    }

    public String getPhone() {
        return preferences.getString("Phone", "");
    }

    public void setCookie(String value) {
        editor.putString("cookie", value);
        editor.commit();
    }

    public String getCookie() {
        return preferences.getString("cookie", "");
    }

    public void setDomain(String value) {
        editor.putString("domain", value);
        editor.commit();
    }

    public String getDomain() {
        return preferences.getString("domain", "");
    }

    /**
     * Pairs with isFirst, which reads this key with a default of true, so a fresh install counts
     * as first until false is written.
     */
    public void setFirst(boolean value) {
        editor.putBoolean("isFirst", value);
        editor.commit();
    }

    //库
    public void setLocalLibrary(String value) {
        editor.putString("localLibrary", value);
        editor.commit();
    }

    /**
     * Each library and baby pair keeps a default string and a local string under separate keys.
     * The Json-suffixed methods at the end reach the same keys.
     */
    public String getDefaultLibrary() {
        return preferences.getString("defaultLibrary", "");
    }

    public void setDefaultLibrary(String value) {
        editor.putString("defaultLibrary", value);
        editor.commit();
    }


    public String getLocalLibrary() {
        return preferences.getString("localLibrary", "");
    }

    public String getDefaultBaby() {
        return preferences.getString("defaultBaby", "");
    }

    public void setDefaultBaby(String value) {
        editor.putString("defaultBaby", value);
        editor.commit();
    }

    public String getLocalBaby() {
        return preferences.getString("localBaby", "");
    }

    public void setLocalBaby(String value) {
        editor.putString("localBaby", value);
        editor.commit();
    }
    //标签
    public void setHistoryTags(String value) {
        editor.putString("historyTags", value);
        editor.commit();
    }

    public String getHistoryTags() {
        return preferences.getString("historyTags", "");
    }

    public String getActivitiesDesImgUrl() {
        return preferences.getString("activitiesDesImgUrl", "");
    }

    public void setActivitiesDesImgUrl(String value) {
        editor.putString("activitiesDesImgUrl", value);
        editor.commit();
    }

    public void setShow(boolean value){
        editor.putBoolean("isShow",value);
        editor.commit();
    }
    /**
     * 新手引导图
     */
    public void setGuideLayerShow(boolean value) {
        editor.putBoolean("isGuideLayerShow", value);
        editor.commit();
    }

    /**
     * Guide-layer flags read false until their setter has stored a value.
     */
    public boolean isCommunityGuideLayerShow() {
        return preferences.getBoolean("isCommunityGuideLayerShow", false);
    }

    public void setCommunityGuideLayerShow(boolean value) {
        editor.putBoolean("isCommunityGuideLayerShow", value);
        editor.commit();
    }

    public boolean isMineGuideLayerShow() {
        return preferences.getBoolean("isMineGuideLayerShow", false);
    }

    public void setMineGuideLayerShow(boolean value) {
        editor.putBoolean("isMineGuideLayerShow", value);
        editor.commit();
    }

    public boolean isNGGuideLayerShow() {
        return preferences.getBoolean("isNGGuideLayerShow", false);
    }

    public void setNGGuideLayerShow(boolean value) {
        editor.putBoolean("isNGGuideLayerShow", value);
        editor.commit();
    }
    /***
     * 版本号
     */
    public String getVersion() {
        return preferences.getString("version", "");
    }
    public void setVersion(String value) {
        editor.putString("version", value);
        editor.commit();
    }
    /***
     * 分享地址
     */
    public String getArticleShareUrl() {
        // Returns an empty string when the key has not been written.
        return preferences.getString("articleshareurl", "");
    }
    /***
     * 获取是否第一次
     */
    public boolean isFirst() {
        // Defaults to true, the opposite of the other flags here, so the first-run state holds
        // until setFirst(false) is committed.
        return preferences.getBoolean("isFirst", true);
    }
    /*以下为用户资料缓存*/

    public void setClass(AddrClass value) {
        // Both class fields go to the editor before one commit, so getClassInfo sees the id and
        // name from the same call.
        editor.putString("classesId", value.SysNo);
        editor.putString("classesName", value.ClassName);
        editor.commit();
    }

    public void setKindergarten(AddrKindergarten value) {
        // Four kindergarten fields are written together in one commit. getRechargeType,
        // getKindergartenSysNo, getKindergartenName and getLimitDisposit read them back.
        editor.putString("kindergartenSysNo", value.SysNo);
        editor.putString("limitDisposit", value.LimitDisposit);
        editor.putString("kindergartenName", value.Name);
        editor.putInt("rechargeType", value.RechargeType);
        editor.commit();
    }
    public int getRechargeType() {
        // Returns 0 before any kindergarten has been saved.
        return preferences.getInt("rechargeType", 0);
    }
    /***
     * 获取幼儿园编号
     */
    public String getKindergartenSysNo() {
        // Unlike most string getters here, the default is null, so callers must handle null until
        // setKindergarten has run. The same holds for getKindergartenName and getLimitDisposit.
        return preferences.getString("kindergartenSysNo", null);
    }
    /***
     * 获取幼儿园名称
     */
    public String getKindergartenName() {
        return preferences.getString("kindergartenName", null);
    }

    public String getLimitDisposit() {
        return preferences.getString("limitDisposit", null);
    }

    /**
     * kinName is a separate key from kindergartenName, so setKindergarten does not change what
     * getKinName returns.
     */
    public void setKinName(String value) {
        editor.putString("kinName", value);
        editor.commit();
    }
    /***
     * 获取已保存的幼儿园名称
     */
    public String getKinName() {
        return preferences.getString("kinName", "");
    }
    /***
     * 获取班级信息
     */
    public AddrClass getClassInfo() {
        // Always returns a new AddrClass. With nothing saved, or after clearClass, both fields are
        // empty strings rather than null.
        AddrClass entity = new AddrClass();
        entity.SysNo = preferences.getString("classesId", "");
        entity.ClassName = preferences.getString("classesName", "");
        return entity;
    }

    public String getClassesId() {
        return preferences.getString("classesId", "");
    }

    /**
     * Writes empty strings instead of removing the keys, so getClassInfo and getClassesId return
     * the same result as before any class was saved.
     */
    public void clearClass() {
        editor.putString("classesId", "");
        editor.putString("classesName", "");
        editor.commit();
    }

    public void setSystemTime(long systemTime) {
        editor.putLong("systemtime", systemTime);
        editor.commit();
    }

    public long getSystemTime() {
        // Returns 0 when unset. getTimeDifference returns this value, and getTimeOffset divides it
        // by 1000.
        return preferences.getLong("systemtime", 0);
    }

    /**
     * locate and city are committed together. getRegionId returns locate, while getCityName and
     * getLocation both return city.
     */
    public void setLocation(String locate, String city) {
        editor.putString("locate", locate);
        editor.putString("city", city);
        editor.commit();
    }

    public String getLocate() {
        return preferences.getString("locate", "");
    }

    public String getCity() {
        return preferences.getString("city", "");
    }


    public void setMallCategory(String value) {
        editor.putString("mallCategory", value);
        editor.commit();
    }

    public String getMallCategory() {
        return preferences.getString("mallCategory", "");
    }

    public void setNGClubConfiguration(String value) {
        editor.putString("NGClubConfiguration", value);
        editor.commit();
    }

    public void setAppVersionCheck(String value) {
        editor.putString("AppVersionCheck", value);
        editor.commit();
    }

    public String getEducationListInfo() {
        return preferences.getString("EducationListInfo", "");
    }

    public void setEducationListInfo(String educationListInfo) {
        editor.putString("EducationListInfo", educationListInfo);
        editor.commit();
    }

    public String getSendFlowerOption() {
        return preferences.getString("SendFlowerOption", "");
    }

    public void setSendFlowerOption(String options) {
        editor.putString("SendFlowerOption", options);
        editor.commit();
    }

    public String getOperationTips() {
        return preferences.getString("OperationTips", "");
    }

    public void setOperationTips(String operationTips) {
        editor.putString("OperationTips", operationTips);
        editor.commit();
    }

    public String getUrlConfig() {
        return preferences.getString("UrlConfig", "");
    }

    public void setUrlConfig(String urlConfig) {
        editor.putString("UrlConfig", urlConfig);
        editor.commit();
    }

    public int getNavigationMallSwitch() {
        return preferences.getInt("NavigationMallSwitch", 0);
    }

    public void setNavigationMallSwitch(int value) {
        editor.putInt("NavigationMallSwitch", value);
        editor.commit();
    }

    public void setMaiTaoSwitch(int value) {
        editor.putInt("MaiTaoSwitch", value);
        editor.commit();
    }


    public String getNGClubConfiguration() {
        return preferences.getString("NGClubConfiguration", "");
    }

    /**
     * Name and portrait are committed together, and getParent reads them back.
     */
    public void setUser(String userName, String mPortrait) {
        editor.putString("userName", userName);
        editor.putString("userPortrait", mPortrait);
        editor.commit();
    }
    public Parent getParent() {
        // Builds a fresh Parent from cached fields. The nickname and portrait default to empty
        // strings, the member id comes from the decoded FID, and isLeader is always false.
        Parent entity = new Parent();
        entity.setNickName(preferences.getString("userName", ""));
        entity.setPortrait(preferences.getString("userPortrait", ""));
        entity.setMemberId(getFid());
        entity.setIsLeader(false);
        return entity;
    }

    public void setAddress(int value) {
        editor.putInt("address", value);
        editor.commit();
    }

    public int getAddress() {
        // Returns 888 when no value has been stored. getEnvironment and getServerMode return this
        // same value, and setAddressType writes it.
        return preferences.getInt("address", 888);
    }

    public void setNGSelectedClass(String json) {
        editor.putString("NGSelectedClass", json);
        editor.commit();
    }

    public String getNGSelectedClass() {
        return preferences.getString("NGSelectedClass", "");
    }

    public void setNGSelectedLevel(String json) {
        editor.putString("NGSelectedLevel", json);
        editor.commit();
    }

    public String getNGSelectedLevel() {
        // Defaults to level1, not an empty string, when no level was saved.
        return preferences.getString("NGSelectedLevel", "level1");
    }

    public void setLastCommunityNo(int value){
        editor.putInt("LastCommunityNo", value);
        editor.commit();
    }

    public int getLastCommunityNo(){
        // Returns 0 until setLastCommunityNo has run.
        return preferences.getInt("LastCommunityNo", 0);
    }

    public void setReadNewCommunity(boolean isReadNewCommunity) {
        editor.putBoolean("IsReadNewCommunity", isReadNewCommunity);
        editor.commit();
    }

    public void setNGAndLittleReaderShareSuccess(boolean isShareSuccess) {
        editor.putBoolean("IsNGAndLittleReaderShareSuccess", isShareSuccess);
        editor.commit();
    }

    public boolean isNGAndLittleReaderShareSuccess(){
        return preferences.getBoolean("IsNGAndLittleReaderShareSuccess",false);
    }

    public void setShareToFriend(boolean isShareToFriend){
        editor.putBoolean("IsShareToFriend", isShareToFriend);
        editor.commit();
    }

    public boolean isShareToFriend(){
        return preferences.getBoolean("IsShareToFriend",false);
    }


    public void setNGShareToMoment(boolean isNGShareToMoment){
        editor.putBoolean("IsNGShareToMoment", isNGShareToMoment);
        editor.commit();
    }

    public boolean isNGShareToMoment(){
        return preferences.getBoolean("IsNGShareToMoment",false);
    }


    public void setLittleReaderShareToMoment(boolean isLittleReaderShareToMoment){
        editor.putBoolean("IsLittleReaderShareToMoment", isLittleReaderShareToMoment);
        editor.commit();
    }

    public boolean isLittleReaderShareToMoment(){
        return preferences.getBoolean("IsLittleReaderShareToMoment",false);
    }

    // The prefs above under the names the screens call them by.
    public int getEnvironment() { return getAddress(); }
    public int getServerMode() { return getAddress(); }
    public void setAddressType(int value) { setAddress(value); }
    public String getFancyId() { return getFid(); }
    public void setFancyId(String value) { setFid(value); }
    public String getUserId() { return getFid(); }
    public void setUserId(String value) { setFid(value); }
    public void setUserNo(String value) { setFid(value); }
    public String getUserToken() { return getToken(); }
    public void setUserToken(String value) { setToken(value); }
    public void setAccessToken(String value) { setToken(value); }
    public String getPassword() { return getUserPassword(); }
    public void setPassword(String value) { setUserPassword(value); }
    public void savePassword(String value) { setUserPassword(value); }
    public void savePhoneNumber(String value) { setPhone(value); }
    public void setCookieDomain(String value) { setDomain(value); }
    public long getTimeDifference() { return getSystemTime(); }
    public void setTimeDifference(long value) { setSystemTime(value); }
    /**
     * Integer division truncates toward zero: a stored 5500 gives 5 and a stored -1500 gives -1.
     * The stored value itself is not changed.
     */
    public long getTimeOffset() { return getSystemTime() / 1000; }
    public void saveCity(String locate, String city) { setLocation(locate, city); }
    public String getRegionId() { return getLocate(); }
    public String getCityName() { return getCity(); }
    public String getLocation() { return getCity(); }
    public int getMallStatus() { return getNavigationMallSwitch(); }
    public String getMallCategoryJson() { return getMallCategory(); }
    public String getNgClubConfig() { return getNGClubConfiguration(); }
    public void setCommunityViewed(boolean viewed) { setReadNewCommunity(viewed); }
    public void saveUserProfile(String nickName, String portrait) { setUser(nickName, portrait); }
    /**
     * Keeps the portrait by reading the current userPortrait and writing it back next to the new
     * name, so only the name changes.
     */
    public void setUserName(String value) { setUser(value, preferences.getString("userPortrait", "")); }
    /**
     * Writes the same string to both userName and userPortrait, so getParent then returns it as
     * both nickname and portrait.
     */
    public void setUserInfo(String value) { setUser(value, value); }
    public Parent getUser() { return getParent(); }
    public Parent getUserInfo() { return getParent(); }
    public String getLocalLibraryJson() { return getLocalLibrary(); }
    public void setLocalLibraryJson(String value) { setLocalLibrary(value); }
    public String getDefaultLibraryJson() { return getDefaultLibrary(); }
    public void setDefaultLibraryJson(String value) { setDefaultLibrary(value); }
    public void setDefaultLibraries(String value) { setDefaultLibrary(value); }
    public String getLocalBabyJson() { return getLocalBaby(); }
    public void setLocalBabyJson(String value) { setLocalBaby(value); }
    public String getDefaultBabyJson() { return getDefaultBaby(); }
    public void setDefaultBabyJson(String value) { setDefaultBaby(value); }
    public String getSearchHistory() { return getHistoryTags(); }
    public void setSearchHistory(String value) { setHistoryTags(value); }
    public String getSelectedClass() { return getNGSelectedClass(); }
    public void setSelectedClass(String value) { setNGSelectedClass(value); }
    public void setShowGuide(boolean value) { setGuideLayerShow(value); }
    public boolean isShowNgGuide() { return isNGGuideLayerShow(); }
    public void setShowNgGuide(boolean value) { setNGGuideLayerShow(value); }
    public boolean isShowCommunityGuide() { return isCommunityGuideLayerShow(); }
    public void setShowCommunityGuide(boolean value) { setCommunityGuideLayerShow(value); }

    /**
     * Decodes the value that setAccount encoded. An empty string means nothing was stored and is
     * returned without decoding.
     */
    public String getAccount() {
        String value = preferences.getString("account", "");
        if (!value.equals(""))
            value = new String(Base64Coder.decode(value.getBytes(), 0));
        return value;
    }

    public void setUserIdentity(String value) {
        setAccount(value);
    }

    public void setLoggedIn(boolean value) {
        editor.putBoolean("loggedIn", value);
        editor.commit();
    }
}
