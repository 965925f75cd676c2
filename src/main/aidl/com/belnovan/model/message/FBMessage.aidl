package com.belnovan.model.message;

parcelable FBMessage;
