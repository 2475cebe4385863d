/*
 * Serializable holder for one comment: author id, name and avatar image path, comment id, content
 * and a date string kept in data.
 */
package net.solbevo.app.bean;

import java.io.Serializable;

/**
 * 评论 bean 类
 */
public class Comment implements Serializable {
	private String commentUserId;
	private int commentId;
	private String commentUserName;
	private String commentContent;
	private String commentUserImage;
	/**
	 * CommentsAdapter shows this value as the comment's time text.
	 */
	private String data;

	public void setCommentUserId(String commentUserId) {
		this.commentUserId = commentUserId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public String getCommentUserName() {
		return commentUserName;
	}

	public void setCommentUserName(String commentUserName) {
		this.commentUserName = commentUserName;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public String getCommentUserImage() {
		return commentUserImage;
	}

	public void setCommentUserImage(String commentUserImage) {
		this.commentUserImage = commentUserImage;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
