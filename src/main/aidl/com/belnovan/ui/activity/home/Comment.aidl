package com.belnovan.ui.activity.home;

parcelable Comment;
