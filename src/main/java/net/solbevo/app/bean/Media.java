/*
 * Mutable holder for one media account entry: its id and name, an account name, a QR-code URL, a
 * logo URL, a child-channel count and a rank count. Each field is set and read through plain
 * accessors with no validation.
 */
package net.solbevo.app.bean;

/**
 * 微信号回复bean 类
 */
public class Media {
    private String mediaName;
    private int mediaId;
    private String weiXinNo;//微信用户名
    private String weiXinUrl;//二维码地址
    /**
     * Only stored; nothing here keeps it in step with any actual list of child channels.
     */
    private int childs;//子频道数
    private String logoUrl;//logo 图标的url
    /**
     * Nothing here initialises it, so the 0 comes from Java's int default until the setter runs.
     */
    private int ranksNum;//该媒体入口榜单总数 默认为0

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public String getWeiXinNo() {
        return weiXinNo;
    }

    public void setWeiXinNo(String weiXinNo) {
        this.weiXinNo = weiXinNo;
    }

    public String getWeiXinUrl() {
        return weiXinUrl;
    }

    public void setWeiXinUrl(String weiXinUrl) {
        this.weiXinUrl = weiXinUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getChilds() {
        return childs;
    }

    public void setChilds(int childs) {
        this.childs = childs;
    }

    public int getRanksNum() {
        return ranksNum;
    }

    public void setRanksNum(int ranksNum) {
        this.ranksNum = ranksNum;
    }
}
