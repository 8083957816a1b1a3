/*
 * Reads and writes the "pay", "wxPay" and "aiPay" flags, two channel ids, an ads flag and a
 * refresh marker in one preferences file. Every setter shares the single Editor made in the
 * constructor and commits right after its put. Getters read straight from prefs with fixed
 * defaults: false for the three flags, true for ads, "000000" for the ids.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file named by tag. Every setter commits synchronously, so
 * the value is on disk when it returns.
 */
public class MallPreferences {
	private SharedPreferences prefs;
	/**
	 * A single Editor serves the whole lifetime; because each setter commits at once, no edit
	 * stays pending between calls.
	 */
	private SharedPreferences.Editor editor;

	public MallPreferences(Context ctx, String tag) {
		prefs = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Clears all three payment flags in a single commit, so the flags are never left partly reset.
	 */
	public void reset() {
		editor.putBoolean("pay", false);
		editor.putBoolean("wxPay", false);
		editor.putBoolean("aiPay", false);
		editor.commit();
	}

	/**
	 * Reads the "pay" key, the same one that setChannelsLoaded writes and reset clears.
	 */
	public boolean isChannelsLoaded() {
		return prefs.getBoolean("pay", false);
	}

	public void setChannelsLoaded(boolean pay) {
		editor.putBoolean("pay", pay);
		editor.commit();
	}
	
	public void setWechatEnabled(boolean pay)
	{
		editor.putBoolean("wxPay", pay);
		editor.commit();
	}
	
	public boolean isWechatEnabled()
	{
		// Stays false until setWechatEnabled(true) has been committed.
		return prefs.getBoolean("wxPay", false);
	}
	
	public void setWechatChannelId(String id)
	{
		editor.putString("WXChannelId", id);
		editor.commit();
	}
	
	public String getWechatChannelId()
	{
		// Returns "000000" until a WeChat channel id has been stored.
		return prefs.getString("WXChannelId", "000000");
	}
	
	// 微信支付: DirectPayManager's category 1
	public int getWechatCategory() {
		// A constant; nothing stored in prefs changes it.
		return 1;
	}
	
	public void setAlipayEnabled(boolean pay)
	{
		editor.putBoolean("aiPay", pay);
		editor.commit();
	}
	
	public boolean isAlipayEnabled()
	{
		return prefs.getBoolean("aiPay", false);
	}
	
	public boolean isLoadAdvert(){
		// Ads count as enabled until false is stored.
		return prefs.getBoolean("ADV", true);
	}
	
	public void setLoadAdvert(boolean enabled){
		editor.putBoolean("ADV", enabled);
		editor.commit();
	}
	
	public void setAlipayChannelId(String id)
	{
		editor.putString("AiChannelId", id);
		editor.commit();
	}
	
	public String getAlipayChannelId()
	{
		// Uses the same "000000" default as getWechatChannelId.
		return prefs.getString("AiChannelId", "000000");
	}
	
	public int getAlipayCategory() {
		// A constant, fixed like getWechatCategory.
		return 0;
	}

	public void setNeedRefresh(boolean needRefresh) {
		editor.putBoolean("needRefresh", needRefresh);
		editor.commit();
	}
}
