package com.cynoria.myoface;

/**
 * Messages for places that have no Context at hand. getMessage(group, index) numbers them as the
 * editors' handlers do: 1 network, 2 SD card, 3 WeChat.
 */
public class MessageResources {
	private static final String[][] MESSAGES = {
			{"", "网络未连接，请连接网络", "未检测到SD卡，无法保存图片", "未安装微信"}
	};

	public static String getMessage(int group, int index) {
		return MESSAGES[group][index];
	}
}
