package cn.dorreza.library.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file named by tag. Every setter commits synchronously, so
 * the value is on disk when it returns.
 */
public class AppPreferences2 {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public AppPreferences2(Context ctx, String tag) {
		prefs = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Clears all three payment flags in a single commit, so the flags are never left partly reset.
	 */
	public void resetPayFlags() {
		editor.putBoolean("pay", false);
		editor.putBoolean("wxPay", false);
		editor.putBoolean("aiPay", false);
		editor.commit();
	}

	public boolean isPaid() {
		return prefs.getBoolean("pay", false);
	}

	public void setPaid(boolean pay) {
		editor.putBoolean("pay", pay);
		editor.commit();
	}
	
	public void setWxPaid(boolean pay)
	{
		editor.putBoolean("wxPay", pay);
		editor.commit();
	}
	
	public boolean isWxPaid()
	{
		return prefs.getBoolean("wxPay", false);
	}
	
	public void setWxChannelId(String id)
	{
		editor.putString("WXChannelId", id);
		editor.commit();
	}
	
	public String getWxChannelId()
	{
		// Returns "000000" until a WeChat channel id has been stored.
		return prefs.getString("WXChannelId", "000000");
	}
	
	// 微信支付
	public int getWxType() {
		return 0;
	}
	
	public void setAiPaid(boolean pay)
	{
		editor.putBoolean("aiPay", pay);
		editor.commit();
	}
	
	public boolean isAiPaid()
	{
		return prefs.getBoolean("aiPay", false);
	}
	
	public boolean isAdvEnabled(){
		// Ads count as enabled until false is stored.
		return prefs.getBoolean("ADV", true);
	}
	
	public void setAdvEnabled(boolean enabled){
		editor.putBoolean("ADV", enabled);
		editor.commit();
	}
	
	public void setAiChannelId(String id)
	{
		editor.putString("AiChannelId", id);
		editor.commit();
	}
	
	public String getAiChannelId()
	{
		return prefs.getString("AiChannelId", "000000");
	}
	
	public int getAiType() {
		return 1;
	}
}
