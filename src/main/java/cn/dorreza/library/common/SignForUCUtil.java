/*
 * Builds and checks request signatures for two products, each with its own app number and key.
 * buildSignString turns the parameters into a JSON object with case-insensitively sorted keys.
 * sign then double-hashes that text with the key chosen by app number, and verify compares the
 * result with a supplied signature.
 */
package cn.dorreza.library.common;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class SignForUCUtil {

    public enum AppnoEnum {
        UC_VALIDATE_APPNO_MALL("YOUR_MALL_APPNO"),
        UC_VALIDATE_APPNO_FSL("YOUR_FSL_APPNO");
        private String name;

        AppnoEnum(String name) {
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    public enum SignKeyEnum{
        UC_VALIDATE_KEY_MALL("YOUR_MALL_SIGN_KEY"),
        UC_VALIDATE_KEY_FSL("YOUR_FSL_SIGN_KEY");
        private String name;

        SignKeyEnum(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }


    /**
     * Returns the FSL key only for the FSL app number; any other value, including null, gets the
     * mall key.
     */
    public static String getValidateKey(String appno){
        return (AppnoEnum.UC_VALIDATE_APPNO_FSL.toString()).equals(appno) ? SignKeyEnum.UC_VALIDATE_KEY_FSL.toString() : SignKeyEnum.UC_VALIDATE_KEY_MALL.toString();
    }
    /**
     * 产生签名
     */
    public static String sign(String signOrVerifyStr, String appno)
            {
        //使用appno确定对应的证书
        String ucValidKey = getValidateKey(appno);
        //拼装待签名的字符串
        String md5ForstrEncryptingValKey = ucValidKey + signOrVerifyStr;
        //进行第第一次md5签名
        MD5Encryption mDEncryption = new MD5Encryption();
        // The first round hashes key + text as UTF-8. Its hex string is then hashed again with the
        // key appended, and the second hex string is the signature.
        byte[] encry = mDEncryption.encrypt(md5ForstrEncryptingValKey, "utf-8");
        //第一次md5内容
        String md5ResultFirst = mDEncryption.toHexString(encry);
        //拼装第二次签名的字符串
        String strEncrypting = md5ResultFirst + ucValidKey;
        //进行第二次签名
        byte[] encry2 =mDEncryption.encrypt(strEncrypting,"utf-8");
        //签名结果
        String md5AfterResult = mDEncryption.toHexString(encry2);
        return md5AfterResult;
    }


    /***
     * 验签
     * @param signParams 请求参数
     * @param signStr 签名串
     * @param appno 产品编码
     */
    public static boolean verify(Map<String, String> signParams, String signStr, String appno){
        //拼装验签的字符串
        String signString = sign(buildSignString(signParams), appno);
        AppUtils.log("signString","signString:" + signString);
        Charset utf8 = Charset.forName("UTF-8");
        // Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend
        // on where the values first differ.
        return MessageDigest.isEqual(signStr.getBytes(utf8), signString.getBytes(utf8));
    }

    /**
     * 拼装签名/验签字符串
     */
    public static String buildSignString(Map<String, String> paramsMap){
        // Keys are ordered ignoring case, and keys equal ignoring case count as one, so only one
        // of "Time" and "time" survives. Null keys compare as equal to anything.
        Map<String, String> paramMap = new TreeMap<String, String>(new Comparator<Object>(){
            public int compare(Object obj1, Object obj2){
                if ((obj1 != null) && (obj2 != null)) {
                    String str1 = String.valueOf(obj1).toLowerCase();
                    String str2 = String.valueOf(obj2).toLowerCase();
                    return str1.compareTo(str2);
                }
                return 0;
            }
        });
        //循环遍历请求参数
        for (String key : paramsMap.keySet()) {
            String value = paramsMap.get(key);
            // Skips null or empty values and the sign and sign_type keys in any case, so a
            // signature never covers itself.
            if (value != null && !value.equals("") && !key.equalsIgnoreCase("sign") && !key.equalsIgnoreCase("sign_type")) {
                paramMap.put(key, value);
            }
        }
        String signString = JSONObject.toJSONString(paramMap);
        return signString;
    }
}
