package com.belnovan.ui.activity.home;

parcelable DynamicItem;
