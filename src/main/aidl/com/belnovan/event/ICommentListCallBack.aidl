package com.belnovan.event;

import com.belnovan.ui.activity.home.Comment;

interface ICommentListCallBack {
	void onPostExecute(in List<Comment> comments);
}
