package cn.dorreza.library.model;

/**
 * Mall微信分享
 *
 */

public class MallWXShare {
    /**
     * shareType : 0 默认是0：链接      1:图片
     * title : 分享的标题
     * content : 分享内容
     * picture : 图片路径
     * webpageUrl : 连接的地址
     */

    public String shareType;
    public String title;
    public String content;
    public String picture;
    public String webpageUrl;
}
