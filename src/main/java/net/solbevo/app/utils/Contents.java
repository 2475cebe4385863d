package net.solbevo.app.utils;

/**
 * 页面之间共享的状态
 */
public class Contents {
	/**
	 * Static, so the values last for the process and are shared by every screen.
	 */
	public static boolean isWXLogin;//true 表示微信授权登录，false 表示微信分享
	public static boolean shareWebView;//分享来自网页页面
	public static boolean isResetShare;//分享的是重排的榜单
	public static boolean isWXSceneTimeline;//分享到朋友圈
	public static int shareRankId;//分享的榜单 id
	public static boolean isBuy;//兑换成功，积分商城需刷新
}
